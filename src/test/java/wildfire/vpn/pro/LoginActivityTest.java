/*
 * Drives LoginActivity under Robolectric against the Harness's local ProviderService. The tests
 * cover the field checks and the login itself, the stay-logged-in option, login recovery by mail
 * through RecoveryLoginFragment, subscription cancel, and the policy and terms links. Each test
 * seeds a device with paidUser and sets the shared Utils fields before it builds the activity.
 * Effects on the service are checked through its devices, mailLog and plainForms, and navigation
 * through the next started Intent.
 */
package wildfire.vpn.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.ProviderService;
import de.blinkt.openvpn.activities.LoginActivity;
import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.activities.SignupPayPalActivity;
import de.blinkt.openvpn.activities.WebActivity;
import de.blinkt.openvpn.fragments.RecoveryLoginFragment;
import wildfire.vpn.pro.utils.Utils;

public class LoginActivityTest extends Harness {

    /**
     * Builds a new, fully set-up LoginActivity and types the given credentials; each call makes a
     * separate instance, so earlier screens still exist within the same test.
     */
    private LoginActivity login(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_username)).setText(username);
        ((EditText) activity.findViewById(R.id.edittext_password)).setText(password);
        return activity;
    }

    @Test
    public void loginChecksTheFieldsAndTheServiceAndKeepsStayLoggedIn() throws Exception {
        // Only a paid user with a login exists. The two empty-field toasts appear at once, while
        // the wrong-password toast depends on the service's answer, so it needs waitFor.
        paidUser("mac-1");
        login("", "secret").findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter username.", ShadowToast.getTextOfLatestToast());
        login("ann", "").findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter password.", ShadowToast.getTextOfLatestToast());
        login("ann", "wrong").findViewById(R.id.btn_login).performClick();
        waitFor(() -> "Username and Password are incorrect.".equals(ShadowToast.getTextOfLatestToast()));

        // A correct login opens MainActivity. With stay-logged-in off, a later LoginActivity shows
        // the saved username but an empty password.
        login("ann", "secret").findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), waitForActivity().getComponent().getClassName());
        LoginActivity reopened = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ann", ((EditText) reopened.findViewById(R.id.edittext_username)).getText().toString());
        assertEquals("", ((EditText) reopened.findViewById(R.id.edittext_password)).getText().toString());

        LoginActivity activity = login("ann", "secret");
        // Ticking stay-logged-in stores IsStayLogin in the PREF file, so a reopened screen has the
        // box checked and the password filled in.
        activity.findViewById(R.id.checkbox_stay).performClick();
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), waitForActivity().getComponent().getClassName());
        assertTrue(app.getSharedPreferences(LoginActivity.PREF, Context.MODE_PRIVATE).getBoolean("IsStayLogin", false));
        LoginActivity stayed = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(((CheckBox) stayed.findViewById(R.id.checkbox_stay)).isChecked());
        assertEquals("secret", ((EditText) stayed.findViewById(R.id.edittext_password)).getText().toString());
        // No form that the service recorded in plainForms, across all these logins, may carry a
        // Password= field.
        assertFalse(server.plainForms.toString().contains("Password="));
    }

    /**
     * Opens the recovery dialog. Idling the main looper commits the fragment transaction, so the
     * fragment can then be found under the tag dialog2.
     */
    private RecoveryLoginFragment recovery(LoginActivity activity) {
        activity.findViewById(R.id.btn_recovery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (RecoveryLoginFragment) activity.getFragmentManager().findFragmentByTag("dialog2");
    }

    /**
     * Types an address and requests. It returns the message of the first non-progress alert that
     * differs from the one current before the click, so a stale alert is never read.
     */
    private String alertAfterRequest(RecoveryLoginFragment fragment, String email) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        fragment.mEdtEmail.setText(email);
        fragment.mBtnRequest.performClick();
        return shadowOf(alertAfter(before)).getMessage().toString();
    }

    @Test
    public void recoveryMailsTheLoginOfAKnownAddress() throws Exception {
        paidUser("mac-1");
        // The preset Utils.EMAIL_ADDRESS is what the dialog's field shows first.
        Utils.EMAIL_ADDRESS = "ann@mail.test";
        LoginActivity activity = login("", "");
        RecoveryLoginFragment fragment = recovery(activity);
        assertEquals("ann@mail.test", fragment.mEdtEmail.getText().toString());

        // An address with no dot in its domain is refused locally with a toast, before any request
        // is made.
        fragment.mEdtEmail.setText("ann@mail");
        fragment.mBtnRequest.performClick();
        assertEquals("Please enter your valid email", ShadowToast.getTextOfLatestToast());

        // An unknown address gets an error alert. The known one gets a confirmation, and the
        // service logs exactly one mail naming the username and password.
        assertEquals("User does not exist.", alertAfterRequest(fragment, "bob@mail.test"));
        assertEquals("Your login information has been sent to ann@mail.test", alertAfterRequest(fragment, "ann@mail.test"));
        assertEquals("Mail to ann@mail.test: Your username is ann and your password is secret", server.mailLog.get(0));

        // Even with Utils.EMAIL_ADDRESS cleared, the field still shows the address from the
        // earlier request, so the prefill does not come only from Utils.
        Utils.EMAIL_ADDRESS = "";
        activity = login("", "");
        fragment = recovery(activity);
        assertEquals("ann@mail.test", fragment.mEdtEmail.getText().toString());

        // Dismissing the dialog right after the click must not drop the request: once the pending
        // tasks have run, a second mail is logged.
        fragment.mBtnRequest.performClick();
        fragment.dismiss();
        activity.getFragmentManager().executePendingTransactions();
        waitForTasks();
        assertEquals(2, server.mailLog.size());
    }

    @Test
    public void cancellingTheSubscriptionEndsTheLoginAndOpensPayPalSignup() throws Exception {
        // The device is stored in the service under its MAC, and Utils.MAC_ADDRESS is set to that
        // same value for the cancel request.
        ProviderService.Device user = paidUser("mac-1");
        Utils.MAC_ADDRESS = "mac-1";
        LoginActivity activity = login("ann", "secret");
        activity.findViewById(R.id.btn_cancel).performClick();
        // Confirming the alert cancels the subscription. The service clears the username and sets
        // no trial, the saved Username becomes empty, a Cancelled toast shows, PayPal signup opens
        // and LoginActivity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(SignupPayPalActivity.class.getName(), waitForActivity().getComponent().getClassName());
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("", user.username);
        assertEquals("no trial", user.trial);
        assertEquals("", app.getSharedPreferences(LoginActivity.PREF, Context.MODE_PRIVATE).getString("Username", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyAndTermsOpenInTheBrowserOrElseInWebActivity() {
        // Without activity checking, the policy button's VIEW intent counts as started, so it can
        // be read back as it was sent.
        login("", "").findViewById(R.id.btn_policy).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.acme.example/privacy-policy/"), browser.getData());

        // checkActivities(true) makes any start with no matching activity fail. The terms button
        // then falls back to WebActivity, which loads the address in its only child WebView and
        // stays open.
        shadowOf(app).checkActivities(true);
        login("", "").findViewById(R.id.btn_terms).performClick();
        Intent fallback = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), fallback.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, fallback).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.acme.example/terms-conditions-use/", shadowOf(view).getLastLoadedUrl());
        assertFalse(web.isFinishing());
    }

    @Test
    public void theEmailRuleWantsOneAtADomainAndAShortTopLevelName() {
        // Accepted: dots, a plus and hyphens in the parts. Refused: a domain with no dot, a
        // doubled @, a top-level name as long as example, and a space.
        assertTrue(RecoveryLoginFragment.isValidEmailAddress("ann.lee+vpn@mail-host.co"));
        assertFalse(RecoveryLoginFragment.isValidEmailAddress("ann@mail"));
        assertFalse(RecoveryLoginFragment.isValidEmailAddress("ann@@mail.test"));
        assertFalse(RecoveryLoginFragment.isValidEmailAddress("ann@mail.example"));
        assertFalse(RecoveryLoginFragment.isValidEmailAddress("ann lee@mail.test"));
    }
}
