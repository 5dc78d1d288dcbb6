package wildfire.vpn.pro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.ProviderService;
import backend.StartApp;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import wildfire.vpn.pro.utils.Utils;

/**
 * Runs each test against one ProviderService on this machine, from a clean state.
 */
@RunWith(StartApp.Runner.class)
public abstract class Harness {

    static final File FILES = new File("target/www");
    static ProviderService server;

    protected Application app;

    @Before
    public void startClean() throws Exception {
        if (server == null) {
            server = new ProviderService(FILES);
            server.start();
        }
        server.devices.clear();
        server.mailLog.clear();
        server.plainForms.clear();
        server.down = false;
        app = RuntimeEnvironment.getApplication();
        Utils.MAC_ADDRESS = "";
        Utils.DEVICE_ID = "";
        Utils.EMAIL_ADDRESS = "";
        Utils.Trial_state = "1";
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /** Lets the main looper run until done holds, as the app's tasks finish in the background. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    /** Waits until the app's tasks begun so far have run, their results included. */
    static void waitForTasks() throws InterruptedException {
        boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** The alert the app shows next, past its progress dialogs. */
    static AlertDialog alertAfter(AlertDialog before) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next activity the app started, past Android's permission requests. */
    Intent nextActivity() {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    Intent waitForActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextActivity()) != null);
        return next[0];
    }

    /** A device the service knows, as its deviceId.php leaves it. */
    static ProviderService.Device device(String mac, String email) {
        ProviderService.Device device = new ProviderService.Device();
        device.mac = mac;
        device.email = email;
        device.pin = "1234";
        server.devices.put(mac, device);
        return device;
    }

    /** A device whose user has paid and has a login, ann/secret. */
    static ProviderService.Device paidUser(String mac) {
        ProviderService.Device user = device(mac, "ann@mail.test");
        user.pinPassed = true;
        user.username = "ann";
        user.password = "secret";
        return user;
    }
}
