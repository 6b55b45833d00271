// Stand-in for the firmware server on 127.0.0.1 (see the class comment below); not a class of the app.
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the vendor's firmware server: POST {base}/GetLastFirmware with the app's JSON
 * ({"protocol","sn","type","sVersion"}) on 127.0.0.1, a free port. start() points the app at it
 * through the system property "firmware.server.url" (read by HttpManager).
 * <p>
 * Catalogue (a .properties file, default stubs/firmware/catalogue.properties), one entry per
 * channel ("www" or "beta", the posted "type"):
 * <pre>
 *   www.version = SSQ11-11.108.0.4.999   the newest firmware of the channel
 *   www.url     = https://s3-...amazonaws.com/bucket/update_IY01_..._1_....zip   (what the app
 *                 downloads with SugrAWSS3Manager: host/bucket/key; the 4th "_" part of the
 *                 URL is the firmware's OTA protocol version)
 *   www.notes   = release notes
 *   www.file    = the firmware package, relative to the catalogue; its SHA-256 (lower-case hex)
 *                 is "Hash"; empty Hash while the file is missing
 * </pre>
 * The answer is {"Url","RNote","Hash","SVersion"} of the entry when its version is newer than
 * sVersion (same first part, later numbers), else {"Url":""}.
 */
public class FirmwareServer {
    public static final String PROPERTY = "firmware.server.url";
    public static final File CATALOGUE = new File("stubs/firmware/catalogue.properties");

    private final HttpServer server;
    private final File catalogue;
    private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());

    private FirmwareServer(File catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/GetLastFirmware", exchange -> {
            byte[] out;
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                requests.add(request);
                out = answer(request.optString("type"), request.optString("sVersion")).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                out = new byte[0];
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out);
            }
        });
        server.start();
    }

    /** Starts on 127.0.0.1 and sets the app's server address. */
    public static FirmwareServer start(File catalogue) throws IOException {
        FirmwareServer firmwareServer = new FirmwareServer(catalogue);
        System.setProperty(PROPERTY, "http://127.0.0.1:" + firmwareServer.server.getAddress().getPort() + "/");
        return firmwareServer;
    }

    public void stop() {
        System.clearProperty(PROPERTY);
        server.stop(0);
    }

    /** The JSON bodies posted so far, oldest first. */
    public List<JSONObject> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private JSONObject answer(String channel, String asked) throws JSONException {
        JSONObject answer = new JSONObject().put("Url", "");
        Properties entries = new Properties();
        try (InputStream in = new FileInputStream(catalogue)) {
            entries.load(in);
        } catch (IOException e) {
            return answer;
        }
        String version = entries.getProperty(channel + ".version");
        if (version == null || !newer(version, asked)) {
            return answer;
        }
        String file = entries.getProperty(channel + ".file", "");
        return answer.put("Url", entries.getProperty(channel + ".url", ""))
                .put("RNote", entries.getProperty(channel + ".notes", ""))
                .put("Hash", file.isEmpty() ? "" : sha256(new File(catalogue.getAbsoluteFile().getParentFile(), file)))
                .put("SVersion", version);
    }

    /** "SSQ11-11.108.0.4.999" is newer than "SSQ11-11.108.0.2.999"; other products never are. */
    static boolean newer(String candidate, String asked) {
        String[] a = candidate.split("\\."), b = asked.split("\\.");
        if (a.length != b.length || !a[0].equals(b[0])) {
            return false;
        }
        try {
            for (int i = 1; i < a.length; i++) {
                int c = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
                if (c != 0) {
                    return c > 0;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    private static String sha256(File file) {
        if (!file.isFile()) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
