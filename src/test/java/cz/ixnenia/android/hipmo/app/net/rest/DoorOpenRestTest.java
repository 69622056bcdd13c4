/*
 * Tests the REST side of door devices: a DoorDevice found on the LAN and asked to trigger switch
 * 1, display image PUT and DELETE against a JDK HttpServer that records each request, conversion
 * of replies by GsonOrStringConverter, and the uri field of a digest Authorization answer.
 * Asynchronous calls are finished by running the app in 100 ms steps for at most 100 rounds, about
 * 10 seconds, while a callback captures the result.
 */
package cz.ixnenia.android.hipmo.app.net.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.sun.net.httpserver.HttpServer;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.StartApp;
import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.net.rest.models.DisplayImage;
import cz.ixnenia.android.hipmo.app.net.rest.models.ResultBase;
import cz.ixnenia.android.hipmo.app.net.rest.models.SwitchCtrl;
import cz.ixnenia.android.hipmo.app.net.rest.utils.DigestAuthenticator;
import cz.ixnenia.android.hipmo.app.net.rest.utils.GsonOrStringConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;
import standin.DoorDevice;

/**
 * The door open of a call screen: a door device found by its hip-status multicast is asked over
 * HTTPS with digest auth to trigger switch 1.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorOpenRestTest {

    @Test
    public void openDoorOfDiscoveredDevice() throws Exception {
        StartApp.launch();
        // The same key as the DoorDevice's, so that its packets pass the auth check.
        App.get().getSettings().setHipAccessKey("door key");
        int port;
        // Binding to port 0 gets a free port from the system; the socket is closed at once so that
        // DoorDevice can listen on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        DoorDevice door = new DoorDevice("54-0001-0001", "Front door", "door key", port,
                HeliosApiManagerFactory.getAuthorizationUser(), HeliosApiManagerFactory.getAuthorizationPassword());
        door.start();
        try {
            HeliosDevice device = null;
            // The device row appears once its hip-status has been received and stored.
            for (int i = 0; i < 100 && device == null; i++) {
                StartApp.run(Duration.ofMillis(100));
                device = new Select().from(HeliosDevice.class).where("SerialNumber=?", "54-0001-0001").executeSingle();
            }
            assertNotNull(device);
            assertEquals("Front door", device.getDisplayName());
            assertEquals(port, device.httpsPort);

            // A one-element array lets the anonymous callback hand the result back, since a
            // captured local must be effectively final.
            final ResultBase[] answer = new ResultBase[1];
            HeliosApiManagerFactory.create(device).switchCtrl(1, "trigger", new HeliosRestApiCallback<SwitchCtrl>() {
                @Override public void onSuccess(SwitchCtrl switchCtrl, Response response) {
                    answer[0] = switchCtrl;
                }

                @Override public void onFailure(Response response, RetrofitError error, ResultBase result) {
                    // Any failure throws inside the callback instead of leaving answer empty.
                    throw new AssertionError("switch ctrl failed", error);
                }
            });
            for (int i = 0; i < 100 && answer[0] == null; i++) {
                StartApp.run(Duration.ofMillis(100));
            }
            assertTrue(answer[0].success);
            // switchEvents records each switch request as "<switch> <action>".
            assertEquals(Collections.singletonList("1 trigger"), door.switchEvents());
            assertTrue(door.isSwitchActive(1));
        } finally {
            door.stop();
        }
    }

    /** The display image is put and deleted at the device's path, each answered as success. */
    @Test
    public void displayImagePutAndDelete() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 picks a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is handled: each request is logged as "METHOD URI" and answered 200 with a
        // JSON success body.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HeliosRestApiManager manager = new HeliosRestApiManager("http://127.0.0.1:" + server.getAddress().getPort(), false, null);
            final List<ResultBase> answers = new ArrayList<>();
            HeliosRestApiCallback<DisplayImage> callback = new HeliosRestApiCallback<DisplayImage>() {
                @Override public void onSuccess(DisplayImage displayImage, Response response) {
                    answers.add(displayImage);
                }

                @Override public void onFailure(Response response, RetrofitError error, ResultBase result) {
                    throw new AssertionError("display image failed", error);
                }
            };
            // The overload with bytes sends PUT, and the one without sends DELETE with the display
            // as a query parameter.
            manager.displayImage("1", new byte[]{7}, callback);
            manager.displayImage("1", callback);
            for (int i = 0; i < 100 && answers.size() < 2; i++) {
                StartApp.run(Duration.ofMillis(100));
            }
            assertEquals(2, answers.size());
            // Compared as sets, since the two requests may reach the server in either order.
            assertEquals(new HashSet<>(Arrays.asList("PUT /api/display/image", "DELETE /api/display/image?display=1")),
                    new HashSet<>(requests));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void repliesAreConverted() throws Exception {
        GsonOrStringConverter converter = new GsonOrStringConverter(new Gson());
        // A JSON mime type is parsed into the model class.
        SwitchCtrl ok = (SwitchCtrl) converter.fromBody(reply("application/json; charset=utf-8", "{\"success\":true}"), SwitchCtrl.class);
        assertTrue(ok.success);
        // With no mime type at all the body is still parsed as JSON, error object included.
        SwitchCtrl refused = (SwitchCtrl) converter.fromBody(reply(null,
                "{\"success\":false,\"error\":{\"code\":12,\"param\":\"switch\",\"description\":\"no such switch\"}}"), SwitchCtrl.class);
        // The error's toString shows code, param and description.
        assertEquals("Error{code=12, param='switch', description='no such switch'}", String.valueOf(refused.error));
        // A String target gets the body unchanged, even though it begins like JSON.
        assertEquals("{\"a\":1}\nb", converter.fromBody(reply("text/plain", "{\"a\":1}\nb"), String.class));
    }

    /**
     * Test body whose length counts chars, the same as the UTF-8 byte count for the ASCII text
     * used here.
     */
    private static TypedInput reply(final String mimeType, final String text) {
        return new TypedInput() {
            @Override public String mimeType() {
                return mimeType;
            }

            @Override public long length() {
                return text.length();
            }

            @Override public InputStream in() {
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    @Test
    public void digestAnswerNamesTheWholeRequestUri() throws Exception {
        Request request = new Request.Builder().url("https://127.0.0.1/api/camera/snapshot?width=640&height=480").build();
        // A 401 with a Digest challenge that includes qop=auth, as a device sends it.
        com.squareup.okhttp.Response challenge = new com.squareup.okhttp.Response.Builder().request(request)
                .protocol(Protocol.HTTP_1_1).code(401)
                .header("WWW-Authenticate", "Digest realm=\"door\", nonce=\"abc\", qop=\"auth\"").build();
        String authorization = new DigestAuthenticator("user", "pw").authenticate(java.net.Proxy.NO_PROXY, challenge)
                .header("Authorization");
        // The uri must carry the query string as well as the path; the message shows the whole
        // header when it fails.
        assertTrue(authorization, authorization.contains("uri=\"/api/camera/snapshot?width=640&height=480\""));
    }
}
