package wildfire.vpn.pro.utils;

/**
 * The same state and helpers under the start screen's package.
 */
public class Utils extends de.blinkt.openvpn.utils.Utils {
}
