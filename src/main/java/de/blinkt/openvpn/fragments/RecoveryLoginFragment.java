/*
 * Shows a dialog that asks for an email and requests the account's login details for it. The
 * address is prefilled from Utils.EMAIL_ADDRESS, or from the saved "Email" preference when that is
 * empty. A valid address is stored in Utils.EMAIL_ADDRESS, then RecoveryLoginDetail posts it with
 * the device identifiers to viewVPN.php and shows the outcome in an alert. On success the address
 * is saved to preferences for later prefills.
 */
package de.blinkt.openvpn.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RecoveryLoginFragment extends DialogFragment {

    public EditText mEdtEmail;
    public EditText mEdtPassword;
    public Button mBtnRequest;

    public LinearLayout mLayoutLogin;

    public ProgressDialog pg;
    Dialog pDialog;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        pg = new ProgressDialog(getActivity());

        pDialog = new Dialog(getActivity());
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setContentView(R.layout.fragment_recovery_login);

        mEdtEmail = (EditText) pDialog.findViewById(R.id.trial_email_edittext);
        mBtnRequest = (Button) pDialog.findViewById(R.id.trial_request_button);

        mEdtEmail.setText(Utils.EMAIL_ADDRESS);
        // The preference is read only when the shared address is empty, so an address entered
        // earlier in this run wins over the saved one.
        if(Utils.EMAIL_ADDRESS.isEmpty())
            mEdtEmail.setText(getActivity().getSharedPreferences(MainActivity.PREF, Context.MODE_PRIVATE).getString("Email", ""));

        mBtnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if(isValidEmailAddress(mEdtEmail.getText().toString())) {
                    // Must be set before the task is built, because the constructor copies
                    // Utils.EMAIL_ADDRESS.
                    Utils.EMAIL_ADDRESS = mEdtEmail.getText().toString();
                    new RecoveryLoginDetail().execute();
                }
                else
                {
                    Toast.makeText(getActivity(), "Please enter your valid email", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return pDialog;
    }

    public static boolean isValidEmailAddress(String emailAddress){
        String  emailRegEx;
        emailRegEx = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}$";
        // Compare the string in question with the given RegEx pattern
        Pattern pattern = Pattern.compile(emailRegEx);
        Matcher matcher = pattern.matcher(emailAddress);
        return matcher.find();
    }

    public class RecoveryLoginDetail extends AsyncTask<String, String, String>{

        String Emailaddress = "";
        /**
         * Built at construction, which needs the fragment to be attached at that moment.
         */
        ProgressDialog pg = new ProgressDialog(getActivity());

        public RecoveryLoginDetail(){
            // The address is copied once, so edits made while the request runs do not change what
            // is sent or saved.
            Emailaddress = Utils.EMAIL_ADDRESS;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Getting data...");
            pg.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String strRes = "";

            HttpClient httpclient = new DefaultHttpClient();

            // Sends a form-encoded POST with four fields: EmailAddress, MacAddress, DeviceID and
            // Client.
            HttpPost httppost = new HttpPost( Utils.DEVICEID_FOLDER_URL + "viewVPN.php");
            // Add your data
            BasicNameValuePair emailPair = new BasicNameValuePair("EmailAddress", String.valueOf(Emailaddress));
            BasicNameValuePair macAddressPair = new BasicNameValuePair("MacAddress", String.valueOf(Utils.MAC_ADDRESS));
            BasicNameValuePair deviceIdPair = new BasicNameValuePair("DeviceID", String.valueOf(Utils.DEVICE_ID));
            BasicNameValuePair clientPair = new BasicNameValuePair("Client", String.valueOf(Utils.CLIENT));
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(emailPair);
                nameValuePairs.add(macAddressPair);
                nameValuePairs.add(deviceIdPair);
                nameValuePairs.add(clientPair);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                // The whole body is read as a string; an IOException leaves strRes empty, which
                // onPostExecute treats as a failed request.
                strRes = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            }

            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before the isAdded check, so the spinner closes even when the fragment is
            // gone.
            pg.dismiss();
            // Detached, e.g. closed while the request ran: no screen to tell
            if (!isAdded())
                return;
            // An empty result is a request that failed
            String message = result.isEmpty() ? "Sorry, please try again later." : "User does not exist.";
            try
            {
                // Text that is not JSON, or has no "status" key, throws and falls through to the
                // default message below; {"status":"fail"} shows "User does not exist."
                JSONObject jsonObj = new JSONObject(result);
                if(jsonObj.getString("status").equals("success"))
                {
                    message = "Your login information has been sent to " + Emailaddress;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(message);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Closes the recovery dialog as well as the alert; the null check
                            // covers a fragment whose dialog is already gone.
                            if(getDialog() != null)
                                getDialog().dismiss();
                        }
                    });
                    builder.show();
                    // commit writes synchronously, so the next onCreateDialog can prefill this
                    // address when Utils.EMAIL_ADDRESS is empty.
                    getActivity().getSharedPreferences(MainActivity.PREF, Context.MODE_PRIVATE).edit().putString("Email", Emailaddress).commit();
                    // Returning here keeps the failure alert below from also showing.
                    return;
                }
            }
            catch (Exception e)
            {
            }

            // Shown for a failed request, an unparsable reply or any status other than success.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(getDialog() != null)
                        getDialog().dismiss();
                }
            });
            builder.show();
        }
    }
}
