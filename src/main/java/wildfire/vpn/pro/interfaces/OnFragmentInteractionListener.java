/*
 * Callback the verify dialog's host activity implements, invoked after verification succeeds.
 */
package wildfire.vpn.pro.interfaces;

public interface OnFragmentInteractionListener {
    void successVerify();
}
