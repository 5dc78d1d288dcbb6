/*
 * Shows a signup screen whose button opens a dialog that loads a PayPal payment web page, passing
 * the device identifiers and the trial plan in its query string. A background thread, started as
 * soon as the screen is built, posts the MAC address and device ID to a server every three
 * seconds. Once a reply holds a non-empty username and password, it starts LoginService, which
 * posts those credentials to a second endpoint. On a "success" status the credentials go to shared
 * preferences, the main screen opens and this one finishes. The isContinueCheck flag ends polling,
 * and onDestroy interrupts the thread and dismisses the dialog.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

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

public class SignupPayPalActivity extends BaseActivity{
	
	private TextView mTxtTitle;
	private TextView mTxtDescription;
	private TextView mTxtBottomDescription;
	private ImageButton mBtnStart;
	private WebPaymentDialog webPaymentDialog;
	
	
	
	/**
	 * url_checkVPN receives the login post from LoginService, while url_getUserData_paypal is the
	 * endpoint the polling thread calls repeatedly.
	 */
	private static String url_checkVPN = Utils.DEVICEID_FOLDER_URL + "checkVPN.php";
	private static String url_getUserData_paypal = Utils.DEVICEID_FOLDER_URL + "getUserData_paypal.php";
	
	private ProgressDialog pg;
	
	/**
	 * The default "1" is overwritten in onCreate by the intent extra, which may be null.
	 */
	private String Plan = "1";
	/**
	 * Created at most once, in checkPaid, and interrupted in onDestroy.
	 */
	public Thread checkPaidStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Landscape orientation on large screens
		if (Utils.getDiagonalInches(this)>=6.5) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
		setContentView(R.layout.activity_signup_paypal);
		
		// When the extra is missing, Plan becomes null and Utils.Trial_state keeps whatever value
		// it already held; the payment page URL reads that shared value.
		Plan = getIntent().getStringExtra("Plan");
		if (Plan!=null) {
			Utils.Trial_state = Plan;
		}
		
		// Must exist before onInitUI, because onInitUI starts polling, and polling can lead to
		// LoginService calling startProgress on this dialog.
		pg = new ProgressDialog(this);
		
		onInitUI();
	}
	
	@Override
	public void onDestroy() {
		// SystemClock.sleep ignores interrupts, so the thread may still finish its current sleep
		// and one request before the loop condition sees the interrupt. updateUI also checks the
		// interrupt before posting work to the UI thread.
		if (checkPaidStatus != null) {
			if (!checkPaidStatus.isInterrupted()) {
				checkPaidStatus.interrupt();
			}
		}
		if (webPaymentDialog!=null) {
			webPaymentDialog.dismiss();
		}
		super.onDestroy();
	}
	
	private void onInitUI() {
		mTxtTitle = (TextView) this.findViewById(R.id.textview_title);
		mTxtDescription = (TextView) this.findViewById(R.id.textview_description);
		mTxtBottomDescription = (TextView) this.findViewById(R.id.textview_bottom_description);
		mBtnStart = (ImageButton) this.findViewById(R.id.btn_start);
		
		// All sizes are integer fractions of Utils.DEVICE_HEIGHT in pixels; for example, a height
		// of 1920 gives a top margin of 64 and title text of 87 px.
		LayoutParams params = (LayoutParams) mTxtTitle.getLayoutParams();
		params.topMargin = Utils.DEVICE_HEIGHT/30;
		mTxtTitle.setLayoutParams(params);
		mTxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/22);
		
		params = (LayoutParams) mTxtDescription.getLayoutParams();
		params.topMargin = Utils.DEVICE_HEIGHT/30;
		mTxtDescription.setLayoutParams(params);
		mTxtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/35);
		
		
		params = (LayoutParams) mBtnStart.getLayoutParams();
		params.height = Utils.DEVICE_HEIGHT/13;
		// Keeps width to height at 509 to 111. With a height of 1920, the button is 147 high, and
		// 147*509/111 gives a width of 674.
		params.width = Utils.DEVICE_HEIGHT/13*509/111;
		params.topMargin = Utils.DEVICE_HEIGHT/13;
		mBtnStart.setLayoutParams(params);
		
		
		params = (LayoutParams) mTxtBottomDescription.getLayoutParams();
		params.topMargin = Utils.DEVICE_HEIGHT/20;
		mTxtBottomDescription.setLayoutParams(params);
		mTxtBottomDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/38);
		
		mTxtTitle.setText("Sign up to start your free "+Utils.TRIAL_PERIOD+" days trial");
		mTxtBottomDescription.setText("After "+Utils.TRIAL_PERIOD+"days your card will be charged "+Utils.VPN_PRICE+" each month. You can cancel at any time");
		
		
		mBtnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new dialog is built on each click, and the field keeps only the latest one,
				// which onDestroy and a successful login dismiss.
				webPaymentDialog = new WebPaymentDialog(SignupPayPalActivity.this);
				webPaymentDialog.show();
			}
		});
		
		// Polling begins before the user has opened the payment dialog.
		checkPaid();
	}
	
	/**
	 * Cleared on the UI thread when a login starts, which makes the polling loop exit at its next
	 * check.
	 */
	public boolean isContinueCheck = true;
	// Polls the server every few seconds until the PayPal signup yields VPN credentials
	public void checkPaid() {
			// The null check means a second call while a thread exists does nothing.
			if (checkPaidStatus == null) {
				checkPaidStatus = new Thread(new Runnable() {
					public void run() {
						while (isContinueCheck && !checkPaidStatus.isInterrupted()) {
							// The sleep comes before each request, so the first poll is sent three
							// seconds after the thread starts.
							SystemClock.sleep(3000);
							String result=sendToServer();
							// After a network failure sendToServer returns an empty string, the
							// JSON parse then throws, and that poll shows the server-error toast.
							updateUI(result);
						}
						
					}
				
					private void updateUI(final String result) {
						if (!checkPaidStatus.isInterrupted()) {	
							
							SignupPayPalActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										JSONObject jsonResult = new JSONObject(result);
										// getString throws JSONException if a key is absent, which
										// lands in the toast branch below.
										String username = jsonResult.getString("Username");
										String password = jsonResult.getString("Password");
										
										// If either field is empty, nothing happens and the loop
										// keeps polling.
										if (!username.isEmpty() && !password.isEmpty()) {
											// A callback arriving after an earlier one already
											// started a login finds the flag false and sets it
											// back to true instead of starting a second login.
											if (isContinueCheck) {
												LoginService ls = new LoginService(username, password);
												ls.execute();
												isContinueCheck = false;
											} else {
												isContinueCheck = true;
											}
										} 
										
									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(getApplicationContext(), "Server Error. Please try again.", Toast.LENGTH_SHORT).show();
									}
									
								}
							});
						}
					}
					
					// Returns the response body, or an empty string when the request throws
					// IOException.
					public String sendToServer() {
						String strRes="";
						HttpClient httpClient = new DefaultHttpClient();
						HttpPost httpPost = new HttpPost(url_getUserData_paypal);
						BasicNameValuePair valuePair1 = new BasicNameValuePair("MacAddress",Utils.MAC_ADDRESS);
						BasicNameValuePair valuePair2 = new BasicNameValuePair("DeviceID",Utils.DEVICE_ID);
						
						try {
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(valuePair1);
							nameValuePairs.add(valuePair2);
							httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							HttpResponse response = httpClient.execute(httpPost);
							strRes = EntityUtils.toString(response.getEntity());
						} catch (IOException e) {
							
						}
						
					return strRes;
					}}
				);
				checkPaidStatus.start();
			}
		
	}
	
	/**
	 * Runs the credential check off the UI thread. The progress dialog is shown before the request
	 * and dismissed once the result arrives.
	 */
	public class LoginService extends AsyncTask<String, Void, String> {
		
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
		protected String doInBackground(String... params) {
			String strRes="";
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url_checkVPN);
			BasicNameValuePair usernameValuePair = new BasicNameValuePair("Username",Username);
			BasicNameValuePair passwordValuePair = new BasicNameValuePair("Password",Password);
			BasicNameValuePair clientValuePair = new BasicNameValuePair("Client",Utils.CLIENT);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(usernameValuePair);
				nameValuePairs.add(passwordValuePair);
				nameValuePairs.add(clientValuePair);
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost);
				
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
			
			try {
				JSONObject jsonResult = new JSONObject(result);
				// Only the exact status "success" counts as a login. Any other status shows the
				// incorrect-credentials toast, while a missing key or unparsable body, such as the
				// empty string after an IOException, shows the error alert.
				String paid = jsonResult.getString("status");
				if(paid.equals("success")){
					if (webPaymentDialog != null) {
						webPaymentDialog.dismiss();
					}
					// Credentials are saved under the keys "Username" and "Password" before the
					// main screen opens. finish then removes this screen, so Back does not return
					// to it.
					SharePrefUtil.saveString(SignupPayPalActivity.this, "Username", this.Username);
					SharePrefUtil.saveString(SignupPayPalActivity.this, "Password", this.Password);
					startActivity(new Intent(SignupPayPalActivity.this, MainActivity.class));
					finish();
					
				}else{
					Toast.makeText(SignupPayPalActivity.this, "Username and Password are incorrect.", Toast.LENGTH_SHORT).show();
				}
				
			} catch (Exception e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SignupPayPalActivity.this);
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
	 * Non-cancelable, so the user cannot dismiss it while the login request runs.
	 */
	private void startProgress(String str_message) {
		pg.setMessage(str_message);
		pg.setCancelable(false);
		pg.show();
	}
	
	private void finishProgress() {
		pg.dismiss();
	}
	
	/**
	 * Holds a WebView that fills 90% of the device width and height and loads the payment page
	 * with the device details.
	 */
	public class WebPaymentDialog extends Dialog {
		public Activity activity;
		public Dialog dialog;
		
		public WebView mWebView;
		
		public WebPaymentDialog(Activity activity) {
			super(activity);
			this.activity = activity;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.fragment_web_payment);
			
			mWebView = (WebView) this.findViewById(R.id.web_view);
			
			// A 1080 by 1920 device gets a 972 by 1728 window.
			getWindow().setLayout(Utils.DEVICE_WIDTH-Utils.DEVICE_WIDTH/10, Utils.DEVICE_HEIGHT-Utils.DEVICE_HEIGHT/10);
			WebSettings wsettings = mWebView.getSettings();
			wsettings.setJavaScriptEnabled(true);
			// A plain WebViewClient keeps link navigation inside this WebView instead of passing
			// it to an external browser.
			mWebView.setWebViewClient(new WebViewClient());
			// Only the email address is URI-encoded; the MAC address, device ID, client and trial
			// values are appended as they are.
			String loadurl = Utils.DEVICEID_FOLDER_URL + "paypal/index.html?EmailAddress=" + Uri.encode(Utils.EMAIL_ADDRESS)+"&MacAddress="+Utils.MAC_ADDRESS+"&DeviceID="+Utils.DEVICE_ID+"&Client="+Utils.CLIENT+"&Trial="+Utils.Trial_state;
			mWebView.loadUrl(loadurl);
			
		}
	}
}
