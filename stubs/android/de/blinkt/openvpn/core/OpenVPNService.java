/*
 * Stand-in for the VPN library's engine. Its tunnel needs a native openvpn binary and the phone's
 * VPN device, and neither is here. Started with a profile, it records that profile as the
 * connected one and walks VpnStatus through the connection states to CONNECTED; bound with the
 * action START_SERVICE, it hands out the IOpenVPNServiceInternal whose stopVPN ends the connection.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

import java.util.Locale;

public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    private static final String[] CONNECTING_STATES = {"CONNECTING", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES"};

    private final IBinder mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            if (!VpnStatus.isVPNActive())
                return false;
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction()))
            return mBinder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        ProfileManager.setConnectedVpnProfile(this, profile);
        VpnStatus.setConnectedVPN(profile.getUUID().toString());
        for (String state : CONNECTING_STATES)
            VpnStatus.updateStateString(state, "", 0, ConnectionStatus.LEVEL_CONNECTING);
        VpnStatus.updateStateString("CONNECTED", profile.mName, 0, ConnectionStatus.LEVEL_CONNECTED);
        return START_STICKY;
    }

    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        String perSecond = speed ? "/s" : "";
        if (bytes < 1024)
            return bytes + " B" + perSecond;
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.getDefault(), "%.1f %cB%s", bytes / Math.pow(1024, exp), "kMGTPE".charAt(exp - 1), perSecond);
    }
}
