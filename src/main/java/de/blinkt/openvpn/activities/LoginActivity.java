/*
 * Runs the login screen. onCreate sizes the views from Utils.DEVICE_HEIGHT, refills saved
 * credentials from the PREF preferences and wires the buttons. When login is tapped, isValidate
 * checks both fields. LoginService then copies them on the UI thread, posts them to checkVPN.php
 * in the background and, on a JSON status of success, stores them and opens MainActivity. The
 * cancel button asks for confirmation, then CancelVPNSubscription posts device identifiers to
 * cancelVPN.php, clears the stored credentials and opens a signup screen chosen by
 * Utils.PAYMENTMODE.
 */
package de.blinkt.openvpn.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.fragments.RecoveryLoginFragment;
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
import org.json.JSONObject;

/**
 * The inner AsyncTask classes are non-static, so they read these views and call startProgress,
 * finishProgress and getSharedPreferences on the enclosing activity instance.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Name of the private SharedPreferences file; the code in this class reads and writes the keys
     * Username, Password and IsStayLogin in it.
     */
    public static String PREF = "user";

    private TextView mTxtTitle;
    private EditText mTxtUsername;
    private EditText mTxtPassword;
    private CheckBox mCheckStay;
    private ImageButton mBtnLogin;
    private Button mBtnRecovery;
    private Button mBtnPolicy;
    private Button mBtnTerms;
    private Button mBtnCancel;
    private LinearLayout mLayoutUsername;
    private LinearLayout mLayoutPassword;
    private LinearLayout mLayoutRecovery;
    private LinearLayout mLayoutTerms;
    private LinearLayout mLayoutBottom;
    private ImageView mImgUsername;
    private ImageView mImgPassword;
    /**
     * Progress dialog for the login flow: startProgress creates it and finishProgress dismisses
     * it, so finishProgress needs a prior startProgress or it dereferences null.
     */
    private ProgressDialog pg;
    private TextView mTxtBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay ahead of it. Large screens are also locked to landscape before the layout is
        // inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Utils.isLargeThanTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_login);
        // onInitUI needs the inflated layout, because each findViewById in it looks up a view of
        // activity_login.
        onInitUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void onInitUI(){

        mTxtTitle = (TextView)findViewById(R.id.textview_title);
        mTxtUsername = (EditText)findViewById(R.id.edittext_username);
        mTxtPassword = (EditText)findViewById(R.id.edittext_password);
        mCheckStay = (CheckBox)findViewById(R.id.checkbox_stay);
        mBtnLogin = (ImageButton)findViewById(R.id.btn_login);
        mBtnRecovery = (Button)findViewById(R.id.btn_recovery);
        mBtnPolicy = (Button)findViewById(R.id.btn_policy);
        mBtnTerms = (Button)findViewById(R.id.btn_terms);
        mBtnCancel = (Button)findViewById(R.id.btn_cancel);
        mLayoutUsername = (LinearLayout) findViewById(R.id.linearlayout_username);
        mLayoutPassword = (LinearLayout) findViewById(R.id.linearlayout_password);
        mLayoutRecovery = (LinearLayout) findViewById(R.id.linearlayout_recovery);
        mLayoutTerms = (LinearLayout) findViewById(R.id.linearlayout_terms);
        mImgUsername = (ImageView)findViewById(R.id.imageview_username);
        mImgPassword = (ImageView)findViewById(R.id.imageview_password);
        mLayoutBottom = (LinearLayout) findViewById(R.id.linearlayout_bottom);
        mTxtBar = (TextView)findViewById(R.id.textview_bar);

        // Sizes and margins are scaled from the screen height
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mTxtTitle.getLayoutParams();
        // With a 1920-pixel screen height, the title gets a 64-pixel top margin and 64-pixel text,
        // since 1920 / 30 = 64 in integer division.
        params.topMargin = Utils.DEVICE_HEIGHT / 30;
        mTxtTitle.setLayoutParams(params);
        mTxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 30);

        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)mImgUsername.getLayoutParams();
        params1.height = Utils.DEVICE_HEIGHT / 15;
        // Width keeps a 90:99 ratio to the height. For 1920 the height is 128 and the width is 128
        // * 90 / 99 = 116; the multiply comes first so integer division loses less.
        params1.width = (Utils.DEVICE_HEIGHT / 15) * 90 / 99;
        mImgUsername.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)mImgPassword.getLayoutParams();
        params2.height = Utils.DEVICE_HEIGHT / 15;
        params2.width = (Utils.DEVICE_HEIGHT / 15) * 90 / 99;
        mImgPassword.setLayoutParams(params2);

        if(Utils.isLargeThanTablet(this)){
            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams)mLayoutUsername.getLayoutParams();
            // Dividing by the double 2.2 and then casting truncates: 1920 / 2.2 is about 872.7,
            // giving 872 pixels. This is applied only on large screens, matching the password row
            // below.
            params3.width = (int)(Utils.DEVICE_HEIGHT / 2.2);
            mLayoutUsername.setLayoutParams(params3);
        }

        // One LayoutParams object carries both the optional tablet width and the top margin, so a
        // single setLayoutParams applies both.
        LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams)mLayoutPassword.getLayoutParams();
        if(Utils.isLargeThanTablet(this)){
            params3.width = (int)(Utils.DEVICE_HEIGHT / 2.2);
        }
        params3.topMargin = Utils.DEVICE_HEIGHT / 50;
        mLayoutPassword.setLayoutParams(params3);

        LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams)mCheckStay.getLayoutParams();
        params4.topMargin = Utils.DEVICE_HEIGHT / 50;
        mCheckStay.setLayoutParams(params4);

        LinearLayout.LayoutParams params5 = (LinearLayout.LayoutParams)mBtnLogin.getLayoutParams();
        params5.height = Utils.DEVICE_HEIGHT / 10;
        // Keeps a 307:111 ratio: for a 1920 height the button is 192 high and 192 * 307 / 111 =
        // 531 wide.
        params5.width = (Utils.DEVICE_HEIGHT / 10) * 307 / 111;
        params5.topMargin = Utils.DEVICE_HEIGHT / 10;
        mBtnLogin.setLayoutParams(params5);

        LinearLayout.LayoutParams params6 = (LinearLayout.LayoutParams)mLayoutBottom.getLayoutParams();
        params6.topMargin = Utils.DEVICE_HEIGHT / 10;
        mLayoutBottom.setLayoutParams(params6);

        // On large screens the bottom links are laid out side by side and the separator text
        // mTxtBar is shown.
        if(Utils.isLargeThanTablet(this)){
            mLayoutBottom.setOrientation(LinearLayout.HORIZONTAL);
            mTxtBar.setVisibility(View.VISIBLE);
        }

        mTxtUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 35);
        mTxtPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 35);
        mCheckStay.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 35);
        mBtnRecovery.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 48);
        mBtnPolicy.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 48);
        mBtnTerms.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 48);
        mBtnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 48);

        // The username is always refilled from preferences and is empty on first run. The password
        // is refilled only when IsStayLogin was saved as true.
        mTxtUsername.setText(getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("Username", ""));

        if(getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("IsStayLogin", false)){
            mTxtPassword.setText(getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("Password", ""));
            mCheckStay.setChecked(true);
            getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("IsStayLogin", true).apply();
        }

        // isValidate shows its own toast on failure, so an invalid form starts no task. Each valid
        // click creates a new LoginService, because an AsyncTask instance can be executed only
        // once.
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isValidate()){
                    new LoginService().execute();
                }
            }
        });

        mBtnRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any dialog already tagged dialog2 is removed in the same transaction, so only
                // one recovery dialog stays open. addToBackStack lets Back undo the transaction,
                // and show commits it under the tag.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog2");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                RecoveryLoginFragment dialogFragment = new RecoveryLoginFragment();
                dialogFragment.show(ft, "dialog2");

            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Confirm");
                builder.setMessage("Would you like to cancel your subscription for Acme Shield?");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();

                                // The confirm dialog is dismissed before the task starts; the task
                                // then shows its own progress dialog.
                                new CancelVPNSubscription().execute();
                            }
                        });
                builder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();

                            }
                        });
                builder.show();

            }
        });

        mBtnPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.acme.example/privacy-policy/";

                // ACTION_VIEW hands the link to whatever app handles it. When none is installed,
                // startActivity throws ActivityNotFoundException and the page opens in WebActivity
                // instead.
                try
                {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(myIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                    // The address goes through the static WebActivity.loadUrl field rather than an
                    // Intent extra, so it is assigned before the activity is started.
                    WebActivity.loadUrl = url;
                    startActivity(intent);
                }

            }
        });

        mBtnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.acme.example/terms-conditions-use/";

                try
                {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(myIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                    WebActivity.loadUrl = url;
                    startActivity(intent);
                }

            }
        });

    }

    /**
     * Checks the username first, then the password, so only the first empty field gets a toast.
     * Whitespace counts as content because the text is not trimmed.
     */
    private boolean isValidate(){
        boolean isValid = false;
        if(mTxtUsername.getText().toString().isEmpty()){
            Toast.makeText(this, "Please enter username.", Toast.LENGTH_SHORT).show();
        } else if(mTxtPassword.getText().toString().isEmpty()){
            Toast.makeText(this, "Please enter password.", Toast.LENGTH_SHORT).show();
        } else{
            isValid = true;
        }
        return isValid;
    }

    private void startProgress(){
        pg = new ProgressDialog(LoginActivity.this);
        pg.setMessage("Logging in...");
        pg.setCancelable(false);
        pg.show();

    }

    private void finishProgress(){
        pg.dismiss();
    }

    /**
     * Shows the message as a short toast; LoginService uses it when the status is anything other
     * than success.
     */
    private void handleError(String error){
        Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
    }

    private void showTestAlert(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("Test");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }
                });
        builder.show();
    }

    /**
     * Posts the entered credentials and hands the raw response body to onPostExecute; it depends
     * on onPreExecute having copied the two fields first.
     */
    public class LoginService extends AsyncTask<String, Void, String> {
        String Username = "";
        String Password = "";

        @Override
        protected void onPreExecute() {
            // The fields are read here on the UI thread because doInBackground runs on a worker
            // thread, where views must not be touched.
            Username = mTxtUsername.getText().toString();
            Password = mTxtPassword.getText().toString();
            startProgress();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String strRes = "";
            HttpClient httpclient = new DefaultHttpClient();
            // Username, Password and Client are sent URL-encoded in the POST body to checkVPN.php
            // under Utils.DEVICEID_FOLDER_URL.
            HttpPost httppost = new HttpPost(Utils.DEVICEID_FOLDER_URL + "checkVPN.php");

            BasicNameValuePair usernamePair = new BasicNameValuePair("Username", Username);
            BasicNameValuePair passwordPair = new BasicNameValuePair("Password", Password);
            BasicNameValuePair clientPair = new BasicNameValuePair("Client", String.valueOf(Utils.CLIENT));

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(usernamePair);
                nameValuePairs.add(passwordPair);
                nameValuePairs.add(clientPair);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                // On an IOException the stack trace is printed and strRes stays empty.
                // onPostExecute then fails to parse it as JSON and shows the error dialog.
                e.printStackTrace();
            }
            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is closed first, so it does not stay on screen on either the
            // success or the error path.
            finishProgress();
            try {
                // An empty or non-JSON body, or one without a status key, throws here and lands in
                // the catch, which shows the generic error dialog. Any other status, for example
                // failed, gives the incorrect-credentials toast.
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");

                if(status.equals("success")){
                    // Both branches save the username and password; the checkbox only decides
                    // IsStayLogin, which onInitUI uses to refill the password next time.
                    if(mCheckStay.isChecked()){
                        getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                                .putString("Username", Username)
                                .putString("Password", Password)
                                .putBoolean("IsStayLogin", true)
                                .apply();
                    } else{
                        getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                                .putString("Username", Username)
                                .putString("Password", Password)
                                .putBoolean("IsStayLogin", false)
                                .apply();
                    }
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // finish removes the login screen from the back stack, so Back from
                    // MainActivity does not return here.
                    finish();
                } else{
                    handleError("Username and Password are incorrect.");
                }
            } catch (Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Sorry, please try again later.");
                builder.setCancelable(false);
                builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();

                            }
                        });
                builder.show();
            }

        }
    }

    /**
     * Cancels the subscription for this device, which it identifies by Utils.MAC_ADDRESS and
     * Utils.DEVICE_ID rather than by the typed credentials.
     */
    public class CancelVPNSubscription extends AsyncTask<String, String, String> {

        /**
         * A separate progress dialog that shadows the outer pg, so cancelling never replaces or
         * dismisses the login dialog. It is built when the task object is constructed.
         */
        ProgressDialog pg = new ProgressDialog(LoginActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Cancelling subscription...");
            pg.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String strRes = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Utils.DEVICEID_FOLDER_URL + "cancelVPN.php");

            BasicNameValuePair macAddressPair = new BasicNameValuePair("MacAddress", String.valueOf(Utils.MAC_ADDRESS));
            BasicNameValuePair deviceIdPair = new BasicNameValuePair("DeviceID", String.valueOf(Utils.DEVICE_ID));
            BasicNameValuePair clientPair = new BasicNameValuePair("Client", String.valueOf(Utils.CLIENT));

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(macAddressPair);
                nameValuePairs.add(deviceIdPair);
                nameValuePairs.add(clientPair);

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            }


            // An IOException leaves the result empty, and onPostExecute then treats it as no
            // subscription.
            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {

            pg.dismiss();
            // Only the exact body Cancelled counts as success and is shown as the toast. Anything
            // else, including an empty body, shows the no-subscription message.
            if (result.equals("Cancelled")) {
                Toast.makeText(LoginActivity.this, result, Toast.LENGTH_LONG).show();

                // Both outcomes open the signup screen matching Utils.PAYMENTMODE, STRIPE or
                // PAYPAL, and start nothing for any other mode. The activity then finishes either
                // way.
                if (Utils.PAYMENTMODE.equals("STRIPE")) {
                    Intent intent = new Intent(LoginActivity.this, SignupStripeActivity.class);
                    startActivity(intent);

                } else if(Utils.PAYMENTMODE.equals("PAYPAL")){
                    Intent intent = new Intent(LoginActivity.this, SignupPayPalActivity.class);
                    startActivity(intent);
                }
                // The credentials are blanked and IsStayLogin is turned off, so the next login
                // screen starts with empty fields.
                getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("Username", "").putString("Password", "").putBoolean("IsStayLogin", false).apply();
                finish();
            } else {
                Toast.makeText(LoginActivity.this, "You don't have subscription for VPN", Toast.LENGTH_LONG).show();
                if (Utils.PAYMENTMODE.equals("STRIPE")) {
                    Intent intent = new Intent(LoginActivity.this, SignupStripeActivity.class);
                    startActivity(intent);

                } else if(Utils.PAYMENTMODE.equals("PAYPAL")){
                    Intent intent = new Intent(LoginActivity.this, SignupPayPalActivity.class);
                    startActivity(intent);
                }
                getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("Username", "").putString("Password", "").putBoolean("IsStayLogin", false).apply();
                finish();
            }
        }
    }

}
