/*
 * Keeps tokens, open sockets and identify messages only in memory, for the life of the object.
 * Each connect replaces the device's token, so an older token then gets 401 on /ws.
 */
package se.talvitec.mumla.stub;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;

import se.talvitec.mumla.ezvox.EzvoxConfig;

/**
 * STAND-IN for the EZVOX API server, which can't be had here: okhttp's MockWebServer on 127.0.0.1
 * with a dispatcher of ours, each reply computed from the request and the stand-in's state.
 * POST /api/device/connect issues a fresh token for the device and keeps it; GET /api/app/version
 * offers the version a run or test set; GET /download/ serves that version's file;
 * /ws?token= upgrades to a WebSocket for an issued token only, keeps each device's identify
 * message, and can send messages to a device.
 */
public class EzvoxApiStandIn extends Dispatcher {

    private final MockWebServer server = new MockWebServer();
    /** device id -> its current token */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** device id -> its open WebSocket */
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final List<JSONObject> identifies = new CopyOnWriteArrayList<>();
    private volatile JSONObject offer = new JSONObject();
    private volatile byte[] offerFile = new byte[0];

    public EzvoxApiStandIn() throws IOException {
        server.setDispatcher(this);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The base URL to give the app as the setting ezvox.api. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * Points the app at this machine: the elements of API_URLS and MUMBLE_HOSTS take, in order,
     * the comma-separated values of the settings ezvox.api and ezvox.voice; the last value fills
     * the rest.
     */
    public static void useLocalSettings() {
        fill(EzvoxConfig.API_URLS, System.getProperty("ezvox.api"));
        fill(EzvoxConfig.MUMBLE_HOSTS, System.getProperty("ezvox.voice"));
    }

    private static void fill(String[] target, String setting) {
        String[] values = setting.split(",");
        for (int i = 0; i < target.length; i++) {
            target[i] = values[Math.min(i, values.length - 1)].trim();
        }
    }

    /** Offers a version: its codes, whether it is forced, its name and notes, and its file. */
    public void offerVersion(int versionCode, int minVersionCode, boolean force, String name,
            String changelog, byte[] file) throws Exception {
        offer = new JSONObject().put("version_code", versionCode).put("min_version_code", minVersionCode)
                .put("force_update", force).put("version_name", name).put("changelog", changelog)
                .put("download_url", url() + "/download/EZVOX-" + name + ".apk");
        offerFile = file;
    }

    public String tokenOf(String deviceId) {
        return tokens.get(deviceId);
    }

    public List<JSONObject> identifies() {
        return identifies;
    }

    /** Sends a message to the device's WebSocket; false when it has none open. */
    public boolean send(String deviceId, JSONObject message) {
        WebSocket socket = sockets.get(deviceId);
        return socket != null && socket.send(message.toString());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath();
            if (path.equals("/api/device/connect") && "POST".equals(request.getMethod())) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                String deviceId = body.getString("device_id");
                String token = UUID.randomUUID().toString();
                tokens.put(deviceId, token);
                return json(new JSONObject().put("token", token).put("device_id", deviceId)
                        .put("callsign", body.getString("callsign")));
            }
            if (path.equals("/api/app/version")) {
                return json(offer);
            }
            if (path.startsWith("/download/") && offer.has("download_url")
                    && offer.getString("download_url").endsWith(path)) {
                return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                        .setBody(new Buffer().write(offerFile));
            }
            if (path.equals("/ws")) {
                String token = request.getRequestUrl().queryParameter("token");
                String deviceId = deviceOf(token);
                if (deviceId == null) return new MockResponse().setResponseCode(401);
                return new MockResponse().withWebSocketUpgrade(new DeviceSocket(deviceId));
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    private String deviceOf(String token) {
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            if (entry.getValue().equals(token)) return entry.getKey();
        }
        return null;
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private class DeviceSocket extends WebSocketListener {
        private final String deviceId;

        DeviceSocket(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.put(deviceId, webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                if ("identify".equals(message.optString("type"))) identifies.add(message);
            } catch (Exception ignored) {
                // Not JSON: nothing to keep
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(deviceId, webSocket);
            webSocket.close(code, null);
        }
    }
}
