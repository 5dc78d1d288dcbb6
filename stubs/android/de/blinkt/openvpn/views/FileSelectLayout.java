/*
 * Stand-in for the VPN library's file chooser view; the app only names it as a type.
 */
package de.blinkt.openvpn.views;

public class FileSelectLayout {
}
