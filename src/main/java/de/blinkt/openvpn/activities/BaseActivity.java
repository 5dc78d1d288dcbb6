/*
 * Common Activity base that the app's screens extend; adds no behaviour.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;

public class BaseActivity extends Activity {
}
