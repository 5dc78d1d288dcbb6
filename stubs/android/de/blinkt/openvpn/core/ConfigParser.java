/*
 * Stand-in for the VPN library's config reader: reads an OpenVPN client config (an option a line,
 * comments, inline blocks such as <ca>...</ca>) and builds a VpnProfile from it.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    // First argument of each option, by option name; an inline block gives its embedded content
    private final Map<String, String> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            // Arguments are split on whitespace only, so a quoted argument that holds spaces falls
            // apart, unlike in the library's parser, which honours quotes. A repeated option also
            // keeps only its last occurrence here, where the library keeps every one.
            String[] args = line.split("\\s+");
            if (args[0].startsWith("<") && args[0].endsWith(">")) {
                String option = args[0].substring(1, args[0].length() - 1);
                StringBuilder content = new StringBuilder();
                while (!(line = readLine(br, option)).trim().equals("</" + option + ">"))
                    content.append(line).append('\n');
                options.put(option, VpnProfile.INLINE_TAG + content);
            } else {
                options.put(args[0], args.length > 1 ? args[1] : null);
            }
        }
    }

    private static String readLine(BufferedReader br, String option) throws IOException, ConfigParseError {
        String line = br.readLine();
        if (line == null)
            throw new ConfigParseError("No closing tag found for <" + option + ">");
        return line;
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (options.get("remote") == null)
            throw new ConfigParseError("No server given: the config has no remote");
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mCaFilename = options.get("ca");
        profile.mClientCertFilename = options.get("cert");
        profile.mClientKeyFilename = options.get("key");
        profile.mTLSAuthFilename = options.get("tls-auth");
        profile.mPKCS12Filename = options.get("pkcs12");
        profile.mCrlFilename = options.get("crl-verify");
        return profile;
    }

    public String getAuthUserPassFile() {
        return options.get("auth-user-pass");
    }
}
