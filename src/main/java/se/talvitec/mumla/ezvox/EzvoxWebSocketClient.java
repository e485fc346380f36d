/*
 * Keeps one WebSocket open to the EZVOX server, authenticated by the stored token, and delivers
 * JSON messages to a listener on the main thread. connect() arms the client and opens a socket;
 * disconnect() disarms it and closes the current one. On open the client sends an identify message
 * with the device ID and callsign. On close or failure it schedules another attempt with a delay
 * that grows 5 s per try. The socket, the running flag, the retry count and the last working base
 * URL are shared between OkHttp's threads and the main thread. Reconnects are guarded so that only
 * the current socket can trigger one.
 */
package se.talvitec.mumla.ezvox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * WebSocket client ke server EZVOX.
 *
 * Features:
 *   - Ping heartbeat every 20s (keep-alive)
 *   - Auto-reconnect up to 20 times (5s steps, max 60s)
 *   - Falls back to the primary domain after a failure
 *   - Device identity sent on connect
 *   - Android 5.x SSL trust
 */
public class EzvoxWebSocketClient {

    private static final String TAG = "EzvoxWS";
    /**
     * Step of the linear backoff: attempt n waits 5000 × n ms, capped at 60000, so attempts from
     * the 12th onward wait a full minute.
     */
    private static final int RECONNECT_DELAY_MS = 5000;
    /**
     * After 20 scheduled attempts without an open socket in between, retries stop until connect()
     * is called again.
     */
    private static final int MAX_RECONNECT = 20;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Written from the socket's threads as well as the main thread
    private volatile WebSocket webSocket;
    /**
     * OkHttp sends a ping every 20 s, which keeps idle connections alive and lets a dead
     * connection be reported as a failure.
     */
    private OkHttpClient client;
    private MessageListener listener;
    /**
     * Cleared by disconnect(); doConnect and scheduleReconnect both check it, so a task already
     * queued does nothing after disconnect.
     */
    private volatile boolean running = false;
    private volatile int reconnectCount = 0;
    private volatile String activeBaseUrl = null;
    /**
     * One fixed instance, so removeCallbacks in connect() and disconnect() can cancel a pending
     * retry.
     */
    private final Runnable reconnectTask = new Runnable() {
        public void run() { doConnect(); }
    };

    public interface MessageListener {
        void onMessage(String type, JSONObject msg);
        void onConnected();
        void onDisconnected();
    }

    public EzvoxWebSocketClient(Context context) {
        this.context = context;
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS);

        // Android 5.x: own TLS context with the platform's certificate checks; OkHttp's own
        // host name check stays
        if (Build.VERSION.SDK_INT <= 21) {
            try {
                final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store makes the factory use the platform's installed certificate
                // authorities.
                tmf.init((KeyStore) null);
                final X509TrustManager platformTrust = (X509TrustManager) tmf.getTrustManagers()[0];
                final SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{platformTrust}, new SecureRandom());
                // OkHttp needs the trust manager alongside the socket factory; only the TLS setup
                // changes, not the host name check.
                builder.sslSocketFactory(sc.getSocketFactory(), platformTrust);
                Log.w(TAG, "Android 5.x: own TLS context for WS");
            } catch (Exception e) {
                Log.e(TAG, "SSL setup failed: " + e.getMessage());
            }
        }

        client = builder.build();
    }

    /**
     * Listener calls are always posted to the main looper, so it may touch UI directly.
     */
    public void setListener(MessageListener l) { listener = l; }

    /**
     * Resets the retry budget and drops any pending retry before opening a new socket; the
     * previous socket is not closed here.
     */
    public void connect() {
        running = true;
        reconnectCount = 0;
        mainHandler.removeCallbacks(reconnectTask);
        doConnect();
    }

    // Synchronized with reconnectIfCurrent, so a quick failure sees its socket assigned
    private synchronized void doConnect() {
        if (!running) return;

        final SharedPreferences prefs = context.getSharedPreferences("ezvox_auth", Context.MODE_PRIVATE);
        final String token = prefs.getString("auth_token", "");
        // Without a token no socket is opened and no retry is scheduled; only a later connect()
        // tries again.
        if (token.isEmpty()) { Log.w(TAG, "No token"); return; }

        // Use the last working base URL, else the first one
        final String base = (activeBaseUrl != null) ? activeBaseUrl : EzvoxConfig.API_URLS[0];
        final String wsUrl = base.replace("https://", "wss://").replace("http://", "ws://")
                + "/ws?token=" + token;
        // Log only the part before the token
        Log.i(TAG, "WS connecting: " + wsUrl.substring(0, Math.min(wsUrl.indexOf("?token="), 50)));

        final Request request = new Request.Builder().url(wsUrl).build();

        // The assignment happens under the lock, so callbacks reaching reconnectIfCurrent on
        // OkHttp's threads see this socket as current.
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response resp) {
                Log.i(TAG, "WS connected");
                // A successful open restores the full retry budget and remembers this base URL for
                // later attempts.
                reconnectCount = 0;
                activeBaseUrl = base;

                // Send identify
                try {
                    final String deviceId = DeviceIdentity.getDeviceId(context);
                    final String callsign = prefs.getString("callsign", "");
                    final JSONObject identify = new JSONObject();
                    identify.put("type", "identify");
                    identify.put("device_id", deviceId);
                    identify.put("callsign", callsign);
                    ws.send(identify.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Identify error", e);
                }

                mainHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null) listener.onConnected();
                    }
                });
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    // Parsing runs on OkHttp's thread; text that is not JSON is logged and
                    // dropped, and a message without type is delivered with an empty type.
                    final JSONObject msg = new JSONObject(text);
                    final String type = msg.optString("type", "");
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (listener != null) listener.onMessage(type, msg);
                        }
                    });
                } catch (Exception e) { Log.e(TAG, "WS parse error", e); }
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {}

            @Override
            public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                Log.w(TAG, "WS closed: " + code);
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null) listener.onDisconnected();
                    }
                });
                reconnectIfCurrent(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response resp) {
                Log.e(TAG, "WS failed: " + t.getMessage());
                // Fall back to the primary domain on next attempt
                if (base.equals(activeBaseUrl)) activeBaseUrl = null;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null) listener.onDisconnected();
                    }
                });
                reconnectIfCurrent(ws);
            }
        });
    }

    // A socket that disconnect or a later connect replaced neither clears nor reconnects
    private synchronized void reconnectIfCurrent(WebSocket ws) {
        // A socket closed by disconnect() or replaced by a newer connect no longer equals
        // webSocket, so its events schedule nothing.
        if (ws == webSocket) { webSocket = null; scheduleReconnect(); }
    }

    private void scheduleReconnect() {
        // Counts attempts since the last successful open; for example the third retry waits 15000
        // ms.
        if (!running || reconnectCount >= MAX_RECONNECT) return;
        reconnectCount++;
        final long delay = Math.min(RECONNECT_DELAY_MS * reconnectCount, 60000);
        Log.i(TAG, "WS reconnect in " + delay + "ms");
        mainHandler.postDelayed(reconnectTask, delay);
    }

    public void disconnect() {
        running = false;
        mainHandler.removeCallbacks(reconnectTask);
        // The field is cleared right after close, so the later onClosed for this socket fails the
        // current-socket check and does not reconnect.
        if (webSocket != null) { webSocket.close(1000, "disconnect"); webSocket = null; }
    }

    /**
     * True from the moment a socket is created until it closes, fails or is dropped, so also while
     * the handshake is still pending.
     */
    public boolean isConnected() { return webSocket != null; }
}
