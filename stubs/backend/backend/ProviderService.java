/*
 * Stand-in for the provider's web service, a sign-in and billing service that can't be had here,
 * and for the hosts that serve the app's files. On 127.0.0.1 it answers http on port 80: the
 * account forms under /DeviceID/DeviceIDTHEWILDFIREVPN/, and every other path from the folder of
 * files a run puts there; and https on port 443 with the same answers, when the JVM setting
 * apps.keystore names its certificate. It keeps the devices and users it is told about, keyed by
 * MacAddress, and computes each answer from the request and what it stored. Its mail is its log;
 * the forms sent to it over plain http, which anyone on the network could read, are kept too.
 * While down, it closes each connection unanswered, as a failed network does.
 * Billing answers unpaid: no charge succeeds and the payment page says payment is not available.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * handle routes each request: paths under SERVICE go to answer, which reads and changes the Device
 * records keyed by the MacAddress field, and every other path is read from the files folder; the
 * public collections and down are shared with the tests, which clear them before each case.
 */
public class ProviderService {

    private static final String SERVICE = "/DeviceID/DeviceIDTHEWILDFIREVPN/";

    public static class Device {
        public String deviceId, mac, email, regDate, endTrial, pin;
        public boolean pinPassed;
        public String username = "", password = "";
        public String trial = "trial";
    }

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final List<String> mailLog = new CopyOnWriteArrayList<>();
    public final List<String> plainForms = new CopyOnWriteArrayList<>();
    public volatile boolean down;

    private final File files;
    private final SecureRandom random = new SecureRandom();

    public ProviderService(File files) {
        this.files = files;
    }

    public void start() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
        http.start();
        String keystore = System.getProperty("apps.keystore");
        if (keystore != null) {
            char[] password = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", this::handle);
            https.start();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int status = 200;
        if (path.startsWith(SERVICE)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!(exchange instanceof HttpsExchange))
                plainForms.add(body);
            String query = exchange.getRequestURI().getRawQuery();
            // Query fields come first and the body's after, so a name present in both takes the
            // body's value, since form keeps the last pair it sees; with no query only the body is
            // read.
            String answer = answer(path.substring(SERVICE.length()), form(query == null ? body : query + "&" + body));
            if (answer == null) {
                status = 404;
                answer = "Not found";
            }
            reply = answer.getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(files, path);
            if (file.isFile()) {
                reply = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                reply = "Not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private String answer(String page, Map<String, String> form) {
        String mac = form.getOrDefault("MacAddress", "");
        Device device = devices.get(mac);
        switch (page) {
            case "deviceId.php":
                // Registering again under the same MacAddress reuses that Device: a new pin is
                // drawn and pinPassed is reset, while username, password and trial stay as they
                // were.
                device = devices.computeIfAbsent(mac, key -> new Device());
                device.mac = mac;
                device.deviceId = form.get("DeviceID");
                device.email = form.get("Email");
                device.regDate = form.get("RegDate");
                device.endTrial = form.get("EndTrial");
                // %04d keeps leading zeros, so a draw of 42 gives the pin 0042.
                device.pin = String.format("%04d", random.nextInt(10000));
                device.pinPassed = false;
                mail(device.email, "Your pin number is " + device.pin);
                return "success";
            case "verifyPinCode.php":
                if (device == null)
                    return "This device is not registered.";
                if (!device.pin.equals(form.get("PinCode")))
                    return "The pin number is not correct.";
                device.pinPassed = true;
                return "success";
            case "checkUser.php":
                if (device == null)
                    return "This device is not registered.";
                return device.username.isEmpty() ? "pay" : "done";
            case "getUserData.php":
            case "getUserData_paypal.php":
                if (device == null)
                    return "This device is not registered.";
                return json("PinPassed", device.pinPassed ? "passed" : "required", "Email", device.email,
                        "Username", device.username, "Password", device.password, "Trial", device.trial);
            case "checkVPN.php":
                return json("status", login(form.get("Username"), form.get("Password")) != null ? "success" : "failed");
            case "viewVPN.php":
                for (Device user : devices.values()) {
                    if (!user.username.isEmpty() && Objects.equals(user.email, form.get("EmailAddress"))) {
                        mail(user.email, "Your username is " + user.username + " and your password is " + user.password);
                        return json("status", "success");
                    }
                }
                return json("status", "failed");
            case "cancelVPN.php":
                if (device == null || device.username.isEmpty())
                    return "No subscription";
                device.username = "";
                device.password = "";
                device.trial = "no trial";
                return "Cancelled";
            case "chargeVPN.php":
                return "Payment is not available here.";
            case "paypal/index.html":
                return "<html><body><p>Payment is not available here.</p></body></html>";
            default:
                return null;
        }
    }

    private Device login(String username, String password) {
        for (Device user : devices.values()) {
            if (!user.username.isEmpty() && user.username.equals(username) && user.password.equals(password))
                return user;
        }
        return null;
    }

    private void mail(String to, String text) {
        String mail = "Mail to " + to + ": " + text;
        mailLog.add(mail);
        System.out.println(mail);
    }

    private static String json(String... keysAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.append(i == 0 ? "" : ",").append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
        }
        return json.append('}').toString();
    }

    private static String quote(String value) {
        return value == null ? "null" : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
