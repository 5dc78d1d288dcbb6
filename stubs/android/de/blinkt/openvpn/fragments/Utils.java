/*
 * Stand-in for the VPN library's fragment helpers: the kinds of file a profile embeds.
 */
package de.blinkt.openvpn.fragments;

public class Utils {

    public enum FileType {
        PKCS12,
        CLIENT_CERTIFICATE,
        CA_CERTIFICATE,
        KEYFILE,
        TLS_AUTH_FILE,
        USERPW_FILE,
        CRL_FILE
    }
}
