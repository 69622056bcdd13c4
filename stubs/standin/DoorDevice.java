// Stand-in for a door intercom device on the LAN, for runs and tests on this machine only. It
// multicasts signed hip-status packets to 235.255.255.241:8004 over loopback (one a second, and on
// sendStatus()), and serves the device's HTTPS REST API with digest auth on 127.0.0.1: system info,
// switch caps/status/ctrl (switch actions are recorded) and camera snapshot/MJPEG stream (solid
// colour JPEG frames). The status announces a multicast stream (group, codecs and ports as the
// app's SDP expects: JPEG video, PCMU audio) but the stand-in sends no media to it. Plain Java
// (JDK, Gson); no android.* and no app classes.
//
//   DoorDevice door = new DoorDevice(serial, name, accessKey, httpsPort, user, password);
//   door.start(); ... door.switchEvents() ... door.stop();
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DoorDevice {

    public static final String STATUS_GROUP = "235.255.255.241";
    public static final int STATUS_PORT = 8004;
    public static final String REALM = "HTTP API";
    public static final String SW_VERSION = "2.10.0.1";
    public static final String HW_VERSION = "1.0";
    public static final String VARIANT = "Door intercom stand-in";
    /** The announced multicast stream: RTP/AVP 26 (JPEG) video and 0 (PCMU) audio. */
    public static final String MEDIA_GROUP = "235.255.255.245";
    public static final int VIDEO_PORT = 8008;
    public static final int AUDIO_PORT = 8006;
    /** Switches 1..SWITCHES; a trigger keeps a switch active for SWITCH_ON_SECONDS. */
    public static final int SWITCHES = 2;
    public static final int SWITCH_ON_SECONDS = 5;

    private static final String STORE_PASSWORD = "door-stand-in";
    private static KeyStore sKeyStore;

    private final String mSerial;
    private final String mName;
    private final String mAccessKey;
    private final int mHttpsPort;
    private final String mUser;
    private final String mPassword;
    private final String mSession = UUID.randomUUID().toString().substring(0, 8);
    private final String mNonce = hex(random(16));
    private final Gson mGson = new Gson();

    private int mSeq;
    private boolean mPrivateCall;
    private int mColour = 0x2060A0;
    private final long[] mSwitchActiveUntil = new long[SWITCHES + 1];
    private final List<String> mSwitchEvents = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> mJpegs = new HashMap<>();

    private volatile boolean mRunning;
    private MulticastSocket mSocket;
    private ScheduledExecutorService mTimer;
    private ExecutorService mPool;
    private HttpsServer mServer;

    /**
     * @param user     the digest user the app sends ("$ICU$" + its ICU name)
     * @param password the digest password the app sends (see HeliosApiManagerFactory.getPassword)
     */
    public DoorDevice(String serial, String name, String accessKey, int httpsPort, String user, String password) {
        mSerial = serial;
        mName = name;
        mAccessKey = accessKey;
        mHttpsPort = httpsPort;
        mUser = user;
        mPassword = password;
    }

    /** Args: serial name accessKey httpsPort user password. Runs until killed. */
    public static void main(String[] args) throws Exception {
        DoorDevice device = new DoorDevice(args[0], args[1], args[2], Integer.parseInt(args[3]), args[4], args[5]);
        device.start();
        System.out.println("Door device " + args[0] + " on https://127.0.0.1:" + args[3]
                + ", hip-status to " + STATUS_GROUP + ":" + STATUS_PORT);
        Thread.currentThread().join();
    }

    public synchronized void start() throws Exception {
        mRunning = true;
        mSocket = new MulticastSocket();
        mSocket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        mSocket.setTimeToLive(1);
        mJpegs.computeIfAbsent("640x480", k -> jpeg(640, 480));
        mPool = Executors.newCachedThreadPool();
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mHttpsPort), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mPool);
        mServer.start();
        mTimer = Executors.newSingleThreadScheduledExecutor();
        mTimer.scheduleAtFixedRate(() -> {
            try {
                sendStatus();
            } catch (IOException e) {
                System.err.println("DoorDevice: hip-status not sent: " + e);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        mRunning = false;
        mTimer.shutdownNow();
        mServer.stop(0);
        mPool.shutdownNow();
        mSocket.close();
    }

    /** Multicasts one hip-status packet now. Every packet has the next seq. */
    public synchronized void sendStatus() throws IOException {
        byte[] data = statusPacket().getBytes();
        mSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(STATUS_GROUP), STATUS_PORT));
    }

    /** The hip-status text, with the next seq, signed with the access key. */
    synchronized String statusPacket() {
        mSeq++;
        String text = "hip/1.0\r\n"
                + "message:hip-status\r\n"
                + "seq:" + mSeq + "\r\n"
                + "session:" + mSession + "\r\n"
                + "sw-version:" + SW_VERSION + "\r\n"
                + "serial-number:" + mSerial + "\r\n"
                + "variant:" + VARIANT + "\r\n"
                + "description:" + mName + "\r\n"
                + "ip-address:127.0.0.1\r\n"
                + "http-port:0\r\n"
                + "https-port:" + mHttpsPort + "\r\n"
                + "sip-uri:sip:" + mSerial + "@127.0.0.1\r\n"
                + "mcast-addr:" + MEDIA_GROUP + "\r\n"
                + "video-codec:jpeg\r\n"
                + "video-port:" + VIDEO_PORT + "\r\n"
                + "video-resolution:640x480\r\n"
                + "video-framerate:10\r\n"
                + "audio-codec:pcmu\r\n"
                + "audio-port:" + AUDIO_PORT + "\r\n"
                + "camera:1\r\n"
                + "private-call:" + (mPrivateCall ? 1 : 0) + "\r\n";
        return text + "auth:" + base64Sha1(text + base64Sha1(mAccessKey)) + "\r\n";
    }

    /** A private call on the device; announced at once. */
    public void setPrivateCall(boolean privateCall) throws IOException {
        synchronized (this) {
            mPrivateCall = privateCall;
        }
        sendStatus();
    }

    /** The colour (0xRRGGBB) of the camera's next pictures. */
    public synchronized void setColour(int rgb) {
        mColour = rgb;
        mJpegs.clear();
    }

    /** Switch actions received, in order, as "switchId action", e.g. "1 trigger". */
    public List<String> switchEvents() {
        synchronized (mSwitchEvents) {
            return new ArrayList<>(mSwitchEvents);
        }
    }

    public synchronized boolean isSwitchActive(int switchId) {
        return mSwitchActiveUntil[switchId] > System.currentTimeMillis();
    }

    public synchronized int seq() {
        return mSeq;
    }

    public String session() {
        return mSession;
    }

    // ---- REST API ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Digest realm=\"" + REALM + "\", nonce=\"" + mNonce + "\", qop=\"auth\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Map<String, String> params = params(exchange);
            switch (exchange.getRequestURI().getPath()) {
                case "/api/system/info":
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("deviceName", mName);
                    info.put("hwVersion", HW_VERSION);
                    info.put("serialNumber", mSerial);
                    info.put("buildType", "release");
                    info.put("swVersion", SW_VERSION);
                    info.put("variant", VARIANT);
                    json(exchange, result(info));
                    break;
                case "/api/switch/caps":
                case "/api/switch/status":
                    boolean caps = exchange.getRequestURI().getPath().endsWith("caps");
                    Integer only = switchParam(exchange, params);
                    if (only == null && params.containsKey("switch")) {
                        break;
                    }
                    List<Map<String, Object>> switches = new ArrayList<>();
                    for (int id = 1; id <= SWITCHES; id++) {
                        if (only != null && only != id) {
                            continue;
                        }
                        Map<String, Object> s = new LinkedHashMap<>();
                        s.put("switch", id);
                        // Every switch reports the same fixed caps here: enabled, monostable,
                        // SWITCH_ON_SECONDS and normal. A real intercom reports each switch's own
                        // configured mode and duration.
                        if (caps) {
                            s.put("enabled", true);
                            s.put("mode", "monostable");
                            s.put("switchOnDuration", SWITCH_ON_SECONDS);
                            s.put("type", "normal");
                        } else {
                            s.put("active", isSwitchActive(id));
                        }
                        switches.add(s);
                    }
                    json(exchange, result(Collections.singletonMap("switches", switches)));
                    break;
                case "/api/switch/ctrl":
                    Integer id = switchParam(exchange, params);
                    if (id == null) {
                        if (!params.containsKey("switch")) {
                            json(exchange, error(11, "switch", "missing mandatory parameter"));
                        }
                        break;
                    }
                    String action = params.get("action");
                    long until = "trigger".equals(action) ? System.currentTimeMillis() + SWITCH_ON_SECONDS * 1000L
                            : "on".equals(action) ? Long.MAX_VALUE : "off".equals(action) ? 0 : -1;
                    if (until < 0) {
                        json(exchange, error(12, "action", "invalid parameter value"));
                        break;
                    }
                    synchronized (this) {
                        mSwitchActiveUntil[id] = until;
                    }
                    mSwitchEvents.add(id + " " + action);
                    json(exchange, Collections.singletonMap("success", true));
                    break;
                case "/api/camera/snapshot":
                    camera(exchange, params);
                    break;
                // Any path not handled above gets error 1 here, though a real intercom's API
                // offers more functions than these.
                default:
                    json(exchange, error(1, null, "function is not supported"));
            }
        } catch (IOException e) {
            // The client went away (e.g. it stopped reading the stream).
        } finally {
            exchange.close();
        }
    }

    /** The "switch" parameter, or null if absent; an invalid one is answered with an error. */
    private Integer switchParam(HttpExchange exchange, Map<String, String> params) throws IOException {
        String value = params.get("switch");
        if (value == null) {
            return null;
        }
        try {
            int id = Integer.parseInt(value);
            if (id >= 1 && id <= SWITCHES) {
                return id;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        json(exchange, error(12, "switch", "invalid parameter value"));
        return null;
    }

    /** One JPEG without fps; with fps, an MJPEG multipart stream at that rate until the client leaves. */
    private void camera(HttpExchange exchange, Map<String, String> params) throws IOException {
        // Any width and height are drawn here, defaulting to 640x480, whereas a real camera
        // supports only a fixed set of resolutions.
        int width = Integer.parseInt(params.getOrDefault("width", "640"));
        int height = Integer.parseInt(params.getOrDefault("height", "480"));
        String fps = params.get("fps");
        if (fps == null) {
            byte[] jpeg = picture(width, height);
            exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, jpeg.length);
            exchange.getResponseBody().write(jpeg);
            return;
        }
        long period = 1000L / Math.max(1, Integer.parseInt(fps));
        exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        while (mRunning) {
            byte[] jpeg = picture(width, height);
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(jpeg);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized byte[] picture(int width, int height) {
        return mJpegs.computeIfAbsent(width + "x" + height, k -> jpeg(width, height));
    }

    private byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), mColour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Map<String, Object> result(Object result) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("result", result);
        return answer;
    }

    private static Map<String, Object> error(int code, String param, String description) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        if (param != null) {
            error.put("param", param);
        }
        error.put("description", description);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", false);
        answer.put("error", error);
        return answer;
    }

    private void json(HttpExchange exchange, Object answer) throws IOException {
        byte[] body = mGson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Query and form parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[]{query, form}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    // ---- digest auth (RFC 2617, qop=auth, MD5) ----

    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private boolean authorized(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Authorization", Collections.emptyList())) {
            if (!header.regionMatches(true, 0, "Digest ", 0, 7)) {
                continue;
            }
            Map<String, String> p = new HashMap<>();
            Matcher m = PARAM.matcher(header.substring(7));
            while (m.find()) {
                p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
            }
            String uri = p.getOrDefault("uri", "");
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            boolean sameUri = uri.equals(path) || uri.equals(path + "?" + query);
            String ha1 = md5(mUser + ":" + REALM + ":" + mPassword);
            String ha2 = md5(exchange.getRequestMethod() + ":" + uri);
            String expected = md5(ha1 + ":" + mNonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
            if (mUser.equals(p.get("username")) && REALM.equals(p.get("realm")) && mNonce.equals(p.get("nonce"))
                    && "auth".equals(p.get("qop")) && sameUri && expected.equals(p.get("response"))) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers ----

    private static String md5(String text) {
        return hex(digest("MD5", text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** As the app signs packets: Base64 of SHA-1 over the text in the default charset. */
    static String base64Sha1(String text) {
        return Base64.getEncoder().encodeToString(digest("SHA-1", text.getBytes(Charset.defaultCharset())));
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] random(int n) {
        byte[] bytes = new byte[n];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /** A self-signed certificate, made once per JVM with the JDK's keytool. */
    private static synchronized SSLContext sslContext() throws Exception {
        if (sKeyStore == null) {
            File file = File.createTempFile("door", ".p12");
            file.delete();
            Process keytool = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "door", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                store.load(in, STORE_PASSWORD.toCharArray());
            }
            file.delete();
            sKeyStore = store;
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(sKeyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
