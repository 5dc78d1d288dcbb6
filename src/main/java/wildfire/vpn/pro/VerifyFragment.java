/*
 * Shows a dialog with four one-character PIN boxes, using emailaddress in its title. When Verify
 * is tapped it joins the boxes into one code and posts it in the background to a server script,
 * along with device ID, MAC address and the current local time. A reply of exactly "success" tells
 * the hosting activity through OnFragmentInteractionListener and closes the dialog. Any other
 * reply is shown as a toast. The host activity must implement the listener, and emailaddress must
 * be set before the dialog is created.
 */
package wildfire.vpn.pro;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import wildfire.vpn.pro.interfaces.OnFragmentInteractionListener;
import wildfire.vpn.pro.utils.Constants;
import wildfire.vpn.pro.utils.Utils;

public class VerifyFragment extends DialogFragment implements View.OnClickListener {
    private EditText txt_code1, txt_code2, txt_code3, txt_code4;
    private Button btn_verify, btn_resend;
    /**
     * Read only in onCreateDialog to build the title, so changing it after the dialog exists does
     * not change the text shown.
     */
    public String emailaddress;
    private OnFragmentInteractionListener mListener;

    /**
     * The script name is appended to the folder URL from Constants, fixed once when the class
     * loads.
     */
    private static String url_verifypincode = Constants.DEVICEID_FOLDER_URL + "verifyPinCode.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_verify);
        // Only screens whose diagonal is over 6.5 inches get a fixed 1200 by 600 pixel frame;
        // smaller screens keep the size given by the layout.
        if (Utils.getDiagonalInches(getActivity()) > 6.5){
            FrameLayout layout_dialog = (FrameLayout)dialog.findViewById(R.id.fram_dialog);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1200,600);
            layout_dialog.setLayoutParams(params);
        }

        TextView txt_title = (TextView)dialog.findViewById(R.id.txt_title);
        String title = "Enter your pin number sent to "+emailaddress;
        txt_title.setText(title);

        txt_code1 = (EditText)dialog.findViewById(R.id.code1);
        txt_code2 = (EditText)dialog.findViewById(R.id.code2);
        txt_code3 = (EditText)dialog.findViewById(R.id.code3);
        txt_code4 = (EditText)dialog.findViewById(R.id.code4);

        btn_verify = (Button)dialog.findViewById(R.id.btn_verify);
        btn_verify.setOnClickListener(this);

        btn_resend = (Button)dialog.findViewById(R.id.btn_resend);
        btn_resend.setOnClickListener(this);

        // Only touches outside the dialog are ignored; the back button can still cancel it.
        dialog.setCanceledOnTouchOutside(false);

        // Each box moves focus to the next once it holds any text, so typing runs 1, 2, 3, 4. The
        // fourth box has no watcher, so focus stays there.
        txt_code1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0){
                    txt_code2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txt_code2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0){
                    txt_code3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txt_code3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0){
                    txt_code4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here at attach time means mListener is set before any reply can reach
        // onPostExecute.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_verify){
            checkCode();

        }else if (view.getId() == R.id.btn_resend){
            // Resend only closes the dialog; no request is sent from this fragment.
            dismiss();

        }
    }

    private String getDateTime() {
        // The pattern gives a 24-hour "year-month-day hour:minute:second" string in the device's
        // time zone, sent as RegDate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Date date = new Date();
        return dateFormat.format(date);
    }

    private void checkCode(){
        String verifyCode;
        // If any box is empty, a toast is shown and nothing is sent.
        if(txt_code1.getText().toString().isEmpty() || txt_code2.getText().toString().isEmpty() ||
                txt_code3.getText().toString().isEmpty() || txt_code4.getText().toString().isEmpty()){

            Toast.makeText(getActivity(), "Please enter the correct pin code", Toast.LENGTH_LONG).show();
        }else {
            // The boxes are joined in order, so "1", "2", "3", "4" becomes "1234".
            verifyCode = txt_code1.getText().toString()+txt_code2.getText().toString()+
                    txt_code3.getText().toString()+txt_code4.getText().toString();

            // A new task is created for every tap, taking the Utils device values as they are at
            // that moment.
            new VerifyPinCode(Utils.DEVICE_ID, Utils.MAC_ADDRESS, getDateTime(), verifyCode).execute();
        }
    }

    /**
     * An inner, non-static class so that onPostExecute can reach the enclosing fragment's
     * mListener, dismiss() and getActivity().
     */
    public class VerifyPinCode extends AsyncTask<String,Void,String> {
        String DeviceId="";
        String Mac,RegDate1,PinCode1;

        public VerifyPinCode(String DeviceID,String MacAddress,String RegDate,String PinCode){
            this.DeviceId=DeviceID;
            this.Mac=MacAddress;
            this.RegDate1=RegDate;
            this.PinCode1=PinCode;
        }
        @Override
        protected String doInBackground(String... params) {
            String strRes = "";

            HttpClient httpclient1 = new DefaultHttpClient();

            // Creating HTTP Post
            HttpPost httppost1 = new HttpPost(url_verifypincode);

            BasicNameValuePair DeviceID = new BasicNameValuePair("DeviceID",String.valueOf(DeviceId));
            BasicNameValuePair MacAddress = new BasicNameValuePair("MacAddress",String.valueOf(Mac));
            BasicNameValuePair RegDate = new BasicNameValuePair("RegDate",String.valueOf(RegDate1));
            BasicNameValuePair PinCode = new BasicNameValuePair("PinCode",String.valueOf(PinCode1));

            try {
                List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
                nameValuePairs1.add(DeviceID);
                nameValuePairs1.add(MacAddress);
                nameValuePairs1.add(RegDate);
                nameValuePairs1.add(PinCode);

                // Encodes the four pairs as an application/x-www-form-urlencoded body in the order
                // they were added.
                HttpEntity entity1 = new UrlEncodedFormEntity(nameValuePairs1);
                httppost1.setEntity(entity1);

                HttpResponse response = httpclient1.execute(httppost1);

                strRes = EntityUtils.toString(response.getEntity());
            }catch (IOException e) {}

            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {
            // An exact, case-sensitive match, so a reply such as "success " with a trailing space
            // falls through to the toast.
            if (result.equals("success")){
                // The listener is told before the dialog closes, while the fragment is still
                // attached.
                mListener.successVerify();
                dismiss();
            }else {
                // An empty result is a request that failed
                Toast.makeText(getActivity(), result.isEmpty() ? "Failed. Please try again." : result, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
