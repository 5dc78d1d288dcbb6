/*
 * Covers both signup screens. On the PayPal screen, the payment page is built from the Utils
 * device fields, and the checkPaidStatus thread keeps checking the service until the device has a
 * login. On the Stripe screen, the card form is checked field by field, and the expiry field is
 * reformatted as each key is typed.
 */
package wildfire.vpn.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.ProviderService;
import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.activities.SignupPayPalActivity;
import de.blinkt.openvpn.activities.SignupStripeActivity;
import de.blinkt.openvpn.utils.SharePrefUtil;
import wildfire.vpn.pro.utils.Utils;

public class SignupTest extends Harness {

    @Test
    public void payPalSignupOpensThePaymentPageAndLogsInOncePaid() throws Exception {
        // The Plan extra of 2 and the Utils fields all end up in the payment page's query, with
        // the @ of the email percent-encoded.
        Utils.MAC_ADDRESS = "mac-1";
        Utils.DEVICE_ID = "dev-1";
        Utils.EMAIL_ADDRESS = "ann@mail.example";
        ProviderService.Device device = device("mac-1", "ann@mail.example");
        ActivityController<SignupPayPalActivity> controller = Robolectric.buildActivity(
                SignupPayPalActivity.class, new Intent().putExtra("Plan", "2")).setup();
        SignupPayPalActivity activity = controller.get();
        assertEquals("Sign up to start your free 30 days trial",
                ((TextView) activity.findViewById(R.id.textview_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.btn_start).getLayoutParams().height > 0);

        activity.findViewById(R.id.btn_start).performClick();
        assertEquals("https://vpnhost.example/DeviceID/DeviceIDTHEWILDFIREVPN/paypal/index.html?EmailAddress=ann%40mail.example"
                        + "&MacAddress=mac-1&DeviceID=dev-1&Client=client@mail.example&Trial=2",
                shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.web_view)).getLastLoadedUrl());
        // Destroying the screen must end the checkPaidStatus thread within five seconds.
        controller.destroy();
        activity.checkPaidStatus.join(5000);
        assertFalse(activity.checkPaidStatus.isAlive());

        // A new screen keeps checking while the login is only given to the device afterwards. Once
        // the login appears, MainActivity opens and the password is saved in preferences, with no
        // plain form carrying it.
        controller = Robolectric.buildActivity(SignupPayPalActivity.class).setup();
        device.password = "secret";
        device.username = "ann";
        assertEquals(MainActivity.class.getName(), waitForActivity().getComponent().getClassName());
        assertEquals("secret", SharePrefUtil.getString(app, "Password", ""));
        assertFalse(server.plainForms.toString().contains("Password="));
        controller.destroy();
    }

    /**
     * Fills the form and types the expiry one key at a time, so its formatter runs for each key,
     * then presses pay.
     */
    private SignupStripeActivity stripe(String email, String card, String date, String cvc) {
        SignupStripeActivity activity = Robolectric.buildActivity(SignupStripeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_email)).setText(email);
        ((EditText) activity.findViewById(R.id.edittext_card)).setText(card);
        for (char typed : date.toCharArray())
            ((EditText) activity.findViewById(R.id.edittext_date)).append(String.valueOf(typed));
        ((EditText) activity.findViewById(R.id.edittext_cvc)).setText(cvc);
        activity.findViewById(R.id.btn_pay_stripe).performClick();
        return activity;
    }

    @Test
    public void stripeSignupChecksTheFormAndReachesTheBillingClient() {
        // Typing 52031 gives 05/2031. A form that passes the checks goes on to the billing client,
        // which refuses the publishable key here.
        SignupStripeActivity activity = stripe("ann@mail.test", "4242424242424242", "52031", "123");
        assertEquals("05/2031", ((EditText) activity.findViewById(R.id.edittext_date)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Invalid Publishable Key"));

        // Each row has one faulty field and the toast expected. An expiry with the year 2017 is
        // refused the same way as a malformed one. The last card number differs from the valid one
        // only in its final digit and is refused as invalid.
        String[][] refused = {
                {"", "4242424242424242", "52031", "123", "Please enter your email address."},
                {"ann@mail.test", "", "52031", "123", "Please enter your card number."},
                {"ann@mail.test", "4242424242424242", "", "123", "Please enter expired date."},
                {"ann@mail.test", "4242424242424242", "52031", "", "Please enter CVC."},
                {"ann@mail", "4242424242424242", "52031", "123", "Please enter your email address correctly."},
                {"ann@mail.test", "4242424242424242", "1", "123", "Please enter expired date correctly."},
                {"ann@mail.test", "4242424242424242", "52017", "123", "Please enter expired date correctly."},
                {"ann@mail.test", "4242424242424241", "52031", "123", "The card number that you entered is invalid"}};
        for (String[] form : refused) {
            stripe(form[0], form[1], form[2], form[3]);
            assertEquals(form[4], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theExpiryFieldFormatsEachCaseAsTyped() {
        EditText date = Robolectric.buildActivity(SignupStripeActivity.class).setup().get().findViewById(R.id.edittext_date);
        // Each pair is the keys typed and the text left. 1 stays as typed, 12 gets a slash, 2
        // becomes 02/, and 1/ becomes 01/. 13 or a letter empties the field and shows an
        // invalid-month toast.
        String[][] typed = {{"1", "1"}, {"12", "12/"}, {"2", "02/"}, {"1/", "01/"}, {"13", ""}, {"x", ""}};
        for (String[] input : typed) {
            // Cleared before each case, so every case starts from an empty field.
            date.setText("");
            for (char key : input[0].toCharArray())
                date.append(String.valueOf(key));
            assertEquals(input[0], input[1], date.getText().toString());
        }
        assertEquals("Enter a valid month", ShadowToast.getTextOfLatestToast());
    }
}
