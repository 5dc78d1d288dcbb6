/*
 * Drives StartActivity through its start-up paths under Robolectric. These are the explanation
 * dialog when phone-state permission is missing, routing a known device by the service's answer, a
 * single lookup after a late permission grant, email sign-up, and the pin check that leads to
 * PayPal sign-up. Each test builds the activity through start, which grants READ_PHONE_STATE first
 * when asked, and then waits for the background work with the Harness helpers before asserting.
 * The tests share the server object: they read back its device records, mail log and plain-form
 * list, and flip its down flag so that requests fail and then succeed again.
 */
package wildfire.vpn.pro;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.activities.SignupPayPalActivity;
import de.blinkt.openvpn.utils.SharePrefUtil;

public class StartActivityTest extends Harness {

    /**
     * The grant has to come before setup, because setup takes the activity through create, start
     * and resume in one call; a grant made afterwards would arrive after start-up had already run.
     */
    private StartActivity start(boolean permitted) {
        if (permitted)
            Shadows.shadowOf(app).grantPermissions(READ_PHONE_STATE);
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /**
     * The pin dialog appears only after asynchronous work ends, so this polls for the fragment
     * tagged dialog before it reads that fragment's Dialog.
     */
    private Dialog waitForPinDialog(StartActivity activity) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private static void typePin(Dialog dialog, String pin) {
        int[] fields = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
        // Sets one digit per field, starting with code1. A pin of "12" sets only code1 and code2
        // and leaves the other two fields as they were. Verify is clicked in every case.
        for (int i = 0; i < pin.length(); i++)
            ((EditText) dialog.findViewById(fields[i])).setText(pin.substring(i, i + 1));
        dialog.findViewById(R.id.btn_verify).performClick();
    }

    @Test
    public void withoutPhonePermissionTheExplanationShows() {
        start(false);
        assertEquals("Register your device", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void knownDeviceIsRoutedByTheServiceAnswer() throws Exception {
        // The device is registered with an email but is not paid, so start-up stops at the pin
        // dialog addressed to that email.
        device(StartActivity.getUniquePsuedoID(), "ann@mail.example");
        Dialog pin = waitForPinDialog(start(true));
        assertEquals("Enter your pin number sent to ann@mail.example",
                ((TextView) pin.findViewById(R.id.txt_title)).getText().toString());

        // After paidUser is called for the same ID, a fresh start goes straight to MainActivity
        // and stores the username. No form sent over plain http may carry a Password field.
        paidUser(StartActivity.getUniquePsuedoID());
        start(true);
        assertEquals(MainActivity.class.getName(), waitForActivity().getComponent().getClassName());
        assertEquals("ann", SharePrefUtil.getString(app, "Username", ""));
        assertFalse(server.plainForms.toString().contains("Password="));
    }

    @Test
    public void aGrantedPermissionLooksTheDeviceUpOnce() throws Exception {
        paidUser(StartActivity.getUniquePsuedoID());
        // The activity is first set up without permission. The grant and the permission callback
        // are then delivered between pause and resume, as a system permission dialog would deliver
        // them.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        Shadows.shadowOf(app).grantPermissions(READ_PHONE_STATE);
        controller.pause();
        controller.get().onRequestPermissionsResult(1, new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        assertEquals(MainActivity.class.getName(), waitForActivity().getComponent().getClassName());
        // Once the pending tasks drain, no second activity start may follow, so the callback and
        // the resume together look the device up only once.
        waitForTasks();
        assertNull(nextActivity());
    }

    @Test
    public void anEmailRegistersAndOpensThePinDialog() throws Exception {
        StartActivity activity = start(true);
        EditText email = activity.findViewById(R.id.txt_email);
        activity.findViewById(R.id.btn_sign_up).performClick();
        // The empty field is checked first, then the email's form: "ann.mail.example" has no @ and
        // gets the second message.
        assertEquals("Please enter your email address.", ShadowToast.getTextOfLatestToast());
        email.setText("ann.mail.example");
        activity.findViewById(R.id.btn_sign_up).performClick();
        assertEquals("Please enter valid email address.", ShadowToast.getTextOfLatestToast());

        email.setText("ann@mail.example");
        // Pending tasks are drained before down is set, so only the sign-up request meets the
        // failing service.
        waitForTasks();
        server.down = true;
        activity.findViewById(R.id.btn_sign_up).performClick();
        waitFor(() -> "Failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed request must not open the pin dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        server.down = false;
        activity.findViewById(R.id.btn_sign_up).performClick();
        Dialog pin = waitForPinDialog(activity);
        assertEquals("Enter your pin number sent to ann@mail.example",
                ((TextView) pin.findViewById(R.id.txt_title)).getText().toString());
        // On success the email is stored under this device's ID, and one mail is logged to that
        // address.
        assertEquals("ann@mail.example", server.devices.get(StartActivity.getUniquePsuedoID()).email);
        assertTrue(server.mailLog.get(0).startsWith("Mail to ann@mail.example: "));
    }

    @Test
    public void thePinFromTheMailLeadsToPayPalSignup() throws Exception {
        StartActivity activity = start(true);
        ((EditText) activity.findViewById(R.id.txt_email)).setText("ann@mail.example");
        activity.findViewById(R.id.btn_sign_up).performClick();
        Dialog pin = waitForPinDialog(activity);

        // Two digits fail the local length check with a toast before any request is sent.
        typePin(pin, "12");
        assertEquals("Please enter the correct pin code", ShadowToast.getTextOfLatestToast());
        String mailed = server.mailLog.get(0).replaceAll("\\D", "");
        // Picks whichever of 0000 and 1111 differs from the mailed pin, so the mismatch is
        // certain: a mailed 0000 gives 1111, and any other pin gives 0000.
        String wrong = mailed.equals("0000") ? "1111" : "0000";
        typePin(pin, wrong);
        waitFor(() -> "The pin number is not correct.".equals(ShadowToast.getTextOfLatestToast()));
        server.down = true;
        // With the service down, even the right pin reports failure. The same dialog is reused,
        // and each typePin call rewrites all four fields.
        typePin(pin, mailed);
        waitFor(() -> "Failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        server.down = false;

        // The right pin against a working service opens SignupPayPalActivity with Plan "1" and
        // records that the device passed the pin.
        typePin(pin, mailed);
        Intent next = waitForActivity();
        assertEquals(SignupPayPalActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("Plan"));
        assertTrue(server.devices.get(StartActivity.getUniquePsuedoID()).pinPassed);
    }
}
