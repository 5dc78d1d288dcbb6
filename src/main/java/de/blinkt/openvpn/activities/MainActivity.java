/*
 * Drives the app's one VPN screen: it builds a server list from bundled configs, lets the user
 * pick a country and connect or disconnect, and offers subscription cancellation and self-update.
 * onCreate seeds a placeholder entry, then starts one background import per country; each import
 * parses a raw config resource and appends a profile to mProfileList and a label to mCountryList.
 * Once both lists reach eight entries, the spinner gets its adapter and selection listener. A
 * selection swaps the persisted current profile, and the connect button either hands that profile
 * to LaunchVPN or stops the bound OpenVPNService. VpnStatus callbacks update the status text and
 * progress bar, while CheckVersion and DownloadUpdate fetch a version number, download a new
 * package, check its signer and open the installer.
 */
package de.blinkt.openvpn.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.fragments.AppsDialogFragment;
import de.blinkt.openvpn.fragments.Utils.FileType;
import de.blinkt.openvpn.utils.SharePrefUtil;
import de.blinkt.openvpn.utils.Utils;
import de.blinkt.openvpn.views.FileSelectLayout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Activity that owns the server list, the connect/disconnect flow and the update check. It
 * registers itself with VpnStatus for state and byte-count callbacks in onCreate and removes
 * itself in onDestroy.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        VpnStatus.StateListener,
        VpnStatus.ByteCountListener{
    /**
     * Country keys are used both as the profile name set in doImport and as the spinner label. The
     * UK key is the one exception: its label is "United Kingdom" while the profile keeps
     * "UnitedKingdom", so the adapter and the selection listener match it differently.
     */
    private static final String UK = "UnitedKingdom";
    private static final String India = "India";
    private static final String Holland = "Holland";
    private static final String Singapore = "Singapore";
    private static final String Germany = "Germany";
    private static final String Canada = "Canada";
    private static final String USA = "America";

    /**
     * The body fetched from here is read by GetUrlUpdate and trimmed, and it is used as the
     * address of the package to download.
     */
    public static String VERSION_LOCATION = "http://updates.example/VPN/VersionLocation.txt";

    /**
     * The body fetched from here is parsed by CheckVersion as one integer and compared with the
     * installed versionCode.
     */
    public static String VERSION_CODE = "http://updates.example/VPN/VersionCode.txt";

    /**
     * Private preferences file in which saveProfile stores the current profile's UUID under the
     * key "UUID"; onCreate reads it back when a VPN is already running.
     */
    public static String PREF = "user";

    private ServerListAdapter adapter;
    public ProgressDialog pg;

    Spinner mSpinnerServer;
    ImageView mImgServer;
    ImageView mImgLogo;
    LinearLayout mLayoutServer;
    LinearLayout mLayoutLogo;
    TextView mTxtStatus;
    ImageButton mBtnConnect;
    ImageButton mBtnCancel;
    ImageButton mBtnApps;
    ImageView mImgArray;
    ImageButton mBtnExit;
    TextView mTxtLogin;
    TextView mTxtApps;
    TextView mTxtExit;
    RelativeLayout mLayoutMain;
    RelativeLayout mLayoutBottom;
    private String mLastStatusMessage;
    ProgressBar mProgressBarStatus;

    /**
     * Binder to the VPN service; it is non-null only between onServiceConnected and
     * onServiceDisconnected, and it is bound in onResume and unbound in onPause.
     */
    private IOpenVPNServiceInternal mService;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Kept index-aligned with mCountryList: position 0 is the placeholder and positions 1 to 7 are
     * imported profiles, so a spinner position indexes this list directly.
     */
    private ArrayList<VpnProfile> mProfileList = new ArrayList<>();
    private List<String> mCountryList = new ArrayList<>();
    /**
     * Currently selected profile, static so that other screens can read it; isValid gates
     * connecting on it being non-null and not the placeholder.
     */
    public static VpnProfile mVpnProfile;

    private static final int REQ_PERMISSION = 1001;

    private EditText mProfilename;

    private String mAliasName = null;

    private Uri mSourceUri;
    /**
     * Path segments of the config URI being imported, set in each import task just before doImport
     * so that findFileRaw can search directories relative to that source.
     */
    private transient List<String> mPathsegments;

    private LinearLayout mLogLayout;

    /**
     * Refers only to the most recently started import; earlier tasks keep running but are no
     * longer reachable from here.
     */
    private AsyncTask<Void, Void, Integer> mImportTask;


    private Map<FileType, FileSelectLayout> fileSelectMap = new HashMap<>();


    private Vector<String> mLogEntries = new Vector<>();

    private String mProfileUUID = "";

    private Uri client_ovpn;
    private String client_ovpn_path;
    /**
     * Receives the inlined auth-user-pass file of the last imported config, or the bare name if
     * the file could not be found.
     */
    private String mEmbeddedPwFile;

    /**
     * Fixed download target on external storage; DownloadUpdate deletes any existing file there
     * first and hands it to the installer on success.
     */
    private String updatePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Screens measuring 6.5 inches or more diagonally are locked to landscape and others to
        // portrait; initUI applies the same threshold to narrow the main column.
        if (Utils.getDiagonalInches(this) >= 6.5) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        updatePath =Environment.getExternalStorageDirectory().toString()+"/THEWILDFIREVPN.apk";

        setContentView(R.layout.activity_main);

        // get display size
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // These must be set before initUI and before any adapter view is built, because every size
        // and text size there is derived from DEVICE_HEIGHT.
        Utils.DEVICE_WIDTH = metrics.widthPixels;
        Utils.DEVICE_HEIGHT = metrics.heightPixels;

        initUI();

        pg = new ProgressDialog(this);

        // Copies the device identifiers into preferences; the same static values are posted by
        // CancelVPNSubscription.
        SharePrefUtil.saveString(this,"Mac_Address", Utils.MAC_ADDRESS);
        SharePrefUtil.saveString(this,"DeviceID", Utils.DEVICE_ID);
        SharePrefUtil.saveString(this,"Client", Utils.CLIENT);

        client_ovpn_path = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/raw/";
        // When a tunnel is already up, the profile in use is recovered through the UUID saved by
        // saveProfile, and the UI is switched to its connected look before the list is rebuilt.
        if (VpnStatus.isVPNActive()) {
            SharedPreferences connectPrefs = getSharedPreferences(MainActivity.PREF, MODE_PRIVATE);
            mProfileUUID = connectPrefs.getString("UUID", "");
            mVpnProfile = ProfileManager.get(this, mProfileUUID);
            onChangeUIStatus(true);
            // The list is built only when empty. The last connected profile is removed from
            // ProfileManager first so that re-importing does not leave a second copy of it.
            if (mProfileList.size() == 0) { // duplication of profile is not allowed.
                VpnProfile profile = ProfileManager.getLastConnectedProfile(this);
                if (profile != null) {
                    removeProfile(profile);
                }

                // The placeholder takes index 0 in both lists; isValid rejects it by name, and the
                // adapter shows it without a flag.
                mCountryList.add("Choose server");
                mProfileList.add(new VpnProfile("Choose server"));


                // Seven imports are started; together with the placeholder they make the eight
                // entries that onPostExecute waits for before filling the spinner.
                startImportTask(Uri.parse(client_ovpn_path + "usa_clients"), USA);
                startImportTask(Uri.parse(client_ovpn_path + "canada_clients"), Canada);
                startImportTask(Uri.parse(client_ovpn_path + "germany_clients"), Germany);
                startImportTask(Uri.parse(client_ovpn_path + "uk_clients"), UK);
                startImportTask(Uri.parse(client_ovpn_path + "singapore_clients"), Singapore);
                startImportTask(Uri.parse(client_ovpn_path + "holland_clients"), Holland);
                startImportTask(Uri.parse(client_ovpn_path + "india_clients"), India);
            }
        } else {
            if (mProfileList.size() == 0) { // duplication of profile is not allowed.
                VpnProfile profile = ProfileManager.getLastConnectedProfile(this);
                if (profile != null) {
                    removeProfile(profile);
                }
                mCountryList.add("Choose server");
                mProfileList.add(new VpnProfile("Choose server"));
                startImportTask(Uri.parse(client_ovpn_path + "usa_clients"), USA);
                startImportTask(Uri.parse(client_ovpn_path + "canada_clients"), Canada);
                startImportTask(Uri.parse(client_ovpn_path + "germany_clients"), Germany);
                startImportTask(Uri.parse(client_ovpn_path + "uk_clients"), UK);
                startImportTask(Uri.parse(client_ovpn_path + "singapore_clients"), Singapore);
                startImportTask(Uri.parse(client_ovpn_path + "holland_clients"), Holland);
                startImportTask(Uri.parse(client_ovpn_path + "india_clients"), India);
            }
            // With no tunnel running, the connect button, logo and enabled spinner are reset to
            // the disconnected state.
            onChangeUIStatus(false);
        }

        mBtnConnect.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnApps.setOnClickListener(this);
        mBtnExit.setOnClickListener(this);

        // Registration is undone in onDestroy; without that, VpnStatus would keep calling back
        // into a destroyed activity.
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);

        // In non-store builds the version check runs at creation; onResume also reaches it through
        // checkPermission.
        if (!Utils.IS_APP_STORE) {
            new CheckVersion(MainActivity.this).execute(VERSION_CODE);
        }
    }

    /**
     * Starts the version check straight away when all permissions are held; otherwise it requests
     * them and leaves the check to onRequestPermissionsResult.
     */
    private void checkPermission() {
        if(!hasPermission(this,getPermissions()))
            ActivityCompat.requestPermissions(this,getPermissions(),REQ_PERMISSION);
        else
            new CheckVersion(this).execute(VERSION_CODE);
    }

    /**Check for the given permission*/
    private boolean hasPermission(Context context, String... permissions) {
        // Runtime checks exist only from Android M on, so on older versions, or with a null
        // context or array, every permission counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**All permissions you need from the user add here!*/
    private String[] getPermissions() {
        // Every permission in this list must be granted for hasPermission to return true and for
        // the update check to proceed.
        String[] permissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE

        };
        return permissions;
    }


    /**Checking if all permissions are granted*/
    private boolean allPermissionGranted(int[] grantResults) {
        // Returns false at the first result that is not PERMISSION_GRANTED; an empty array yields
        // true, which is why the caller also checks the length.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**Handles the result of the permission request*/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes go to the superclass. A denial of any one permission
        // leads to a dialog whose OK button ends the process with System.exit(1).
        if (requestCode == REQ_PERMISSION) {
            if (grantResults.length > 0 && allPermissionGranted(grantResults)) {
                new CheckVersion(this).execute(VERSION_CODE);
            } else {//permissions not granted
                new AlertDialog.Builder(this)
                        .setTitle("Permissions")
                        .setMessage("Some additional permissions are required to invoice correctly.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                System.exit(1);
                            }
                        })
                        .show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Resolves the views and sizes them in pixels as fractions of DEVICE_HEIGHT, so the layout
     * scales with screen height. With a height of 1920, for example, the server row is 96 px high
     * with a 64 px top margin, the logo block is 512 px high with a 128 px margin, and the status
     * text is 54 px.
     */
    private void initUI() {
        mLayoutServer = (LinearLayout) findViewById(R.id.linealayout_server);
        mImgServer = (ImageView) findViewById(R.id.imageview_server);
        mImgLogo = (ImageView) findViewById(R.id.imageview_logo);
        mLayoutLogo = (LinearLayout) findViewById(R.id.linealayout_logo);
        mSpinnerServer = (Spinner) findViewById(R.id.spinner_server);
        mTxtStatus = (TextView) findViewById(R.id.textview_status);
        mProgressBarStatus = (ProgressBar) findViewById(R.id.progressbar_status);
        // Seven steps match the largest progress value set in updateState, where "CONNECTED" maps
        // to 7 and fills the bar.
        mProgressBarStatus.setMax(7);
        mBtnConnect = (ImageButton) findViewById(R.id.btn_connect);
        mBtnCancel = (ImageButton) findViewById(R.id.btn_sub_cancel);
        mBtnApps = (ImageButton) findViewById(R.id.btn_apps);
        mBtnExit = (ImageButton) findViewById(R.id.btn_exit);
        mBtnConnect.setScaleType(ImageView.ScaleType.FIT_XY);
        mBtnCancel.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mBtnApps.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mBtnExit.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mTxtLogin = (TextView) findViewById(R.id.textview_login);
        mTxtApps = (TextView) findViewById(R.id.textview_apps);
        mTxtExit = (TextView) findViewById(R.id.textview_exit);

        mLayoutBottom = (RelativeLayout) findViewById(R.id.relativelayout_bottom);
        mLayoutMain = (RelativeLayout) findViewById(R.id.relativelayout_main);

        mImgArray = (ImageView) findViewById(R.id.imageview_array);

        // On large screens in landscape, the main and bottom panels are limited to half the screen
        // height in width, so they stay a narrow column.
        if (Utils.getDiagonalInches(this) >= 6.5) {
            mLayoutMain.getLayoutParams().width = Utils.DEVICE_HEIGHT/2;
            mLayoutMain.requestLayout();

            mLayoutBottom.getLayoutParams().width = Utils.DEVICE_HEIGHT/2;
            mLayoutBottom.requestLayout();
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayoutServer.getLayoutParams();
        lp.height = Utils.DEVICE_HEIGHT / 20;
        lp.topMargin = Utils.DEVICE_HEIGHT / 30;
        mLayoutServer.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) mImgArray.getLayoutParams();
        lp3.height = Utils.DEVICE_HEIGHT/20;
        lp3.width = Utils.DEVICE_HEIGHT/20;
        mImgArray.setLayoutParams(lp3);

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mLayoutLogo.getLayoutParams();
        lp1.height = Utils.DEVICE_HEIGHT * 4 / 15;
        lp1.topMargin = Utils.DEVICE_HEIGHT / 15;
        mLayoutLogo.setLayoutParams(lp1);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mTxtStatus.getLayoutParams();
        lp2.topMargin = Utils.DEVICE_HEIGHT / 15;
        mTxtStatus.setLayoutParams(lp2);
        mTxtStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 35);

        RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) mProgressBarStatus.getLayoutParams();
        lp4.topMargin = Utils.DEVICE_HEIGHT / 40;
        mProgressBarStatus.setLayoutParams(lp4);

        // The connect button keeps a 2.7:1 width-to-height ratio. With a height of 1920 it is 174
        // px high and (int)(1920*2.7/11) = 471 px wide.
        RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) mBtnConnect.getLayoutParams();
        lp6.height = Utils.DEVICE_HEIGHT * 1 / 11;
        lp6.width = (int)(Utils.DEVICE_HEIGHT * 2.7/11);
        lp6.topMargin = Utils.DEVICE_HEIGHT / 40;
        mBtnConnect.setLayoutParams(lp6);

        mBtnCancel.getLayoutParams().height = Utils.DEVICE_HEIGHT / 15;

        mBtnApps.getLayoutParams().height = Utils.DEVICE_HEIGHT / 15;

        mBtnExit.getLayoutParams().height = Utils.DEVICE_HEIGHT / 15;

        mBtnCancel.requestLayout();
        mBtnApps.requestLayout();
        mBtnExit.requestLayout();

        mTxtLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 45);
        mTxtApps.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 45);
        mTxtExit.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 45);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!Utils.IS_APP_STORE) {
            checkPermission();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(mConnection);
    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        super.onDestroy();
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void updateState(final String state, final String logmessage, final int localizedResId, final ConnectionStatus level) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String currentstatus = "Disconnected";
                int progress_value = 0;
                mLastStatusMessage = VpnStatus.getLastCleanLogMessage(MainActivity.this);
                // Maps each OpenVPN state to a label and a 0–7 progress step, e.g. "AUTH" gives
                // "Authenticating..." at 3. Any state not listed falls through to the defaults
                // "Disconnected" and 0.
                switch (state) {
                    case "CONNECTING":
                        currentstatus = "Connecting...";
                        progress_value = 1;
                        break;
                    case "WAIT":
                        currentstatus = "Waiting for server reply";
                        progress_value = 2;
                        break;
                    case "AUTH":
                        currentstatus = "Authenticating...";
                        progress_value = 3;
                        break;
                    case "GET_CONFIG":
                        currentstatus = "Getting configuration...";
                        progress_value = 4;
                        break;
                    case "ASSIGN_IP":
                        currentstatus = "Assigning ip address...";
                        progress_value = 5;
                        break;
                    case "ADD_ROUTES":
                        currentstatus = "Adding routes...";
                        progress_value = 6;
                        break;
                    case "CONNECTED":
                        currentstatus = "Connected";
                        progress_value = 7;
                        break;
                    case "RECONNECTING":
                        currentstatus = "Reconnecting...";
                        progress_value = 1;
                        break;
                    case "EXITING":
                        currentstatus = "Exiting...";
                        progress_value = 5;
                        break;
                    case "RESOLVE":
                        currentstatus = "Resolving...";
                        progress_value = 3;
                        break;
                    case "TCP_CONNECT":
                        currentstatus = "Connecting...";
                        progress_value = 1;
                        break;
                    case "DISCONNECTED":
                        currentstatus = "Disconnected";
                        progress_value = 0;
                        break;
                    case "CONNECTRETRY":
                        currentstatus = "Waiting...";
                        progress_value = 0;
                        break;
                    // These two states are the only ones that also restore the connect button and
                    // re-enable the spinner; "DISCONNECTED" itself changes only the text and the
                    // bar.
                    case "NOPROCESS":
                        currentstatus = "Disconnected";
                        progress_value = 0;
                        onChangeUIStatus(false);
                        break;
                    case "USER_VPN_PERMISSION_CANCELLED":
                        currentstatus = "Disconnected";
                        progress_value = 0;
                        onChangeUIStatus(false);
                        break;
                }

                // The status label set here overrides the "Disconnected" text that
                // onChangeUIStatus(false) posts earlier in the same run.
                mTxtStatus.setText(currentstatus);
                mProgressBarStatus.setProgress(progress_value);


            }
        });
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        Resources res = getResources();
        String netstat = String.format(getString(R.string.statusline_bytecount),
                OpenVPNService.humanReadableByteCount(in, false, res),
                OpenVPNService.humanReadableByteCount(diffIn / 2, true, res),
                OpenVPNService.humanReadableByteCount(out, false, res),
                OpenVPNService.humanReadableByteCount(diffOut / 2, true, res));

    }

    @Override
    public void onClick(View v) {
        if (v == mBtnConnect) {
            if (isValid(mVpnProfile)) {
                // Credentials are reloaded from preferences on every press, so the profile always
                // carries the latest saved username and password before it is started or stopped.
                mVpnProfile.mUsername = SharePrefUtil.getString(this, "Username", "");
                mVpnProfile.mPassword = SharePrefUtil.getString(this, "Password", "");
                startOrStopVPN(mVpnProfile);
            }
        } else if (v == mBtnCancel) {
            if (VpnStatus.isVPNActive()) {
                disconnectVPN();
            }

            // Cancelling first drops any active tunnel; the server call then runs whatever the
            // connection state was.
            new CancelVPNSubscription().execute();


        } else if (v == mBtnExit) {
            finish();
        } else if (v == mBtnApps) {
            // Create the fragment and show it as a dialog.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            AppsDialogFragment newFragment = new AppsDialogFragment();
            newFragment.show(ft, "dialog");

        }

    }

    /**
     * Shows a toast and returns false for a missing selection or the "Choose server" placeholder;
     * any other profile is accepted.
     */
    private boolean isValid(VpnProfile profile) {
        if (profile == null) {
            Toast.makeText(this, "Please choose a server.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (profile.mName.equals("Choose server")) {
            Toast.makeText(this, "Please choose a server.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * true shows the disconnect button and connected logo and locks the spinner, so the server
     * cannot change mid-session; false reverses this and resets the status text.
     */
    public void onChangeUIStatus(boolean status){
        if(status){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBtnConnect.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.button_disconnect));
                    mImgLogo.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_home_connected));
                    mSpinnerServer.setEnabled(false);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBtnConnect.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.button_connect));
                    mImgLogo.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_home_disconnected));
                    mTxtStatus.setText("Disconnected");
                    mSpinnerServer.setEnabled(true);
                }
            });
        }
    }

    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }


    /**
     * The profile is saved before launch because LaunchVPN receives only its UUID as an extra and
     * must be able to look it up.
     */
    private void startVPN(VpnProfile profile) {
        getPM().saveProfile(this, profile);
        Intent intent = new Intent(this, LaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * The profile is marked disconnected even when the service is not bound; stopVPN(false) is
     * sent only while mService is set, and a remote failure is logged rather than thrown.
     */
    private void disconnectVPN() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
    }

    /**
     * Acts as a toggle on VPN state: an active tunnel is stopped, otherwise the profile is started
     * and the UI moves to the connected look at once, before any state callback arrives.
     */
    private void startOrStopVPN(VpnProfile profile) {
        if (VpnStatus.isVPNActive()) {
            disconnectVPN();
        } else {
            startVPN(profile);
            onChangeUIStatus(true);
        }
    }

    /**
     * Imports one country's config in the background and, when done, installs the spinner adapter
     * if this import completed the list. Tasks started with execute() run one at a time on
     * AsyncTask's serial executor, so the imports append to both lists in the order they were
     * started.
     */
    private void startImportTask(final Uri data, final String country) {
        mImportTask = new AsyncTask<Void, Void, Integer>() {
            private ProgressBar mProgress;

            @Override
            protected void onPreExecute() {
                mProgress = new ProgressBar(MainActivity.this);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // mPathsegments is shared state and is set right before doImport, so the
                    // lookup in findFileRaw sees this task's URI.
                    mPathsegments = data.getPathSegments();
                    InputStream is = getContentResolver().openInputStream(data);
                    doImport(is, country);
                } catch (FileNotFoundException | SecurityException e) {
                    // From Android M on, a missing resource or a refused read returns -2; on older
                    // versions it still returns 0. In both cases nothing is appended, so the size
                    // check below fails.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        return -2;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer errorCode) {
                // Eight means the placeholder plus all seven countries. Only the task that brings
                // both lists to that size sets the adapter, and a single failed import leaves the
                // spinner without one.
                if (errorCode == 0 && mProfileList.size() == 8 && mCountryList.size() == 8) {
                    adapter = new ServerListAdapter(MainActivity.this, mCountryList);
                    mSpinnerServer.setAdapter(adapter);
                    mSpinnerServer.setOnItemSelectedListener(new ServerOnItemSelectedListener());
                    if(VpnStatus.isVPNActive()){
                        for (int j = 0; j < mProfileList.size(); j++) {
                            if (mVpnProfile.mName.equals(mProfileList.get(j).mName)) {
                                final int i = j;
                                // While a tunnel runs the spinner is disabled, so it is enabled
                                // just long enough to select the matching entry and then disabled
                                // again; posting delays this until the adapter has been applied.
                                mSpinnerServer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSpinnerServer.setEnabled(true);
                                        mSpinnerServer.setSelection(i);
                                        mSpinnerServer.setEnabled(false);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }.execute();
    }


    /**
     * Parses the config stream into a profile named after the country key, inlines the files it
     * refers to, and appends it to both lists. Only the USA import also becomes the default
     * selection.
     */
    private void doImport(InputStream is, String country) {

        ConfigParser cp = new ConfigParser();
        try {
            InputStreamReader isr = new InputStreamReader(is);
            cp.parseConfig(isr);
            VpnProfile profile = cp.convertProfile();
            profile.mName = country;

            // With a PKCS12 file, the alias is the file's name without ".p12" if findFileRaw
            // locates it, and "Imported PKCS12" otherwise.
            if (profile.mPKCS12Filename != null) {
                File pkcs12file = findFileRaw(profile.mPKCS12Filename);

                if (pkcs12file != null)
                    mAliasName = pkcs12file.getName().replace(".p12", "");
                else
                    mAliasName = "Imported PKCS12";
            }

            // Each referenced file is replaced by its inlined content through embedFile. Only the
            // CRL uses the null-on-not-found mode; the others keep their bare name when no file is
            // found.
            profile.mCaFilename = embedFile(profile.mCaFilename, FileType.CA_CERTIFICATE, false);
            profile.mClientCertFilename = embedFile(profile.mClientCertFilename, FileType.CLIENT_CERTIFICATE, false);
            profile.mClientKeyFilename = embedFile(profile.mClientKeyFilename, FileType.KEYFILE, false);
            profile.mTLSAuthFilename = embedFile(profile.mTLSAuthFilename, FileType.TLS_AUTH_FILE, false);
            profile.mPKCS12Filename = embedFile(profile.mPKCS12Filename, FileType.PKCS12, false);
            profile.mCrlFilename = embedFile(profile.mCrlFilename, FileType.CRL_FILE, true);

            if (cp != null) {
                mEmbeddedPwFile = embedFile(cp.getAuthUserPassFile(), FileType.USERPW_FILE, false);
            }

            // The USA profile becomes the current selection and is persisted, but only when no
            // tunnel is running, so the profile in use stays selected.
            if (country.equals(USA)) {
                if (!VpnStatus.isVPNActive()) {
                    mVpnProfile = profile;
                    removeProfile(mVpnProfile);
                    saveProfile();
                }
                mCountryList.add(USA);
            } else if (country.equals(Canada)) {
                mCountryList.add(Canada);
            } else if (country.equals(Germany)) {
                mCountryList.add(Germany);
            } else if (country.equals(UK)) {
                // The UK label gets a space; the adapter matches "United Kingdom", while the
                // profile keeps the key "UnitedKingdom" that the selection listener matches.
                mCountryList.add("United Kingdom");
            } else if (country.equals(Singapore)) {
                mCountryList.add(Singapore);
            } else if (country.equals(Holland)) {
                mCountryList.add(Holland);
            } else if (country.equals(India)) {
                mCountryList.add(India);
            }

            // Appended after its label, keeping index i of mProfileList paired with index i of
            // mCountryList.
            mProfileList.add(profile);

            return;
        } catch (IOException e) {

        } catch (ConfigParser.ConfigParseError e) {

        }

        Math.log(R.string.error_reading_config_file);
        // Reached only when reading or parsing threw. The current selection is cleared, so isValid
        // blocks connecting until another server is chosen.
        mVpnProfile = null;
    }

    protected void removeProfile(VpnProfile profile) {
        ProfileManager.getInstance(this).removeProfile(this, profile);
    }

    /**
     * Registers and writes the current profile, rewrites the stored profile list, and records its
     * UUID in the preferences file so that onCreate can restore the selection while a tunnel is
     * active.
     */
    private void saveProfile() {
        ProfileManager pm = ProfileManager.getInstance(this);
        pm.addProfile(mVpnProfile);
        pm.saveProfile(this, mVpnProfile);
        pm.saveProfileList(this);
        SharedPreferences connectPrefs = getSharedPreferences(MainActivity.PREF, MODE_PRIVATE);
        connectPrefs.edit().putString("UUID", mVpnProfile.getUUID().toString()).apply();
    }


    private String embedFile(String filename, FileType type, boolean onlyFindFileAndNullonNotFound) {
        if (filename == null)
            return null;

        String[] temp = filename.split("\\.");
        String baseName = temp[0];
        // Already embedded, nothing to do
        if (VpnProfile.isEmbedded(baseName))
            return baseName;

        Uri possibleFile = findFile(baseName);

        if (possibleFile == null) {
            return onlyFindFileAndNullonNotFound ? null : baseName;
        } else {
            // Import the embedded file
            return readFileContent(possibleFile, temp[1], false);
        }

    }

    /**
     * Returns null when the file cannot be opened, because readBytesFromFile lets the open failure
     * propagate. Otherwise the bytes are decoded as text or Base64-encoded, depending on the flag.
     */
    String readFileContent(Uri possibleFile, String fileExt, boolean base64encode) {
        byte[] filedata;
        try {
            filedata = readBytesFromFile(possibleFile);
        } catch (IOException e) {
            return null;
        }

        String data;
        if (base64encode) {
            data = Base64.encodeToString(filedata, Base64.DEFAULT);

        } else {
            data = new String(filedata);

        }

        // The display name is the part of the URI after "/raw/" plus the given extension, wrapped
        // in the [[NAME]]…[[INLINE]] markers that VpnProfile uses for embedded content.
        return "[[NAME]]" + possibleFile.toString().split("/raw/")[1] + "." + fileExt
                + "[[INLINE]]" + data;
    }

    /**
     * Copies the stream in 1024-byte chunks. An open failure throws to the caller, while a read
     * failure part-way returns the bytes collected up to that point.
     */
    private byte[] readBytesFromFile(Uri file) throws IOException {
        InputStream input = getContentResolver().openInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {

            for (int readNum; (readNum = input.read(buf)) != -1; ) {
                out.write(buf, 0, readNum);
            }
            out.close();
            input.close();
        } catch (IOException e) {
        }

        return out.toByteArray();
    }

    /**
     * Searches for a referenced file by combining candidate directories with ever longer tail
     * parts of the name, and returns the first readable match or null. The empty string and null
     * both give null.
     */
    private File findFileRaw(String filename) {
        if (filename == null || filename.equals(""))
            return null;

        // Try diffent path relative to sdcard
        File sdcard = Environment.getExternalStorageDirectory();
        File root = new File("/");
        HashSet<File> dirlist = new HashSet<>();

        // Builds every prefix of the source path, from longest to shortest, as a candidate
        // directory. The segments ["raw","usa_clients"], for example, give "/raw/usa_clients" and
        // then "/raw"; the external storage root and "/" are added after the loop.
        for (int i = mPathsegments.size() - 1; i >= 0; i--) {
            String path = "";
            for (int j = 0; j <= i; j++)
                path = path + "/" + mPathsegments.get(j);

            // For a segment of the form "volume:dir/file", the part after the colon is URL-decoded
            // and cut back to its directory, then taken as a path under external storage.
            if (path.indexOf(':') != -1 && path.lastIndexOf('/') > path.indexOf(':')) {
                String possibleDir = path.substring(path.indexOf(':') + 1, path.length());
                try {
                    possibleDir = URLDecoder.decode(possibleDir, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                possibleDir = possibleDir.substring(0, possibleDir.lastIndexOf('/'));
                dirlist.add(new File(sdcard, possibleDir));
            }

            dirlist.add(new File(path));

        }
        dirlist.add(sdcard);
        dirlist.add(root);
        String[] fileparts = filename.split("/");

        // For the name "certs/client.p12", each directory is tried with "client.p12" and then
        // "certs/client.p12". The directories come from a HashSet, so the order they are tried in
        // is not defined.
        for (File rootdir : dirlist) {
            String suffix = "";
            for (int i = fileparts.length - 1; i >= 0; i--) {
                if (i == fileparts.length - 1)
                    suffix = fileparts[i];
                else
                    suffix = fileparts[i] + "/" + suffix;

                File file = new File(rootdir, suffix);
                if (file.canRead()) {
                    return file;
                }
            }

        }


        return null;
    }

    /**
     * Builds a raw-resource URI from the part of the name before the first dot and does not check
     * that it exists; a missing resource shows up later as a failed open in readBytesFromFile.
     */
    private Uri findFile(String filename) {

        String fname = filename.split("\\.")[0];
        String filepath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/raw/" + fname;
        return Uri.parse(filepath);
    }

    /**
     * Uses the label string resource when there is one; a labelRes of 0 means the label is held
     * inline as nonLocalizedLabel.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Posts the device identifiers to the cancel endpoint behind its own progress dialog. Whatever
     * the answer, it then opens the signup screen for the configured payment mode and finishes
     * this activity.
     */
    public class CancelVPNSubscription extends AsyncTask<String, String, String> {
        ProgressDialog pg = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Cancelling subscription...");
            pg.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String strRes = "";
            HttpClient httpclient = new DefaultHttpClient();
            // Form fields MacAddress, DeviceID and Client are sent URL-encoded; String.valueOf
            // turns a null static into the text "null" instead of failing.
            HttpPost httppost = new HttpPost(Utils.DEVICEID_FOLDER_URL + "cancelVPN.php");

            BasicNameValuePair macaddress = new BasicNameValuePair("MacAddress", String.valueOf(Utils.MAC_ADDRESS));
            BasicNameValuePair deviceid = new BasicNameValuePair("DeviceID", String.valueOf(Utils.DEVICE_ID));
            BasicNameValuePair client = new BasicNameValuePair("Client", String.valueOf(Utils.CLIENT));
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(macaddress);
                nameValuePairs.add(deviceid);
                nameValuePairs.add(client);

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            }

            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {
            pg.dismiss();
            // Only the exact body "Cancelled" counts as success, which sets the trial state to
            // "2". A network error leaves the result "" and takes the other branch.
            if (result.equals("Cancelled")) {
                Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
                Utils.Trial_state = "2";
                if (Utils.PAYMENTMODE.equals("STRIPE")) {
                    Intent i = new Intent(MainActivity.this, SignupStripeActivity.class);
                    startActivity(i);
                } else if (Utils.PAYMENTMODE.equals("PAYPAL")) {
                    Intent i = new Intent(MainActivity.this, SignupPayPalActivity.class);
                    startActivity(i);
                }
                finish();
            } else {
                Toast.makeText(MainActivity.this, "You don't have subscription for VPN", Toast.LENGTH_LONG).show();
                if (Utils.PAYMENTMODE.equals("STRIPE")) {
                    Intent i = new Intent(MainActivity.this, SignupStripeActivity.class);
                    startActivity(i);
                } else if (Utils.PAYMENTMODE.equals("PAYPAL")) {
                    Intent i = new Intent(MainActivity.this, SignupPayPalActivity.class);
                    startActivity(i);
                }
                finish();
            }
        }
    }

    /**
     * Fetches the published version number and, if it is higher than the installed versionCode,
     * offers an update that starts DownloadUpdate.
     */
    private class CheckVersion extends AsyncTask<String, String, String> {

        private int websiteVersion = 0;
        boolean success = false;
        private MainActivity mActivity;

        private CheckVersion(MainActivity pActivity) {
            mActivity = pActivity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {
            BufferedReader in;
            try {
                URL url = new URL(arg[0]);
                in = new BufferedReader(new InputStreamReader(url.openStream()));

                StringBuilder sb = new StringBuilder(100);
                String str;

                // All lines are joined without separators, so the body must be a single integer,
                // e.g. "42"; anything unparsable becomes 0.
                while ((str = in.readLine()) != null) {
                    sb.append(str);
                }

                in.close();

                try {
                    websiteVersion = Integer.parseInt(sb.toString());
                } catch (Exception e) {
                    websiteVersion = 0;
                }
                success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // success is true only when the fetch completed. A body of 42 against an installed
            // versionCode of 40 shows the non-cancelable dialog, while 0 from an unparsable body
            // never exceeds it.
            if (success) {
                PackageInfo pInfo;
                int version = 0;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pInfo.versionCode;

                } catch (Exception e) {
                }
                if (websiteVersion > version) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Important Notification");
                    builder.setMessage("There is a new version");
                    builder.setCancelable(false);
                    builder.setNegativeButton("Reminder Later",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {

                                    dialogInterface.dismiss();
                                }
                            });
                    builder.setPositiveButton("Update",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {

                                    dialogInterface.dismiss();
                                    new DownloadUpdate(MainActivity.this).execute(VERSION_LOCATION);

                                }
                            });
                    builder.show();
                }
            }
        }
    }

    /**
     * Resolves the download address, streams the package to updatePath with percentage progress in
     * the shared dialog pg, checks its signer and opens the installer. Any failure leads to a
     * retry dialog.
     */
    private class DownloadUpdate extends AsyncTask<String, String, String> {

        private MainActivity mActivity;
        boolean success = false;

        private DownloadUpdate(MainActivity pActivity) {
            mActivity = pActivity;
        }

        public void setActivity(MainActivity pActivity) {
            mActivity = pActivity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the activity-level dialog, so onProgressUpdate and onPostExecute act on this
            // same instance.
            pg.setMessage("Downloading...");
            pg.setCancelable(false);
            pg.show();
        }

        /**
         * Returns the trimmed response body with its lines joined, or "" on any error; an empty
         * result then makes the URL constructor in doInBackground throw, which ends in the failure
         * branch.
         */
        private String GetUrlUpdate(String URLlocation) {
            String responseUpdateURL = "";
            try {
                URL obj = new URL(URLlocation);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("GET");

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                responseUpdateURL = response.toString().trim();
            } catch (Exception e) {

            }
            return responseUpdateURL;
        }

        @Override
        protected String doInBackground(String... arg) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Any leftover file from an earlier download is removed first, so the signature check
            // never sees stale content.
            File updateFile = new File(updatePath);
            if (updateFile.exists()) {
                updateFile.delete();
            }
            try {
                // The connection is opened once only to read the content length; the bytes
                // themselves come from a second stream opened with openStream.
                URL url = new URL(GetUrlUpdate(arg[0]));
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength =connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(updatePath);

                byte[] data = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                    {
                        // Progress is reported only when the server sends a length. For example,
                        // 512000 of 2048000 bytes gives (int)(512000*100/2048000) = 25.
                        int progress = (int) (total * 100 / fileLength);
                        onProgressUpdate(progress);
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // A package whose signers differ from the installed app is deleted and reported as
                // failed, so it is never offered to the installer.
                if (!hasSameSigner(updatePath)) {
                    new File(updatePath).delete();
                    return "Signature mismatch";
                }
                success = true;
                return "OK";
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        /**
         * Accepts the archive only if it parses, declares this app's package name and has exactly
         * the same set of signing certificates as the installed package. Any missing piece, or a
         * lookup failure, gives false.
         */
        private boolean hasSameSigner(String archivePath) {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName))
                return false;
            try {
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if (installed.signatures == null || installed.signatures.length == 0)
                    return false;
                // Comparing the two sets ignores order and duplicates, so one certificate more or
                // fewer on either side gives false.
                return new HashSet<Signature>(Arrays.asList(installed.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * This int overload is called directly from the background loop rather than through
         * publishProgress, so it posts the text change to the UI thread itself.
         */
        protected void onProgressUpdate(final int i) {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    pg.setMessage("Downloading... " + i + "%");
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            pg.dismiss();
            if (success) {
                // FLAG_ACTIVITY_NEW_TASK is set on the view intent, and the URI carries the
                // package-archive MIME type so the system installer handles it.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(new File(updatePath));
                viewIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(viewIntent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Download failed. Please retry after check your internet connection.");
                builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry starts a fresh task, because an AsyncTask instance can run only
                        // once.
                        new DownloadUpdate(MainActivity.this).execute(VERSION_LOCATION);
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Adapter that renders mCountryList by reference, so its count and rows follow that list. Each
     * row shows a flag chosen by label; the placeholder is shown without a flag and in grey.
     */
    public class ServerListAdapter extends BaseAdapter {
        private Activity activity;
        public List<String> mList;

        public ServerListAdapter(Activity context, List<String> list) {
            mList = list;
            activity = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ContentViewHolder holder;

            // Rows are reused through a holder stored in the view tag, so findViewById runs only
            // when a new row is inflated.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.listview_item, null);
                holder = new ContentViewHolder();
                holder.mImg = (ImageView) v.findViewById(R.id.icon);
                holder.mTxtTitle = (TextView) v.findViewById(R.id.name);

                v.setTag(holder);
            } else {
                holder = (ContentViewHolder) v.getTag();
            }

            String country = mList.get(position);

            holder.mImg.getLayoutParams().width = Utils.DEVICE_HEIGHT / 10;
            // The flag keeps a 171:90 ratio, with integer division done left to right. At a height
            // of 1920 it is 192 px wide and 192*90/171 = 101 px high.
            holder.mImg.getLayoutParams().height = Utils.DEVICE_HEIGHT / 10 * 90 / 171;
            holder.mImg.requestFocus();
            holder.mImg.setScaleType(ImageView.ScaleType.FIT_XY);



            // Visibility and colour are set on every call, because a recycled row may still carry
            // the placeholder's or a country's earlier state.
            if(country.equals("Choose server")){
                holder.mImg.setVisibility(View.GONE);
                holder.mTxtTitle.setTextColor(Color.parseColor("#333333"));
            } else {
                holder.mImg.setVisibility(View.VISIBLE);
                holder.mTxtTitle.setTextColor(Color.parseColor("#000000"));
            }

            holder.mTxtTitle.setText(country);
            holder.mTxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 35);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.mTxtTitle.getLayoutParams();
            lp.leftMargin = Utils.DEVICE_HEIGHT / 40;
            holder.mTxtTitle.setLayoutParams(lp);

            // Matches display labels, which is why the UK case uses "United Kingdom" and not the
            // UK key; an unknown label hides the flag.
            switch (country) {
                case USA:
                    holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_american));
                    break;
                case Canada:
                    holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_canada));
                    break;
                case Germany:
                    holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_germany));
                    break;
                case "United Kingdom":
                    holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_england));
                    break;
                case Singapore:
                    holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_singapore));
                    break;
                case Holland:
                    holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_holland));
                    break;
                case India:
                    holder.mImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_india));
                    break;
                default:
                    holder.mImg.setVisibility(View.GONE);
            }

            return v;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ContentViewHolder {
            public ImageView mImg;
            public TextView mTxtTitle;
        }
    }
    /**
     * Moves the persisted selection to the chosen position and shows that country's flag next to
     * the spinner.
     */
    public class ServerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public ServerOnItemSelectedListener() {
        }

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (view != null) {
                ImageView mFlag = (ImageView) view.findViewById(R.id.icon);
                TextView nameView = (TextView) view.findViewById(R.id.name);

                // The flag inside the collapsed spinner row is hidden, because the flag is shown
                // instead in mImgServer.
                mFlag.setVisibility(View.GONE);
            }

            // The previous profile is removed from ProfileManager before the new one is saved, so
            // only the current choice stays registered, and its UUID replaces the stored one.
            if (mProfileList.size() > pos) {
                removeProfile(mVpnProfile);
                mVpnProfile = mProfileList.get(pos);
                saveProfile();
                // Matches profile names, which hold the raw country keys, so the UK key applies
                // here. The "Choose server" placeholder falls to the default server icon.
                switch (mProfileList.get(pos).mName) {
                    case USA:
                        mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_american));
                        break;
                    case Canada:
                        mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_canada));
                        break;
                    case Germany:
                        mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_germany));
                        break;
                    case UK:
                        mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_england));
                        break;
                    case Singapore:
                        mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_singapore));
                        break;
                    case Holland:
                        mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_holland));
                        break;
                    case India:
                        mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.flag_india));
                        break;
                    default:
                        mImgServer.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_server));
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
