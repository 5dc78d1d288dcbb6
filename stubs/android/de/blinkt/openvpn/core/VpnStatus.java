/*
 * Stand-in for the VPN library's status hub: the engine reports each connection state here and
 * every listener receives it; a new listener first gets the current state.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    private static String mLastState = "NOPROCESS";
    private static String mLastStateMessage = "";
    private static int mLastStateResId;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLastLogMessage = "";

    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            listener.updateState(mLastState, mLastStateMessage, mLastStateResId, mLastLevel);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        // No traffic passes the stand-in's tunnel: the counts stay at zero
        listener.updateByteCount(0, 0, 0, 0);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        // No byte count listener is kept: there is none to remove
    }

    public static boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static String getLastCleanLogMessage(Context context) {
        return mLastLogMessage;
    }

    public static void logException(Exception e) {
        mLastLogMessage = "Error: " + e;
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        mLastState = state;
        mLastStateMessage = message;
        mLastStateResId = resId;
        mLastLevel = level;
        mLastLogMessage = message.isEmpty() ? state : state + ": " + message;
        for (StateListener listener : stateListeners)
            listener.updateState(state, message, resId, level);
    }

    static void setConnectedVPN(String uuid) {
        for (StateListener listener : stateListeners)
            listener.setConnectedVPN(uuid);
    }
}
