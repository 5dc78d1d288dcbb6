/*
 * Runs the app's first screen. It works out device identifiers, asks the server what state this
 * device's account is in, and sends the user to e-mail verification, a payment sign-up screen or
 * the main VPN screen. Each network call is an inner AsyncTask that posts a URL-encoded form on a
 * background thread and passes the raw response body to onPostExecute on the UI thread, where an
 * empty string means the request failed. onResume starts GetUserData once READ_PHONE_STATE is
 * granted; the sign-up button runs SendDeviceId, and the verify dialog's successVerify callback
 * runs CheckUser, which can lead back to GetUserData. Identifiers and the e-mail go into static
 * fields of two Utils classes, and the plan field carries the chosen plan between tasks into the
 * sign-up intent.
 */
package wildfire.vpn.pro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.activities.SignupPayPalActivity;
import de.blinkt.openvpn.activities.SignupStripeActivity;
import de.blinkt.openvpn.utils.SharePrefUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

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

import wildfire.vpn.pro.interfaces.OnFragmentInteractionListener;
import wildfire.vpn.pro.utils.Utils;

import static android.Manifest.permission.READ_PHONE_STATE;

public class StartActivity extends FragmentActivity implements OnFragmentInteractionListener {

    /**
     * One shared dialog serves every task. startProgress reuses it and finishProgress dismisses
     * it, so overlapping tasks share a single spinner.
     */
    private ProgressDialog pg;

    private EditText txt_email;
    private ImageButton mBtnSignUp;
    private TextView txt_header;
    private TextView txt_description;

    /**
     * Endpoint used by SendDeviceId. The fields below serve CheckUser, GetUserData (one per
     * payment mode) and LoginService.
     */
    private static String url_deviceid = "http://vpn-api.example/DeviceID/DeviceIDTHEWILDFIREVPN/deviceId.php";

    private static String url_checkuser = "http://vpn-api.example/DeviceID/DeviceIDTHEWILDFIREVPN/checkUser.php";
    private static String url_getuserdata = "https://vpn-api.example/DeviceID/DeviceIDTHEWILDFIREVPN/getUserData.php";
    private static String url_getUserData_paypal = "https://vpn-api.example/DeviceID/DeviceIDTHEWILDFIREVPN/getUserData_paypal.php";
    private static String url_checkVPN = "https://vpn-api.example/DeviceID/DeviceIDTHEWILDFIREVPN/checkVPN.php";

