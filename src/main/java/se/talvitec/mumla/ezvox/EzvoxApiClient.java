/*
 * Posts a JSON body with the callsign and device id to each configured API base URL in turn until
 * one replies with a token, stores that token and the callsign in the "ezvox_auth" preferences,
 * and reports exactly once through the callback, on the caller's thread.
 */
package se.talvitec.mumla.ezvox;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Tells the EZVOX API about a connect and keeps the token it returns, which the WebSocket client
 * uses. Blocking: call it off the main thread.
 */
public class EzvoxApiClient {

    private static final String TAG = "EzvoxApi";
    private final Context context;

    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    public EzvoxApiClient(Context context) {
        this.context = context;
    }

    /**
     * Tries the API base URLs in order; the first that answers gets the connect.
     */
    public void connect(String callsign, ApiCallback cb) {
        for (String baseUrl : EzvoxConfig.API_URLS) {
            try {
                JSONObject body = new JSONObject();
                body.put("callsign", callsign);
                body.put("device_id", DeviceIdentity.getDeviceId(context));

                // Each try waits up to 5 s to connect and up to 5 s for each read, so an
                // unresponsive URL delays the next one by about that much.
                HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/api/device/connect").openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();

                // getInputStream throws IOException on an error status, so a non-success reply
                // also moves on to the next URL.
                BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
                r.close();

                // A reply without a "token" field throws JSONException here and counts as a failed
                // server.
                JSONObject json = new JSONObject(sb.toString());
                // The token is stored before onSuccess runs, so listeners on these preferences,
                // such as MumlaActivity's, see it as soon as apply updates memory.
                context.getSharedPreferences("ezvox_auth", Context.MODE_PRIVATE).edit()
                        .putString("auth_token", json.getString("token"))
                        .putString("callsign", callsign)
                        .apply();
                cb.onSuccess(json);
                return;
            } catch (Exception e) {
                // Any failure on this URL is logged and the loop tries the next one.
                Log.w(TAG, "Connect failed: " + baseUrl + " - " + e.getMessage());
            }
        }
        // Reached only when every URL failed, or when the URL list is empty.
        cb.onError("No API server answered");
    }
}
