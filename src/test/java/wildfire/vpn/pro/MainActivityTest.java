/*
 * Exercises MainActivity under Robolectric: the server spinner and the VPN profile saved for a
 * choice, connecting through LaunchVPN and OpenVPNService, and the status text and progress bar
 * for each VPN state. It also covers subscription cancel, the apps dialog, the update offer with
 * its signer check, and the permissions alert. Files the screen fetches are written under
 * Harness.FILES, the folder the local ProviderService was built with. VPN state is driven directly
 * through VpnStatus.
 */
package wildfire.vpn.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.ProviderService;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.activities.SignupPayPalActivity;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.fragments.AppsDialogFragment;
import de.blinkt.openvpn.utils.SharePrefUtil;
import wildfire.vpn.pro.utils.Utils;

public class MainActivityTest extends Harness {

    /**
     * The spinner gets its adapter only after setup has returned, so tests wait here before
     * reading the server list.
     */
    private MainActivity main() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((Spinner) activity.findViewById(R.id.spinner_server)).getAdapter() != null);
        return activity;
    }

    /**
     * Selects a spinner position and idles the looper, so the selection listener runs before the
     * test reads its effects.
     */
    private static void choose(MainActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.spinner_server)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the resource id the ImageView's drawable was made from, so images can be compared as
     * R.drawable ids.
     */
    private static int imageOf(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textview_status)).getText().toString();
    }

    private static int bar(MainActivity activity) {
        return ((ProgressBar) activity.findViewById(R.id.progressbar_status)).getProgress();
    }

    /**
     * Writes a file under FILES, making its parent folders first, so the local service can serve
     * it at that relative path.
     */
    private static void serve(String path, String content) throws Exception {
        File file = new File(FILES, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theSevenBundledServersAreListedAndAChoiceIsSaved() throws Exception {
        MainActivity activity = main();
        Spinner servers = activity.findViewById(R.id.spinner_server);
        // Position 0 is the prompt and has no flag, so names and flags are checked from position 1
        // on.
        String[] names = {"Choose server", "America", "Canada", "Germany", "United Kingdom", "Singapore", "Holland", "India"};
        int[] flags = {0, R.drawable.flag_american, R.drawable.flag_canada, R.drawable.flag_germany, R.drawable.flag_england,
                R.drawable.flag_singapore, R.drawable.flag_holland, R.drawable.flag_india};
        assertEquals(names.length, servers.getAdapter().getCount());
        for (int i = 1; i < names.length; i++) {
            assertEquals(names[i], servers.getAdapter().getItem(i));
            ImageView flag = servers.getAdapter().getView(i, null, servers).findViewById(R.id.icon);
            assertEquals(flags[i], shadowOf(flag.getDrawable()).getCreatedFromResId());
        }

        // Choosing position 4 imports that server's profile and stores its UUID under the key UUID
        // in MainActivity.PREF. The stored name has no space, and the CA and TLS key are kept
        // inline.
        choose(activity, 4);
        VpnProfile saved = ProfileManager.get(app, app.getSharedPreferences(MainActivity.PREF, 0).getString("UUID", ""));
        assertEquals("UnitedKingdom", saved.mName);
        assertTrue(saved.mCaFilename.startsWith("[[NAME]]ca.crt[[INLINE]]-----BEGIN CERTIFICATE-----"));
        assertTrue(saved.mTLSAuthFilename.startsWith("[[NAME]]ta.key[[INLINE]]"));
        assertEquals(R.drawable.flag_england, imageOf(activity, R.id.imageview_server));
    }

    @Test
    public void aServerConfigNamingAPkcs12FileIsImportedToo() throws Exception {
        // The resource behind the America entry is replaced with a config that names a pkcs12
        // file; the list must still load, with America at position 1.
        Uri usa = Uri.parse("android.resource://" + app.getPackageName() + "/raw/usa_clients");
        shadowOf(app.getContentResolver()).registerInputStream(usa,
                new ByteArrayInputStream("remote us.vpn.example 1194\npkcs12 client.p12\n".getBytes(StandardCharsets.UTF_8)));
        Spinner servers = main().findViewById(R.id.spinner_server);
        assertEquals("America", servers.getAdapter().getItem(1));
    }

    @Test
    public void connectGoesThroughLaunchVpnAndTheServiceAndDisconnectEndsIt() throws Exception {
        // The saved Username becomes the profile's username when connecting.
        SharePrefUtil.saveString(app, "Username", "ann");
        MainActivity activity = main();
        // Before a server is chosen, connect only shows a toast.
        activity.findViewById(R.id.btn_connect).performClick();
        assertEquals("Please choose a server.", ShadowToast.getTextOfLatestToast());

        choose(activity, 1);
        // Connect starts LaunchVPN with the chosen profile's UUID and switches the button to the
        // disconnect image at once.
        activity.findViewById(R.id.btn_connect).performClick();
        Intent launch = waitForActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        VpnProfile profile = ProfileManager.get(app, launch.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"));
        assertEquals("America", profile.mName);
        assertEquals("ann", profile.mUsername);
        assertEquals(R.drawable.button_disconnect, imageOf(activity, R.id.btn_connect));

        // Cancelling the request that LaunchVPN starts for a result returns the screen to
        // Disconnected and the connect image.
        LaunchVPN refused = Robolectric.buildActivity(LaunchVPN.class, launch).setup().get();
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Disconnected", status(activity));
        assertEquals(R.drawable.button_connect, imageOf(activity, R.id.btn_connect));

        // Accepting it starts OpenVPNService. Earlier service starts are skipped until the one
        // carrying a profile UUID, which is then created and run, so the state reaches Connected
        // with a bar of 7.
        activity.findViewById(R.id.btn_connect).performClick();
        LaunchVPN permitted = Robolectric.buildActivity(LaunchVPN.class, waitForActivity()).setup().get();
        shadowOf(permitted).receiveResult(shadowOf(permitted).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID));
        Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", status(activity));
        assertEquals(7, bar(activity));
        assertEquals(R.drawable.ic_home_connected, imageOf(activity, R.id.imageview_logo));

        // A new MainActivity opened during the connection selects position 1 again, disables the
        // spinner and shows the disconnect image.
        MainActivity reopened = main();
        waitFor(() -> ((Spinner) reopened.findViewById(R.id.spinner_server)).getSelectedItemPosition() == 1);
        assertFalse(reopened.findViewById(R.id.spinner_server).isEnabled());
        assertEquals(R.drawable.button_disconnect, imageOf(reopened, R.id.btn_connect));

        // A click while connected stops the VPN: status, bar and image reset, and VpnStatus
        // reports it is no longer active.
        activity.findViewById(R.id.btn_connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", status(activity));
        assertEquals(0, bar(activity));
        assertEquals(R.drawable.button_connect, imageOf(activity, R.id.btn_connect));
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void eachVpnStateGivesItsStatusAndBar() throws Exception {
        MainActivity activity = main();
        // Each row holds a state, the expected text and the expected bar. RECONNECTING and
        // TCP_CONNECT share CONNECTING's bar, and an unknown state falls back to Disconnected and
        // 0.
        String[][] states = {{"CONNECTING", "Connecting...", "1"}, {"WAIT", "Waiting for server reply", "2"},
                {"AUTH", "Authenticating...", "3"}, {"GET_CONFIG", "Getting configuration...", "4"},
                {"ASSIGN_IP", "Assigning ip address...", "5"}, {"ADD_ROUTES", "Adding routes...", "6"},
                {"CONNECTED", "Connected", "7"}, {"RECONNECTING", "Reconnecting...", "1"}, {"EXITING", "Exiting...", "5"},
                {"RESOLVE", "Resolving...", "3"}, {"TCP_CONNECT", "Connecting...", "1"}, {"DISCONNECTED", "Disconnected", "0"},
                {"CONNECTRETRY", "Waiting...", "0"}, {"SOMETHING_NEW", "Disconnected", "0"}};
        for (String[] state : states) {
            // The same level is passed for every row, so only the state string decides the text
            // and the bar.
            VpnStatus.updateStateString(state[0], "", 0, ConnectionStatus.LEVEL_CONNECTING);
            assertEquals(state[0], state[1], status(activity));
            assertEquals(state[0], Integer.parseInt(state[2]), bar(activity));
        }
    }

    @Test
    public void cancellingFromTheMainScreenEndsTheLoginAndOpensPayPalSignup() throws Exception {
        // Unlike on the login screen, no confirmation alert is clicked here. The service clears
        // the password and Utils.Trial_state becomes 2, the plan without a trial.
        ProviderService.Device user = paidUser("mac-1");
        Utils.MAC_ADDRESS = "mac-1";
        MainActivity activity = main();
        activity.findViewById(R.id.btn_sub_cancel).performClick();
        assertEquals(SignupPayPalActivity.class.getName(), waitForActivity().getComponent().getClassName());
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("", user.password);
        assertEquals("2", Utils.Trial_state);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appsDialogListsTheAppsAndLaunchesOrOffersThem() throws Exception {
        // With no apps list on the service, the first dialog is dismissed before its task ends and
        // must show no toast. A second one, left open, ends in a Download failed toast.
        new File(FILES, "VPN/apps.txt").delete();
        MainActivity activity = main();
        activity.findViewById(R.id.btn_apps).performClick();
        activity.getFragmentManager().executePendingTransactions();
        ((AppsDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).dismiss();
        activity.getFragmentManager().executePendingTransactions();
        waitForTasks();
        assertEquals(0, ShadowToast.shownToastCount());
        activity.findViewById(R.id.btn_apps).performClick();
        waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));

        // Each line reads image address;name;package. The blank line adds no entry, so the adapter
        // ends with two.
        serve("VPN/apps.txt", "http://updates.example/VPN/browser.png;Browser;com.example.browser\n\n"
                + "http://updates.example/VPN/notes.png;Notes;com.example.notes\n");
        // Only the browser package gets a launcher activity, so only it counts as installed.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, launcher);

        activity.findViewById(R.id.btn_apps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppsDialogFragment apps = (AppsDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        waitFor(() -> apps.adapter.getCount() == 2);
        ListView list = apps.getDialog().findViewById(R.id.listView);
        TextView name = apps.adapter.getView(1, null, list).findViewById(R.id.name);
        assertEquals("Notes", name.getText().toString());

        // Clicking the installed app launches it. The missing one brings an alert whose positive
        // button opens its store page by package id.
        list.performItemClick(null, 0, 0);
        assertEquals(browser, nextActivity().getComponent());
        list.performItemClick(null, 1, 1);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app is not on your device but we found it on the playstore", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.notes"), waitForActivity().getData());
    }

    /** Serves version 2 in an archive from the given signer; the installed app is signed by 0a0b0c. */
    private String serveUpdateSignedBy(String signer) throws Exception {
        serve("VPN/VersionCode.txt", "2");
        serve("VPN/VersionLocation.txt", "http://updates.example/VPN/update.apk");
        serve("VPN/update.apk", "PK archive");
        // Sets the installed package's signature, which the archive's signature is compared with.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c")};
        // The update is saved at this path in external storage; the archive info registered for
        // the same path stands for the downloaded file.
        String path = Environment.getExternalStorageDirectory() + "/THEWILDFIREVPN.apk";
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(signer)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
        return path;
    }

    @Test
    public void aNewerVersionIsOfferedAndTheDownloadCheckedForTheSameSigner() throws Exception {
        String path = serveUpdateSignedBy("0a0b0c");
        main();
        // alertAfter(null) waits for the first non-progress alert, the update offer. Accepting it
        // saves the archive and starts an install intent for the saved file.
        AlertDialog offer = alertAfter(null);
        assertEquals("There is a new version", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = waitForActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(new File(path)), install.getData());
        assertEquals("PK archive", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aDownloadFromAnotherSignerOrNoneOffersRetry() throws Exception {
        // With a different signer, the saved file is deleted and a failure alert is shown. Its
        // negative button retries, and with the file also gone from the service the retry fails
        // again, with no install started.
        String path = serveUpdateSignedBy("0d0e0f");
        main();
        alertAfter(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog failed = alertAfter(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Download failed. Please retry after check your internet connection.", shadowOf(failed).getMessage().toString());
        assertFalse(new File(path).exists());

        new File(FILES, "VPN/update.apk").delete();
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog again = alertAfter(failed);
        assertEquals("Retry", again.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(null, nextActivity());
    }

    @Test
    public void refusedPermissionsBringTheAlertAndExitClosesTheScreen() throws Exception {
        MainActivity activity = main();
        // The permissions that main() requested are answered with the third one denied, which
        // brings up the alert titled Permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Exit finishes the activity.
        activity.findViewById(R.id.btn_exit).performClick();
        assertTrue(activity.isFinishing());
    }
}
