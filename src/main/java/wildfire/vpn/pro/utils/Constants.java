/*
 * Fixed app-wide values; VerifyFragment builds its PIN-check endpoint from DEVICEID_FOLDER_URL.
 */
package wildfire.vpn.pro.utils;

public class Constants {
    public static final String CLIENT = "client@mail.example";
    public static final int TRIAL_PERIOD = 30;
    public static final boolean IS_APP_STORE = false;
    public static final String PAYMENTMODE = "PAYPAL";
    public static final String VPN_PRICE = "$4.99";
    /**
     * Must end with a slash, because script names are appended directly.
     */
    public static final String DEVICEID_FOLDER_URL = "https://vpnhost.example/DeviceID/DeviceIDTHEWILDFIREVPN/";


    public static final String VPN_STRIPE_PUBLISHABLE_KEY = "";
}