    /**
     * Plan sent as the "Plan" extra to the sign-up activities. CheckUser and the trial path set it
     * to "1". The no-trial and stored-credentials paths set it to "2". A JSON failure in
     * GetUserData resets it to "1".
     */
    private String plan = "1";
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult matches on it.
     */
    private final int PERMISSION_READ_STATE = 1;
    // Set when the permission callback has just set the data
    private boolean isDataSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //dont' show title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Devices measuring 6.5 inches or more diagonally are locked to landscape. All smaller
        // devices are locked to portrait.
        if (Utils.getDiagonalInches(this) >= 6.5) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_start);
        pg = new ProgressDialog(this);
        // Both Utils classes get the same pseudo-ID because each side of the app reads its own
        // static copy. The method is called twice, but it depends only on Build values, so both
        // calls return the same string.
        Utils.MAC_ADDRESS = getUniquePsuedoID();
        de.blinkt.openvpn.utils.Utils.MAC_ADDRESS = getUniquePsuedoID();

        mBtnSignUp = (ImageButton) findViewById(R.id.btn_sign_up);
        txt_header = (TextView) findViewById(R.id.txt_header);
        txt_email = (EditText) findViewById(R.id.txt_email);
        txt_description = (TextView) findViewById(R.id.txt_desc);
        // Text sizes are raw pixels scaled to screen height. For example, a height of 1000 gives a
        // 40 px header, 28 px e-mail text and 25 px description on phones.
        txt_header.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 25);
        txt_email.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 35);
        txt_description.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 40);

        // Larger screens override the sizes set above with bigger fractions. With the same height
        // of 1000, the header becomes about 66 px.
        if (Utils.isLargeThanTablet(this)) {
            txt_header.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 15);
            txt_email.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 25);
            txt_description.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 30);
        }

        mBtnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless checkEmail passes. That method shows its own toast when
                // it fails.
                if (checkEmail()) {

                    // The e-mail is stored in both Utils classes before the task starts, because
                    // the task and later steps such as successVerify read it from there.
                    Utils.EMAIL_ADDRESS = txt_email.getText().toString();
                    de.blinkt.openvpn.utils.Utils.EMAIL_ADDRESS = txt_email.getText().toString();
                    // sending data to server.
                    new SendDeviceId(Utils.DEVICE_ID, Utils.MAC_ADDRESS, getDateTime(), getEndTrialTime(), Utils.EMAIL_ADDRESS).execute();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the permission callback has just run setAllData, the resume that follows skips it
        // so GetUserData does not run twice. The flag is then cleared so the next resume runs it
        // again.
        if (!isDataSet) {
            setAllData();
        }
        isDataSet = false;
    }

    /**
     * Fills in the device ID and then queries the server. Without the permission it only shows the
     * explanation dialog, and a later grant comes back through onRequestPermissionsResult.
     */
    private void setAllData() {
        // Obtain current device Id.

        if (ActivityCompat.checkSelfPermission(this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            showPermissionExplanation();
        } else {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            final String Android_Id;
            // The ANDROID_ID setting is read every time, but it is only used when the telephony ID
            // is null.
            Android_Id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Check result of obtain device Id.
            if (tm.getDeviceId() != null) {
                // The telephony device ID is preferred and copied into both Utils classes.
                Utils.DEVICE_ID = tm.getDeviceId();
                de.blinkt.openvpn.utils.Utils.DEVICE_ID = tm.getDeviceId();
            } else {

                Utils.DEVICE_ID = Android_Id;
                de.blinkt.openvpn.utils.Utils.DEVICE_ID = Android_Id;
            }

            // The account lookup runs only after DEVICE_ID is set, because GetUserData posts it.
            new GetUserData(Utils.MAC_ADDRESS, Utils.DEVICE_ID).execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults array means the request was cancelled. It falls into the else
            // branch like a denial.
            case PERMISSION_READ_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //getting permission successfully.
                    Toast.makeText(this, "Permission Granted!", Toast.LENGTH_SHORT).show();

                    // Set the data needed.
                    setAllData();
                    // Set after setAllData so the onResume that follows this callback skips its
                    // own setAllData call.
                    isDataSet = true;
                } else {

                    //user rejected the permission
                    Toast.makeText(this, "You need to go to Settings to allow Phone permission.", Toast.LENGTH_LONG).show();
                }
                // Any other request code falls out of the switch and is ignored.
                return;
            }
        }
    }

    /**
     * Shows a dialog before the system permission prompt. OK triggers the request. CANCEL only
     * shows a toast, and the screen stays without identifiers until the next resume asks again.
     */
    private void showPermissionExplanation() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Register your device")
                .setMessage(getApplicationName(this) + " needs permission to access the phone manager for it to function correctly")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(StartActivity.this, new String[]{READ_PHONE_STATE}, PERMISSION_READ_STATE);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(StartActivity.this, "You need to go to Settings to allow Phone permission.", Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Builds a string from "35" and seven digits, each the length of a Build field mod 10. For
     * example, a BOARD of length 7 adds "7" and a MODEL of length 12 adds "2". It then forms a
     * UUID from that string's hashCode and the serial's hashCode. The same device always yields
     * the same result, and it is stored as MAC_ADDRESS.
     */
    public static String getUniquePsuedoID() {
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
                + (Build.PRODUCT.length() % 10);
        String serial = null;
        try {
            // Reads SERIAL by reflection. Any exception, including a null value, goes to the
            // catch.
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // The fallback uses the fixed text "serial", so the UUID then depends only on the
            // Build field lengths.
            serial = "serial";
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
    }

    /**
     * Returns true only for non-empty text that passes isEmailValid. Each failure shows its own
     * toast.
     */
    private boolean checkEmail() {
        boolean setEmail = false;
        if (txt_email.getText().toString().isEmpty())
            Toast.makeText(this, "Please enter your email address.", Toast.LENGTH_SHORT).show();
        else if (isEmailValid(txt_email.getText().toString())) {
            setEmail = true;
        } else {
            Toast.makeText(this, "Please enter valid email address.", Toast.LENGTH_SHORT).show();
        }

        return setEmail;
    }

    /**
     * Accepts any string containing "@", so "a@" passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was not set as a resource, so the literal
        // nonLocalizedLabel is used instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Callback from the verify dialog once the code is accepted. It checks the account's payment
     * state using the stored pseudo-ID and e-mail.
     */
    @Override
    public void successVerify() {
        new CheckUser(Utils.MAC_ADDRESS, Utils.EMAIL_ADDRESS).execute();
    }

    /**
     * Opens VerifyFragment as a dialog tagged "dialog". The e-mail is assigned directly to its
     * field before show.
     */
    private void showVerify(String emailaddress) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        VerifyFragment verifyFragment = new VerifyFragment();
        // The address comes from either the e-mail box or the server's "Email" field, depending on
        // the caller.
        verifyFragment.emailaddress = emailaddress;
        verifyFragment.show(ft, "dialog");
    }

    /**
     * get Date and Time
     *
     * @return string type datetime
     */
    @SuppressLint("SimpleDateFormat")
    private String getDateTime() {
        // Local time in the default locale. For example, the output looks like "2000-01-31
        // 09:05:00".
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Returns the current time plus 30 days in the same format as getDateTime.
     */
    private String getEndTrialTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        int nowday = cal.get(Calendar.DAY_OF_MONTH);
        // The lenient Calendar rolls an out-of-range day into later months. For example, day 15
        // becomes 45, which in a 30-day month normalises to the 15th of the next month.
        cal.set(Calendar.DAY_OF_MONTH, nowday + 30);
        date = cal.getTime();

        return dateFormat.format(date);
    }

    private void startProgress(String message) {
        pg.setMessage(message);
        // Not cancelable, so the user cannot dismiss the dialog while a request runs. Only
        // finishProgress closes it.
        pg.setCancelable(false);
        pg.show();
    }

    private void finishProgress() {
        pg.dismiss();
    }

	/*
     * -----------------------------ASyncTask-----------------------------
	 */

    public class SendDeviceId extends AsyncTask<String, Void, String> {

        /**
         * Registers the device, MAC, dates and e-mail with the server. It shows no progress
         * dialog.
         */
        String DeviceId = "", Mac, EndTrial1 = "", RegDate1, Emailaddress;

        public SendDeviceId(String DeviceID, String MacAddress, String RegDate,
                            String EndTrial, String Email) {
            super();
            DeviceId = DeviceID;
            Mac = MacAddress;
            RegDate1 = RegDate;
            EndTrial1 = EndTrial;
            Emailaddress = Email;
        }


        @Override
        protected String doInBackground(String... args) {

            // Stays empty when the request throws an IOException. onPostExecute treats that as
            // failure.
            String strRes = "";

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_deviceid);

            BasicNameValuePair valuePair1 = new BasicNameValuePair("DeviceID",
                    String.valueOf(DeviceId));
            BasicNameValuePair valuePair2 = new BasicNameValuePair("MacAddress",
                    String.valueOf(Mac));
            BasicNameValuePair valuePair3 = new BasicNameValuePair("RegDate",
                    String.valueOf(RegDate1));
            BasicNameValuePair valuePair4 = new BasicNameValuePair("EndTrial",
                    String.valueOf(EndTrial1));
            BasicNameValuePair valuePair5 = new BasicNameValuePair("Email",
                    String.valueOf(Emailaddress));

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(valuePair1);
                nameValuePairs.add(valuePair2);
                nameValuePairs.add(valuePair3);
                nameValuePairs.add(valuePair4);
                nameValuePairs.add(valuePair5);
                // Form fields are posted in the order DeviceID, MacAddress, RegDate, EndTrial,
                // Email.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
            }
            return strRes;
        }

        protected void onPostExecute(String result) {
            // Any non-empty body, whatever it contains, counts as success and opens the verify
            // dialog for the e-mail now in the box.
            Log.e("Register Result--->", result);

            // An empty result is a request that failed: the device is not registered
            if (result.isEmpty()) {
                Toast.makeText(StartActivity.this, "Failed. Please try again.", Toast.LENGTH_SHORT).show();
            } else {
                showVerify(txt_email.getText().toString());
            }
        }
    }

    public class CheckUser extends AsyncTask<String, Void, String> {

        /**
         * client is read from Utils.CLIENT when the task is constructed.
         */
        String Mac = "", email = "", client = Utils.CLIENT;

        public CheckUser(String MacAddress, String email) {
            super();
            Mac = MacAddress;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog opened here is closed first thing in onPostExecute.
            startProgress("Checking...");
        }


        @Override
        protected String doInBackground(String... args) {

            String strRes = "";

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_checkuser);

            BasicNameValuePair valuePair1 = new BasicNameValuePair("MacAddress",
                    String.valueOf(Mac));

            BasicNameValuePair valuePair2 = new BasicNameValuePair("Email",
                    String.valueOf(email));
            BasicNameValuePair valuePair3 = new BasicNameValuePair("Client",
                    String.valueOf(client));

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(valuePair1);
                nameValuePairs.add(valuePair2);
                nameValuePairs.add(valuePair3);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
            }
            return strRes;
        }

        protected void onPostExecute(String result) {
            finishProgress();
            // The server replies with plain text. "pay" leads to sign-up, "done" leads to a fresh
            // account lookup, and anything else, including an empty body from a failed request,
            // shows a toast.
            if (result.equals("pay")) {
                Log.e("Pay--->", "You have to pay for VPN");
                // A user who must pay always signs up with plan "1" on this path.
                plan = "1";

                // Only the exact values "STRIPE" and "PAYPAL" navigate. Any other mode leaves the
                // user on this screen with no message.
                if (Utils.PAYMENTMODE.equals("STRIPE")) {
                    Intent intent = new Intent(StartActivity.this, SignupStripeActivity.class);
                    intent.putExtra("Plan", plan);
                    startActivity(intent);
                    finish();
                } else if (Utils.PAYMENTMODE.equals("PAYPAL")) {

                    // Paypal
                    Intent intent = new Intent(StartActivity.this, SignupPayPalActivity.class);
                    intent.putExtra("Plan", plan);
                    startActivity(intent);
                    finish();
                }
            } else if (result.equals("done")) {
                Log.e("done--->", "You already paid for VPN");
                // A paid account goes back through GetUserData, which finds the stored credentials
                // and logs in.
                new GetUserData(Utils.MAC_ADDRESS, Utils.DEVICE_ID).execute();
            } else {
                Toast.makeText(StartActivity.this, "Failed. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the account record for this MAC and device ID. The response decides between
     * verification, sign-up and login.
     */
    public class GetUserData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startProgress("Checking...");
        }

        /**
         * Filled in by the constructor. The field initializers run first, so these end up holding
         * the constructor's arguments.
         */
        String mac = "", deviceID = "";

        public GetUserData(String MacAddress, String DeviceID) {
            super();
            mac = MacAddress;
            deviceID = DeviceID;
        }

        @Override
        protected String doInBackground(String... args) {

            String strRes = "";
            HttpClient httpclient1 = new DefaultHttpClient();
            // Starts with no URI. It is replaced only when the payment mode matches one of the two
            // values below.
            HttpPost httppost1 = new HttpPost();

            if (Utils.PAYMENTMODE.equals("STRIPE")) {
                httppost1 = new HttpPost(url_getuserdata);
            } else if (Utils.PAYMENTMODE.equals("PAYPAL")) {
                //PayPAl
                httppost1 = new HttpPost(url_getUserData_paypal);
            }

            BasicNameValuePair valuePair1 = new BasicNameValuePair("MacAddress", String.valueOf(mac));
            BasicNameValuePair valuePair2 = new BasicNameValuePair("DeviceID", String.valueOf(deviceID));

            try {

                List<NameValuePair> nameValuePairs1 = new ArrayList<>();
                nameValuePairs1.add(valuePair1);
                nameValuePairs1.add(valuePair2);
                httppost1.setEntity(new UrlEncodedFormEntity(nameValuePairs1));
                HttpResponse response = httpclient1.execute(httppost1);
                strRes = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {

            }
            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {
            finishProgress();

            try {

                // Reads PinPassed and Email first. A missing key or a body that is not JSON jumps
                // to the catch block.
                JSONObject jsonResult = new JSONObject(result);
                String pinpassed = jsonResult.getString("PinPassed");
                String email = jsonResult.getString("Email");
                Utils.EMAIL_ADDRESS = email;
                de.blinkt.openvpn.utils.Utils.EMAIL_ADDRESS = email;
                // "required" means the e-mail code has not been confirmed, so the verify dialog
                // opens with the e-mail the server returned.
                if (pinpassed.equals("required")) {
                    showVerify(email);
                } else {
                    String username = jsonResult.getString("Username");
                    String password = jsonResult.getString("Password");

                    // Empty credentials mean the account has no VPN login yet. The Trial field
                    // then picks the plan.
                    if (username.isEmpty() || password.isEmpty()) {

                        String trial = jsonResult.getString("Trial");

                        // On a trial account, sign-up opens only when PinPassed is "passed". Other
                        // values and unknown Trial text do nothing further.
                        if (trial.equals("trial")) {
                            plan = "1";

                            if (pinpassed.equals("passed")) {

                                if (Utils.PAYMENTMODE.equals("STRIPE")) {

                                    // Stripe
                                    Intent intent = new Intent(StartActivity.this, SignupStripeActivity.class);
                                    intent.putExtra("Plan", plan);
                                    startActivity(intent);
                                    finish();
                                } else if (Utils.PAYMENTMODE.equals("PAYPAL")) {
                                    // Paypal
                                    Intent intent = new Intent(StartActivity.this, SignupPayPalActivity.class);
                                    intent.putExtra("Plan", plan);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        } else if (trial.equals("no trial")) {
                            // No trial left means plan "2", and sign-up opens whatever the
                            // PinPassed value is.
                            plan = "2";
                            Log.e("Email-->", email);

                            if (Utils.PAYMENTMODE.equals("STRIPE")) {
                                // STRIPE

                                Intent intent = new Intent(StartActivity.this, SignupStripeActivity.class);
                                intent.putExtra("Plan", plan);
                                startActivity(intent);
                                finish();
                            } else if (Utils.PAYMENTMODE.equals("PAYPAL")) {
                                // Paypal
                                Intent intent = new Intent(StartActivity.this, SignupPayPalActivity.class);
                                intent.putExtra("Plan", plan);
                                startActivity(intent);
                                finish();
                            }
                        }
                    } else {
                        // Credentials exist, so login is attempted with plan "2". That plan is
                        // used if LoginService falls back to sign-up.
                        plan = "2";
                        new LoginService(username, password).execute();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An empty body, which means the request failed, gets a toast. A non-empty body
                // that cannot be parsed only resets the plan, with no message.
                plan = "1";
                // An empty result is a request that failed
                if (result.isEmpty())
                    Toast.makeText(StartActivity.this, "Failed. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks the stored VPN credentials against the server. On success it saves them and opens the
     * main screen.
     */
    public class LoginService extends AsyncTask<String, Void, String> {

        String Username = "", Password = "";

        public LoginService(String username, String password) {
            super();
            Username = username;
            Password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startProgress("Logging in...");
        }


        @Override
        protected String doInBackground(String... args) {

            String strRes = "";

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_checkVPN);

            BasicNameValuePair value0 = new BasicNameValuePair("Username",
                    Username);

            BasicNameValuePair value1 = new BasicNameValuePair("Password",
                    Password);
            BasicNameValuePair value2 = new BasicNameValuePair("Client",
                    Utils.CLIENT);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(value0);
                nameValuePairs.add(value1);
                nameValuePairs.add(value2);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());
                finishProgress();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns an empty string when the request fails. new JSONObject("") then throws in
            // onPostExecute, which shows the error alert.
            return strRes;
        }

        protected void onPostExecute(final String result) {
            finishProgress();
            Log.e("VPN Login Result--->", result);

            try {
                JSONObject object = new JSONObject(result);
                // A missing "status" key or a body that is not JSON also ends in the error alert
                // below.
                String status = object.getString("status");
                if (status.equals("success")) {
                    // Username and Password are written to shared preferences before switching to
                    // the main screen.
                    SharePrefUtil.saveString(StartActivity.this, "Username", Username);
                    SharePrefUtil.saveString(StartActivity.this, "Password", Password);
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();

                } else {
                    // Any status other than "success" shows this toast and then opens sign-up with
                    // the current plan, which is "2" when reached from GetUserData.
                    Toast.makeText(StartActivity.this, "Username and Password are incorrect.", Toast.LENGTH_SHORT).show();

                    if (Utils.PAYMENTMODE.equals("STRIPE")) {

                        // Stripe
                        Intent intent = new Intent(StartActivity.this, SignupStripeActivity.class);
                        intent.putExtra("Plan", plan);
                        startActivity(intent);
                        finish();
                    } else if (Utils.PAYMENTMODE.equals("PAYPAL")) {

                        // Paypal
                        Intent intent = new Intent(StartActivity.this, SignupPayPalActivity.class);
                        intent.putExtra("Plan", plan);
                        startActivity(intent);
                        finish();
                    }
                }
            } catch (Exception e) {
                // The alert only closes itself. The user stays on this screen until the next
                // resume runs the lookup again.
                AlertDialog.Builder alert = new AlertDialog.Builder(StartActivity.this);
                alert.setTitle("Error");
                alert.setMessage("Sorry, please try again later.");
                alert.setCancelable(false);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alert.show();
            }
        }
    }

}
