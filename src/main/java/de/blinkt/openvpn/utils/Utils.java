package de.blinkt.openvpn.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import de.blinkt.openvpn.fragments.RecoveryLoginFragment;
import wildfire.vpn.pro.utils.Constants;

/**
 * State and helpers shared by every screen, with the app's Constants.
 */
public class Utils extends Constants {

    public static String MAC_ADDRESS = "";
    public static String DEVICE_ID = "";
    public static String EMAIL_ADDRESS = "";
    // Plan sent to the server: "1" with a trial, "2" without
    public static String Trial_state = "1";

    // Screen size in pixels, from the first screen on
    public static int DEVICE_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int DEVICE_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;

    public static double getDiagonalInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static boolean isLargeThanTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isValidEmailAddress(String emailAddress) {
        return RecoveryLoginFragment.isValidEmailAddress(emailAddress);
    }
}
