/*
 * Runs a card signup screen: it collects an email, card number, expiry and CVC, checks them
 * locally, asks Stripe for a card token and posts that token with device details to a charge
 * script. A tap on the start button goes through isValidate, which also parses mExpiredMonth and
 * mExpiredYear, so it must run before onSignup reads them. A successful token starts SendToken. A
 * plain "success" reply starts GetUserData, and server credentials in its reply start
 * LoginService, which saves them and opens MainActivity. All three tasks share the one
 * ProgressDialog pg, shown in onPreExecute and dismissed in onPostExecute.
 */
package de.blinkt.openvpn.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.utils.SharePrefUtil;
import de.blinkt.openvpn.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupStripeActivity extends BaseActivity {

    private TextView mTxtTitle, mTxtDescription, mTxtBottomDescription;
    private ImageView mImgEmail, mImgCard, mImgDate, mImgCVC;
    private EditText mTxtEmail, mTxtCard, mTxtDate, mTxtCVC;
    private LinearLayout mLayoutEmail, mLayoutCard, mLayoutDate;
    private ImageButton mBtnStart;

    /**
     * Expiry parts parsed by isValidate from the date field and handed by onSignup to the Stripe
     * Card; they stay null until isValidate first parses a date.
     */
    private Integer mExpiredMonth;
    private Integer mExpiredYear;

    /**
     * Plan code for this screen. onCreate replaces it with the launching Intent's "Plan" extra,
     * which may be null, and GetUserData sets it from the server's trial status.
     */
    private String Plan = "1";
    /**
     * Single dialog reused by every task through startProgress and finishProgress; it is created
     * in onCreate, so those helpers rely on onCreate having run.
     */
    private ProgressDialog pg;

    /**
     * Each endpoint is formed by appending a script name to Utils.DEVICEID_FOLDER_URL;
     * GetUserData, LoginService and SendToken each post a URL-encoded form to one of them.
     */
    private static String url_getuserdata = Utils.DEVICEID_FOLDER_URL + "getUserData.php";
    private static String url_checkVPN = Utils.DEVICEID_FOLDER_URL + "checkVPN.php";
    private static String url_chargeVPN = Utils.DEVICEID_FOLDER_URL + "chargeVPN.php";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Screens that Utils.getDiagonalInches reports as 6.5 inches or larger are locked to
        // landscape, smaller ones to portrait.
        if (Utils.getDiagonalInches(this) >= 6.5) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_signup_stripe);

        Plan=  getIntent().getStringExtra("Plan");

        // Only a non-null extra replaces Utils.Trial_state, which is the value SendToken posts as
        // Plan; an absent extra keeps its previous value.
        if (Plan!=null)
            Utils.Trial_state = Plan;

        pg=new ProgressDialog(this);

        onInitUI();
    }

    private void onInitUI() {
        mTxtTitle = findViewById(R.id.textview_title);
        mTxtDescription = findViewById(R.id.textview_description);
        mTxtBottomDescription = findViewById(R.id.textview_bottom_description);
        mImgEmail = findViewById(R.id.imageview_email);
        mImgCard = findViewById(R.id.imageview_card);
        mImgDate = findViewById(R.id.imageview_date);
        mImgCVC = findViewById(R.id.imageview_cvc);
        mTxtEmail = findViewById(R.id.edittext_email);
        mTxtCard = findViewById(R.id.edittext_card);
        mTxtDate = findViewById(R.id.edittext_date);
        mTxtCVC = findViewById(R.id.edittext_cvc);

        mLayoutEmail = findViewById(R.id.linearlayout_emailaddress);
        mLayoutCard = findViewById(R.id.linearlayout_card);
        mLayoutDate = findViewById(R.id.linearlayout_date);

        // The email field starts with Utils.EMAIL_ADDRESS; SendToken later posts that stored value
        // as EmailAddress and the possibly edited field text separately as PayEmail.
        mTxtEmail.setText(Utils.EMAIL_ADDRESS);
        mBtnStart = findViewById(R.id.btn_pay_stripe);

        // Sizes and margins below scale with Utils.DEVICE_HEIGHT in pixels instead of coming from
        // the layout; for a height of 1920 the title gets a 64 px top margin and 87 px text, since
        // 1920 / 22 truncates in integer division.
        LinearLayout.LayoutParams titlelp = (LinearLayout.LayoutParams)mTxtTitle.getLayoutParams();
        titlelp.topMargin = Utils.DEVICE_HEIGHT / 30;
        mTxtTitle.setLayoutParams(titlelp);
        mTxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 22);

        LinearLayout.LayoutParams descriptionlp = (LinearLayout.LayoutParams)mTxtDescription.getLayoutParams();
        descriptionlp.topMargin = Utils.DEVICE_HEIGHT / 30;
        mTxtDescription.setLayoutParams(descriptionlp);
        mTxtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 35);

        LinearLayout.LayoutParams emaillp = (LinearLayout.LayoutParams)mLayoutEmail.getLayoutParams();
        // Only when the configuration reports an undefined orientation are the input rows given a
        // fixed width of DEVICE_HEIGHT / 2.2, cast to int; in portrait or landscape the layout's
        // own width is kept.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED) {
            emaillp.width = (int)(Utils.DEVICE_HEIGHT / 2.2) ;
        }
        emaillp.topMargin = Utils.DEVICE_HEIGHT / 19;
        mLayoutEmail.setLayoutParams(emaillp);

        LinearLayout.LayoutParams cardlp = (LinearLayout.LayoutParams)mLayoutCard.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED) {
            cardlp.width = (int)(Utils.DEVICE_HEIGHT / 2.2);
        }
        cardlp.topMargin = Utils.DEVICE_HEIGHT / 50;
        mLayoutCard.setLayoutParams(cardlp);

        LinearLayout.LayoutParams datelp = (LinearLayout.LayoutParams)mLayoutDate.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED) {
            datelp.width = (int)(Utils.DEVICE_HEIGHT / 2.2);
        }
        datelp.topMargin = Utils.DEVICE_HEIGHT / 50;
        mLayoutDate.setLayoutParams(datelp);

        // Icons keep a 135:84 width-to-height ratio. The expression runs left to right in integer
        // maths, so for a height of 1920 the height is 128 and the width is 128 * 135 / 84 = 205.
        LinearLayout.LayoutParams emailimglp = (LinearLayout.LayoutParams)mImgEmail.getLayoutParams();
        emailimglp.height = Utils.DEVICE_HEIGHT / 15;
        emailimglp.width = Utils.DEVICE_HEIGHT / 15 * 135 / 84;
        mImgEmail.setLayoutParams(emailimglp);

        LinearLayout.LayoutParams cardimglp = (LinearLayout.LayoutParams)mImgCard.getLayoutParams();
        cardimglp.height = Utils.DEVICE_HEIGHT / 15;
        cardimglp.width = Utils.DEVICE_HEIGHT / 15 * 135 / 84;
        mImgCard.setLayoutParams(cardimglp);

        LinearLayout.LayoutParams dateimglp = (LinearLayout.LayoutParams) mImgDate.getLayoutParams();
        dateimglp.height = Utils.DEVICE_HEIGHT / 15;
        dateimglp.width = Utils.DEVICE_HEIGHT / 15 * 135 / 84;
        mImgDate.setLayoutParams(dateimglp);

        // The CVC icon uses a 98:109 ratio instead; with a height of 1920 that is 128 * 98 / 109 =
        // 115 px wide.
        LinearLayout.LayoutParams cvcimglp = (LinearLayout.LayoutParams) mImgCVC.getLayoutParams();
        cvcimglp.height = Utils.DEVICE_HEIGHT / 15;
        cvcimglp.width = Utils.DEVICE_HEIGHT / 15 * 98 / 109;
        mImgCVC.setLayoutParams(cvcimglp);

        // The button keeps a 509:111 ratio and is pushed down by its own height; a height of 1920
        // gives 147 px tall, 147 * 509 / 111 = 674 px wide and a 147 px top margin.
        LinearLayout.LayoutParams btnlp = (LinearLayout.LayoutParams)mBtnStart.getLayoutParams();
        btnlp.height = Utils.DEVICE_HEIGHT / 13;
        btnlp.width = Utils.DEVICE_HEIGHT / 13 * 509/111;
        btnlp.topMargin = Utils.DEVICE_HEIGHT / 13;
        mBtnStart.setLayoutParams(btnlp);

        LinearLayout.LayoutParams bottomdescriptionlp = (LinearLayout.LayoutParams) mTxtBottomDescription.getLayoutParams();
        bottomdescriptionlp.topMargin = Utils.DEVICE_HEIGHT / 20;
        mTxtBottomDescription.setLayoutParams(bottomdescriptionlp);

        mTxtEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 33);
        mTxtCard.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 33);
        mTxtDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 33);
        mTxtCVC.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 33);
        mTxtBottomDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 38);

        // The notice uses Utils.TRIAL_PERIOD and Utils.VPN_PRICE as they stand when the screen is
        // set up, so later changes to them do not show here.
        String txt_des = "After "+ Utils.TRIAL_PERIOD +" days your card will be charged "+ Utils.VPN_PRICE+" each month. You can cancel at any time";
        mTxtBottomDescription.setText(txt_des);

        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation must pass first because it fills mExpiredMonth and mExpiredYear,
                // which onSignup hands to the Card.
                if(isValidate()) {
                    onSignup();
                }
            }
        });

        // Formats the expiry date input as MM/...
        mTxtDate.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each setText below fires this watcher again with the new text. A finished "MM/"
                // is three characters long and matches none of the branches, so the re-entry stops
                // there.
                String str = editable.toString();

                // Two digits without a slash: a value of 12 or less gets a slash appended, so
                // typing 1 then 2 gives "12/". A value of 13 or more clears the field with a
                // toast, and anything that is not a number, such as "1a", just clears it.
                if(editable.length() == 2 && !str.endsWith("/")) {

                    try {
                        int month = Integer.parseInt(str);

                        if(month <= 12) {
                            mTxtDate.setText(mTxtDate.getText().toString() + "/");
                            mTxtDate.setSelection(mTxtDate.getText().toString().length());
                        } else {
                            mTxtDate.setText("");
                            mTxtDate.setSelection(mTxtDate.getText().toString().length());
                            Toast.makeText(getApplicationContext(), "Enter a valid month", Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        mTxtDate.setText("");
                        mTxtDate.setSelection(mTxtDate.getText().toString().length());
                    }

                } else if(editable.length() == 2 && str.endsWith("/")){

                    try {
                        // Two characters ending in a slash, such as "1/" or "2/": a month of 1 is
                        // padded to "01/", and any other value of 12 or less is cut back to its
                        // first character. So "2/" becomes "2", and the re-entered length-one
                        // branch then turns that into "02/".
                        int month = Integer.parseInt(str.split("/")[0]);

                        if(month <= 12) {
                            if(month == 1) {
                                mTxtDate.setText("0" + mTxtDate.getText().toString());
                                mTxtDate.setSelection(mTxtDate.getText().toString().length());
                            } else {
                                mTxtDate.setText(mTxtDate.getText().toString().substring(0, 1));
                                mTxtDate.setSelection(mTxtDate.getText().toString().length());
                            }

                        } else {
                            mTxtDate.setText("");
                            mTxtDate.setSelection(mTxtDate.getText().toString().length());
                            Toast.makeText(getApplicationContext(), "Enter a valid month", Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        mTxtDate.setText("");
                        mTxtDate.setSelection(mTxtDate.getText().toString().length());
                    }

                } else if(editable.length() == 1) {

                    try {
                        // A single digit above 1 cannot start a two-digit month, so 5 becomes
                        // "05/" at once; 0 and 1 are left for a second digit, and a non-digit
                        // clears the field.
                        int month = Integer.parseInt(str);

                        if(month > 1) {
                            mTxtDate.setText("0" + mTxtDate.getText().toString() + "/");
                            mTxtDate.setSelection(mTxtDate.getText().toString().length());
                        }

                    } catch(Exception e) {
                        mTxtDate.setText("");
                        mTxtDate.setSelection(mTxtDate.getText().toString().length());
                    }
                }
            }
        });
    }

    private boolean isValidate() {
        // Checks run in a fixed order and only the first failure is shown as a toast; result stays
        // false unless every check, including parsing the date, passes.
        boolean result = false;
        if(mTxtEmail.getText().toString().isEmpty()) {
            Toast.makeText(SignupStripeActivity.this, "Please enter your email address.", Toast.LENGTH_SHORT).show();
        } else if(mTxtCard.getText().toString().isEmpty()) {
            Toast.makeText(SignupStripeActivity.this, "Please enter your card number.", Toast.LENGTH_SHORT).show();
        } else if(mTxtDate.getText().toString().isEmpty()) {
            Toast.makeText(SignupStripeActivity.this, "Please enter expired date.", Toast.LENGTH_SHORT).show();
        } else if(mTxtCVC.getText().toString().isEmpty()) {
            Toast.makeText(SignupStripeActivity.this, "Please enter CVC.", Toast.LENGTH_SHORT).show();
        } else if(!Utils.isValidEmailAddress(mTxtEmail.getText().toString())) {
            Toast.makeText(SignupStripeActivity.this, "Please enter your email address correctly.", Toast.LENGTH_SHORT).show();
        } else if(!mTxtDate.getText().toString().contains("/")) {
            Toast.makeText(SignupStripeActivity.this, "Please enter expired date correctly.", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // The text is split on "/", so "05/2026" gives month 5 and year 2026. A missing
                // year part such as "05/" throws ArrayIndexOutOfBoundsException, and a non-numeric
                // part throws NumberFormatException; the catch below reports both as a malformed
                // date.
                mExpiredMonth = Integer.parseInt(mTxtDate.getText().toString().split("/")[0]);
                mExpiredYear = Integer.parseInt(mTxtDate.getText().toString().split("/")[1]);

                // A parsed year below 2018 gets the same message as a malformed date.
                if(mExpiredYear < 2018) {
                    Toast.makeText(SignupStripeActivity.this, "Please enter expired date correctly.", Toast.LENGTH_SHORT).show();
                } else {
                    result = true;
                }

            } catch (Exception e) {
                Toast.makeText(SignupStripeActivity.this, "Please enter expired date correctly.", Toast.LENGTH_SHORT).show();
            }
        }
        return result;
    }

    public void onSignup() {

        // mExpiredMonth and mExpiredYear come from the last isValidate call; the Card's own checks
        // then decide whether a token is requested.
        Card card = new Card(mTxtCard.getText().toString(), mExpiredMonth, mExpiredYear, mTxtCVC.getText().toString());
        Log.d("cardform", "cardform");
        boolean validation = card.validateCard();

        boolean emailvalidation = Utils.isValidEmailAddress(mTxtEmail.getText().toString());

        // Stripe creates the token asynchronously with the publishable key and reports back
        // through the callback. On success the token id and the typed email go to SendToken, which
        // posts them to the charge script.
        if (validation && emailvalidation) {
            new Stripe().createToken(
                    card,
                    Utils.VPN_STRIPE_PUBLISHABLE_KEY,
                  new TokenCallback() {
                      public void onSuccess(Token token) {

                          String payEmail =mTxtEmail.getText().toString();
                          SendToken to = new SendToken(token.getId(),payEmail);
                          to.execute();
                      }
                      // Stripe's failure shows its localized message as a toast and dismisses the
                      // shared dialog.
                      public void onError(Exception error) {
                          handleError(error.getLocalizedMessage());
                          finishProgress();

                      }
                  }
          );
        } else if (!card.validateNumber()) {
            // When a local check fails, the else-if chain reports only the first problem found, in
            // the order number, expiry, email, CVC, with a generic message if none of those
            // specific checks fails.
            handleError("The card number that you entered is invalid");
        } else if (!card.validateExpiryDate()) {
            handleError("The expiration date that you entered is invalid");
        } else if (!emailvalidation) {
            handleError("The Email address that you entered is invalid");
        } else if (!card.validateCVC()) {
            handleError("The CVC code that you entered is invalid");
        } else {
            handleError("The card details that you entered are invalid");
        }
    }

    /**
     * Makes the shared dialog non-cancelable, so it stays up until finishProgress runs.
     */
    private void startProgress(String str_message){
        pg.setMessage(str_message);
        pg.setCancelable(false);
        pg.show();
    }

    private void finishProgress(){
        pg.dismiss();
    }

    /**
     * Short toast with the given text, used for both local validation errors and Stripe's onError
     * message.
     */
    private void handleError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the Username, Password and Utils.CLIENT to the check script. On a JSON reply whose
     * status is "success" it stores the credentials and moves on to MainActivity.
     */
    public class LoginService extends AsyncTask<String, Void, String>{
        String Username = "";
        String Password = "";

        public LoginService(String username, String password) {
            this.Username = username;
            this.Password = password;
        }

        @Override
        protected void onPreExecute() {
            startProgress("Logging in...");
        }

        @Override
        protected String doInBackground(String... strings) {
            // strRes stays empty when the request throws an IOException; onPostExecute then fails
            // to parse it and shows the error dialog.
            String strRes = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost =new HttpPost(url_checkVPN);

            BasicNameValuePair param1 = new BasicNameValuePair("Username", this.Username);
            BasicNameValuePair param2 = new BasicNameValuePair("Password", this.Password);
            BasicNameValuePair param3 = new BasicNameValuePair("Client", Utils.CLIENT);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(param1);
                nameValuePairs.add(param2);
                nameValuePairs.add(param3);

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());
                finishProgress();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {
            finishProgress();
            Log.e("VPN Login Result--->", result);
            // A reply that is not JSON or lacks a "status" key, including the empty string from a
            // failed request, lands in the catch and shows a one-button error dialog; any other
            // status only shows a toast.
            try {
                JSONObject jObject = new JSONObject(result);
                String status = jObject.getString("status");
                if(status.equals("success")) {
                    // Credentials are saved before MainActivity starts, and finish() then removes
                    // this screen from the back stack.
                    SharePrefUtil.saveString(SignupStripeActivity.this, "Username", Username);
                    SharePrefUtil.saveString(SignupStripeActivity.this, "Password", Password);
                    Intent intent = new Intent(SignupStripeActivity.this, MainActivity.class);
                    startActivity(intent);
                    SignupStripeActivity.this.finish();
                } else {
                    handleError("Username and Password are incorrect.");
                }

            } catch (Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SignupStripeActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Sorry, please try again later.");
                builder.setCancelable(false);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Gets the user data.
     */
    public class GetUserData extends AsyncTask<String, Void, String> {
        /**
         * Identifiers passed in by SendToken from Utils.MAC_ADDRESS and Utils.DEVICE_ID.
         */
        String mac = "";
        String deviceID = "";

        public GetUserData(String MacAddress, String DeviceID) {
            this.mac = MacAddress;
            this.deviceID = DeviceID;

        }

        @Override
        protected void onPreExecute() {
            startProgress("Checking...");
        }

        @Override
        protected String doInBackground(String... strings) {

            // An IOException is swallowed below, leaving strRes empty; onPostExecute then hits a
            // JSONException and does nothing beyond dismissing the dialog.
            String strRes = "";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url_getuserdata);

            // String.valueOf turns a null identifier into the text "null" rather than failing.
            BasicNameValuePair param1 = new BasicNameValuePair("MacAddress", String.valueOf(this.mac));
            BasicNameValuePair param2 = new BasicNameValuePair("DeviceID", String.valueOf(this.deviceID));

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(param1);
                nameValuePairs.add(param2);

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                strRes = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {

            }
            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {
            finishProgress();
            Log.e("GetUserData--->", "response received");
            try {
                // Both Username and Password must be non-empty to start LoginService. Otherwise
                // the "Trial" value picks the plan: "trial" gives "1", "no trial" gives "2", and
                // any other value leaves Plan as it was. A missing key throws JSONException, which
                // is only printed.
                JSONObject jsonResult = new JSONObject(result);
                String username = jsonResult.getString("Username");
                String password = jsonResult.getString("Password");

                if(!username.isEmpty() && !password.isEmpty()) {
                    new LoginService(username, password).execute();
                } else if(username.isEmpty() || password.isEmpty()){
                    String trialstatus = jsonResult.getString("Trial");

                    if(trialstatus.equals("trial")) {
                        Plan = "1";
                    } else if (trialstatus.equals("no trial")) {
                        Plan = "2";
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the token to the server.
     */
    public class SendToken extends AsyncTask<String, Void, String> {

        /**
         * Token id from Stripe and the email typed on this screen, both set once by the
         * constructor.
         */
        String token = "";
        String payEmail ="";

        public SendToken(String Token, String payEmail){
            this.token = Token;
            this.payEmail = payEmail;
        }

        @Override
        protected void onPreExecute() {
            startProgress("Please wait...");
        }

        @Override
        protected String doInBackground(String... strings) {
            String strRes = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost =new HttpPost(url_chargeVPN);

            // The form combines the token, the stored Utils.EMAIL_ADDRESS, the typed pay email,
            // device identifiers, the client value and Utils.Trial_state as Plan; String.valueOf
            // turns any null among them into the text "null".
            BasicNameValuePair param1 = new BasicNameValuePair("stripeToken", String.valueOf(this.token));
            BasicNameValuePair param2 = new BasicNameValuePair("EmailAddress", String.valueOf(Utils.EMAIL_ADDRESS));
            BasicNameValuePair param_PayEmail= new BasicNameValuePair("PayEmail", String.valueOf(this.payEmail));
            BasicNameValuePair param3 = new BasicNameValuePair("MacAddress", String.valueOf(Utils.MAC_ADDRESS));
            BasicNameValuePair param4 = new BasicNameValuePair("DeviceID", String.valueOf(Utils.DEVICE_ID));
            BasicNameValuePair param5 = new BasicNameValuePair("Client", String.valueOf(Utils.CLIENT));
            BasicNameValuePair param6 = new BasicNameValuePair("Plan", String.valueOf(Utils.Trial_state));

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(param1);
                nameValuePairs.add(param2);
                nameValuePairs.add(param_PayEmail);
                nameValuePairs.add(param3);
                nameValuePairs.add(param4);
                nameValuePairs.add(param5);
                nameValuePairs.add(param6);

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());
                finishProgress();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {
            finishProgress();
            Log.e("VPN Result--->", result);
            // The reply must be exactly the text "success", with no JSON and no surrounding
            // whitespace, to go on to GetUserData. An empty reply from a failed request, or any
            // other text, shows the error dialog.
            if(result.equals("success")){
                new GetUserData(Utils.MAC_ADDRESS,Utils.DEVICE_ID).execute();
            } else{
                AlertDialog.Builder builder = new AlertDialog.Builder(SignupStripeActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Sorry, please try again later.");
                builder.setCancelable(false);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }
}
