/*
 * Stand-in for the VPN library's service interface, in plain Java: what a client gets when it
 * binds OpenVPNService with the action de.blinkt.openvpn.START_SERVICE.
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {

        public static IOpenVPNServiceInternal asInterface(IBinder obj) {
            return obj instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) obj : null;
        }
    }
}
