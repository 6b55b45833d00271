/*
 * Stand-in for Amazon S3 as the AWS Android SDK's TransferUtility reaches it. It listens on
 * 127.0.0.1 as the JVM's HTTPS proxy (https.proxyHost / https.proxyPort): it takes the CONNECT
 * that HttpsURLConnection sends for the region's S3 host, answers the TLS handshake with a
 * self-signed certificate made here by the JDK's keytool (trusted through the JVM's default
 * SSL socket factory), and answers GET Object for the bucket "firmware" with the firmware files
 * that the firmware server stand-in's catalogue names ("*.file", the key is the file's name), with
 * the headers the SDK reads: Content-Length, Content-Range, ETag (the MD5 that the
 * SDK checks the body against), Last-Modified. A missing key answers 404 NoSuchKey. Nothing leaves
 * the machine. close() puts the JVM settings back.
 */
package s3stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class S3StandIn implements Closeable {
    public static final String BUCKET = "firmware";
    private static final char[] PASS = "s3-stand-in".toCharArray();

    /** Key to file: the catalogue's firmware files. */
    private final Map<String, File> objects = new HashMap<>();
    private final ServerSocket server;
    private final SSLContext tls;
    private final SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final Map<String, String> oldProps = new HashMap<>();
    /** Request lines seen, "GET host/path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** When not 0, every GET answers this status (an outage); 403 is not retried by the SDK. */
    public volatile int failStatus;

    /** Serves the files of the catalogue as the bucket "firmware"; the key store is made in workDir. */
    public S3StandIn(File catalogue, File workDir) throws Exception {
        Properties entries = new Properties();
        try (InputStream in = new FileInputStream(catalogue)) {
            entries.load(in);
        }
        for (String name : entries.stringPropertyNames()) {
            if (name.endsWith(".file")) {
                File file = new File(catalogue.getParentFile(), entries.getProperty(name));
                objects.put(file.getName(), file);
            }
        }
        KeyStore keys = keyStore(workDir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SSLContext trust = SSLContext.getInstance("TLS");
        trust.init(null, tmf.getTrustManagers(), null);

        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        setProp("https.proxyHost", "127.0.0.1");
        setProp("https.proxyPort", String.valueOf(server.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());
        Thread t = new Thread(this::acceptLoop, "s3-stand-in");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Map.Entry<String, String> e : oldProps.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
    }

    private void setProp(String key, String value) {
        oldProps.put(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    /** A PKCS12 store with one self-signed key for the S3 hosts of us-east-1, made once by keytool. */
    private static KeyStore keyStore(File workDir) throws Exception {
        File file = new File(workDir, "s3-stand-in.p12");
        if (!file.exists()) {
            workDir.mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "s3", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-dname", "CN=s3.amazonaws.com", "-validity", "3650",
                    "-ext", "SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:s3.us-east-1.amazonaws.com,dns:*.s3.us-east-1.amazonaws.com",
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASS);
        }
        return ks;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s), "s3-stand-in-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Takes the proxy CONNECT, then answers HTTP requests over TLS on the tunnel. */
    private void serve(Socket raw) {
        try (Socket s = raw) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] connect = readLine(in).split(" ");
            readHeaders(in);
            OutputStream out = s.getOutputStream();
            if (!"CONNECT".equals(connect[0])) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true);
            ssl.setUseClientMode(false);
            InputStream sin = new BufferedInputStream(ssl.getInputStream());
            OutputStream sout = ssl.getOutputStream();
            String line;
            while ((line = readLine(sin)) != null && !line.isEmpty()) {
                Map<String, String> headers = readHeaders(sin);
                answer(line.split(" ")[0], line.split(" ")[1], headers, sout);
                sout.flush();
            }
        } catch (Exception e) {
            // the client closed the tunnel
        }
    }

    private void answer(String method, String target, Map<String, String> headers, OutputStream out) throws Exception {
        String host = headers.getOrDefault("host", "");
        requests.add(method + " " + host + target);
        String path = URLDecoder.decode(target.split("\\?")[0], "UTF-8").substring(1);
        String bucket;
        if (host.startsWith(BUCKET + ".")) {
            bucket = BUCKET;
        } else {
            bucket = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
            path = path.substring(Math.min(path.length(), bucket.length() + 1));
        }
        File file = objects.get(path);
        if (failStatus != 0) {
            error(out, failStatus, "AccessDenied", "Access Denied");
        } else if (!BUCKET.equals(bucket) || file == null || !file.isFile()) {
            error(out, 404, "NoSuchKey", "The specified key does not exist.");
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            long from = 0;
            String range = headers.get("range");
            if (range != null && range.startsWith("bytes=")) {
                from = Long.parseLong(range.substring(6, range.indexOf('-')));
            }
            StringBuilder h = new StringBuilder(range == null ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 206 Partial Content\r\n");
            if (range != null) {
                h.append("Content-Range: bytes ").append(from).append('-').append(body.length - 1).append('/').append(body.length).append("\r\n");
            }
            h.append("Content-Type: application/octet-stream\r\n")
                    .append("ETag: \"").append(md5(body)).append("\"\r\n")
                    .append("Last-Modified: ").append(httpDate(file.lastModified())).append("\r\n")
                    .append("Accept-Ranges: bytes\r\n");
            send(out, h, "HEAD".equals(method) ? new byte[0] : java.util.Arrays.copyOfRange(body, (int) from, body.length));
        }
    }

    private static void error(OutputStream out, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>0</RequestId></Error>";
        send(out, new StringBuilder("HTTP/1.1 " + status + " " + code + "\r\nContent-Type: application/xml\r\n"),
                xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, StringBuilder head, byte[] body) throws IOException {
        head.append("Date: ").append(httpDate(System.currentTimeMillis())).append("\r\n")
                .append("x-amz-request-id: 0\r\nServer: AmazonS3\r\nContent-Length: ").append(body.length).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    private static String md5(byte[] body) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** One CRLF line, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }
}
