/*
 * A progress dialog with a fixed wait message that the user cannot cancel.
 */
package de.blinkt.openvpn.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class WaitDialog extends ProgressDialog {

    public WaitDialog(Context context) {
        super(context);
        setMessage("Please wait...");
        setCancelable(false);
    }
}
