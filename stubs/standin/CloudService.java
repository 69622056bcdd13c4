// Stand-in for the cloud service that the My2n login talks to (My2nManager.apiCall with the URLs of
// My2nGetConfigAsyncTask and My2nGetContactsAsyncTask). It is an HTTPS server on 127.0.0.1:443 with a
// self-signed certificate, reached through the cloud host names, which the test network namespace
// maps to 127.0.0.1. It asks for digest auth whose password is the SHA-256 hex of the account's
// password plus the app's salt, as My2nManager.apiCall computes it, and serves each account of its
// data file: .../hipmo/proxy the SIP account and .../hipmo/network the phonebook. The data file is
// read at every request, so a change to it shows at the app's next download.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudService {
    private static final String PATH = "/middleware/api/hipmo/";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private final File mDataFile;
    private final Set<String> mNonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpsServer mServer;

    public CloudService(File dataFile) {
        mDataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        new CloudService(new File(args.length > 0 ? args[0] : "stubs/standin/cloud-accounts.json")).start();
        System.out.println("Cloud stand-in on https://127.0.0.1:443" + PATH);
    }

    public void start() throws IOException, GeneralSecurityException, InterruptedException {
        // Binds to loopback only and serves a key pair that sslContext makes at each start, valid
        // for two days. A client that checks the chain against the system's trusted roots rejects
        // this certificate, which it would not do with the public service.
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(mDataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String realm = data.get("realm").getAsString();
        JsonObject account = authorizedAccount(exchange, data, realm);
        if (account == null) {
            String nonce = new java.math.BigInteger(128, mRandom).toString(16);
            mNonces.add(nonce);
            exchange.getResponseHeaders().add("WWW-Authenticate",
                    "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        String resource = exchange.getRequestURI().getPath().substring(PATH.length());
        JsonObject answer = new JsonObject();
        if (resource.equals("proxy")) {
            JsonObject sip = account.getAsJsonObject("sip").deepCopy();
            sip.addProperty("sip_hash", hex("SHA-256", sip.toString()));
            answer.add("sip", sip);
        } else if (resource.equals("network")) {
            JsonObject phonebook = new JsonObject();
            phonebook.add("contacts", account.getAsJsonArray("contacts"));
            answer.add("phonebook", phonebook);
        } else {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    /** The account whose digest answer in the Authorization header is right, or null. */
    private JsonObject authorizedAccount(HttpExchange exchange, JsonObject data, String realm) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        Matcher matcher = PARAM.matcher(header.substring(7));
        while (matcher.find()) {
            params.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        if (!realm.equals(params.get("realm")) || !mNonces.contains(params.get("nonce"))
                || !exchange.getRequestURI().getPath().equals(params.get("uri"))) {
            return null;
        }
        String salt = data.get("salt").getAsString();
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            String user = account.get("user").getAsString();
            if (!user.equals(params.get("username"))) {
                continue;
            }
            String password = hex("SHA-256", account.get("password").getAsString() + salt);
            String ha1 = hex("MD5", user + ":" + realm + ":" + password);
            String ha2 = hex("MD5", exchange.getRequestMethod() + ":" + params.get("uri"));
            String expected = hex("MD5", ha1 + ":" + params.get("nonce") + ":" + params.get("nc") + ":"
                    + params.get("cnonce") + ":" + params.get("qop") + ":" + ha2);
            return expected.equals(params.get("response")) ? account : null;
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A TLS context with a key pair and self-signed certificate that keytool makes for this run. */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException, InterruptedException {
        File store = File.createTempFile("cloud-standin", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=cloud.example", "-ext", "SAN=dns:cloud.example,dns:service.example",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD))
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
