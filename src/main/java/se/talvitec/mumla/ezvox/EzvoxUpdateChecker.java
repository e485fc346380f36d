/*
 * Checks the EZVOX server for a newer app version and, when one is required, offers it in a
 * dialog, downloads the APK and opens the system installer. Each URL in EzvoxConfig.API_URLS is
 * tried in turn on a single background thread. UI work is posted to the main looper. The version
 * check and the download share one single-thread executor, so they never run at once.
 * latestVersionCode carries the version from the check to the download, which stores it with a
 * timestamp to suppress a repeat prompt within the next hour. Every path that does not end in
 * launching the installer reports onNoUpdate, so the caller can continue.
 */
package se.talvitec.mumla.ezvox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class EzvoxUpdateChecker {

    private static final String TAG = "EzvoxUpdate";
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread: a download started from the dialog queues behind any check still running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Replaced on each checkForUpdate call; dialog buttons and failures report to whichever
     * callback was set last.
     */
    private OnUpdateCheckComplete callback;

    public interface OnUpdateCheckComplete {
        void onNoUpdate();
        void onError(String message);
    }

    /**
     * Set only on Android 5.0 and older; on newer versions both stay null and connections keep
     * their default socket factory and host check.
     */
    private static SSLSocketFactory trustFactory;
    private static HostnameVerifier trustVerifier;

    static {
        // Own TLS context only on Android 5.x, with the platform's certificate and host checks
        if (Build.VERSION.SDK_INT <= 21) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null key and trust managers make the context use the platform defaults.
                sc.init(null, null, new SecureRandom());
                trustFactory = sc.getSocketFactory();
                trustVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            } catch (Exception e) { Log.e(TAG, "SSL init", e); }
        }
    }

    public EzvoxUpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Written on the worker thread by the version check and read by the download, which records it
     * as the version already fetched.
     */
    private int latestVersionCode = 0;

    public void checkForUpdate(String channel, String deviceType, int currentVersionCode, OnUpdateCheckComplete cb) {
        this.callback = cb;
        // Prevent re-prompt loop: skip if already told this version AND recently updated
        int lastUpdateVer = activity.getSharedPreferences("ezvox_update", Context.MODE_PRIVATE)
                .getInt("last_update_version", 0);
        long lastUpdateTime = activity.getSharedPreferences("ezvox_update", Context.MODE_PRIVATE)
                .getLong("last_update_time", 0);
        // True within one hour of the last successful download; for example a download 30 minutes
        // ago gives 1800000 ms, under 3600000.
        boolean recentlyUpdated = (System.currentTimeMillis() - lastUpdateTime) < 3600000; // 1 hour

        executor.execute(() -> {
            // The first URL that returns parseable JSON decides the result and ends the loop
            // through the return below; any exception moves on to the next URL.
            for (String baseUrl : EzvoxConfig.API_URLS) {
                try {
                    String urlStr = baseUrl + "/api/app/version?channel=" + channel + "&device=" + deviceType;
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    if (conn instanceof HttpsURLConnection && trustFactory != null) {
                        ((HttpsURLConnection) conn).setSSLSocketFactory(trustFactory);
                        ((HttpsURLConnection) conn).setHostnameVerifier(trustVerifier);
                    }
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    // For an HTTP error status this throws, so a server answering 404 or 500 is
                    // treated like an unreachable one.
                    BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                    r.close();

                    JSONObject json = new JSONObject(sb.toString());
                    // Missing fields default to 1, so a response without version codes never
                    // demands an update from an installed version of 1 or more.
                    int minCode = json.optInt("min_version_code", 1);
                    int newCode = json.optInt("version_code", 1);
                    boolean force = json.optBoolean("force_update", false);
                    String newName = json.optString("version_name", "");
                    String downloadUrl = json.optString("download_url", "");
                    String changelog = json.optString("changelog", "");
                    latestVersionCode = newCode;

                    // For example, current 10, version_code 12, min 5: needs an update only if
                    // force_update is set; with min 11 it needs one regardless of force_update.
                    boolean needUpdate = (force && currentVersionCode < newCode) || (currentVersionCode < minCode);

                    // Skip prompt if already told this version and recently updated
                    if (needUpdate && (lastUpdateVer < newCode || !recentlyUpdated)) {
                        // The dialog is mandatory only when below min_version_code; force_update
                        // alone produces a dialog that can be dismissed.
                        mainHandler.post(() -> showUpdateDialog(newName, changelog, downloadUrl, currentVersionCode < minCode));
                    } else {
                        mainHandler.post(() -> {
                            if (callback != null) callback.onNoUpdate();
                        });
                    }
                    return;
                } catch (Exception e) {
                    Log.w(TAG, "Check failed: " + baseUrl + " - " + e.getMessage());
                }
            }
            // All failed — don't block user
            mainHandler.post(() -> {
                if (callback != null) callback.onNoUpdate();
            });
        });
    }

    private void showUpdateDialog(String version, String changelog, String downloadUrl, boolean force) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Update EZVOX v" + version);
        // The server changelog may contain literal backslash-n pairs, which are turned into real
        // line breaks.
        String msg = "Versi baru tersedia!\n\n" + changelog.replace("\\n", "\n");
        if (force) msg += "\n\nUpdate WAJIB untuk melanjutkan.";
        builder.setMessage(msg);
        // A mandatory dialog cannot be cancelled and has no Nanti button, so its only exit is the
        // download, and the callback is not called from it.
        builder.setCancelable(!force);
        builder.setPositiveButton("Update Sekarang", (d, w) -> downloadAndInstall(downloadUrl, version));
        if (!force) {
            builder.setNegativeButton("Nanti", (d, w) -> {
                if (callback != null) callback.onNoUpdate();
            });
            builder.setOnCancelListener(d -> {
                if (callback != null) callback.onNoUpdate();
            });
        }
        builder.show();
    }

    private void downloadAndInstall(String downloadUrl, String version) {
        ProgressDialog pd = new ProgressDialog(activity);
        pd.setTitle("Mengunduh EZVOX v" + version);
        pd.setMessage("Memulai download...");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        // Non-cancelable so the dialog stays until the worker posts either the install or the
        // error.
        pd.setCancelable(false);
        pd.show();

        executor.execute(() -> {
            try {
                // A single-entry list: the loop keeps the connection only on HTTP 200 and
                // otherwise leaves conn null.
                String[] urls = {downloadUrl};
                HttpURLConnection conn = null;
                for (String tryUrl : urls) {
                    try {
                        URL url = new URL(tryUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        if (conn instanceof HttpsURLConnection && trustFactory != null) {
                            ((HttpsURLConnection) conn).setSSLSocketFactory(trustFactory);
                            ((HttpsURLConnection) conn).setHostnameVerifier(trustVerifier);
                        }
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(60000);
                        conn.connect();
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) break;
                        conn = null;
                    } catch (Exception e) { conn = null; }
                }
                if (conn == null) throw new Exception("Download gagal");

                // The length is -1 when the server sends none; progress updates are then skipped
                // while the file still downloads.
                int fileSize = conn.getContentLength();
                InputStream input = conn.getInputStream();
                // The APK goes to the shared Downloads directory under a name that contains the
                // version, so a second download of the same version overwrites it.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists()) dir.mkdirs();
                File apkFile = new File(dir, "EZVOX-update-" + version + ".apk");

                FileOutputStream fos = new FileOutputStream(apkFile);
                byte[] buffer = new byte[8192];
                int read;
                long total = 0;
                while ((read = input.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                    total += read;
                    if (fileSize > 0) {
                        // Percent done; for example 5 MB of a 20 MB file gives 25. The update is
                        // posted once per 8 KB buffer.
                        int progress = (int) (total * 100 / fileSize);
                        String sizeMb = String.format("%.1f / %.1f MB", total / (1024.0*1024.0), fileSize / (1024.0*1024.0));
                        mainHandler.post(() -> { pd.setProgress(progress); pd.setMessage(sizeMb); });
                    }
                }
                fos.flush();
                fos.close();
                input.close();

                // Mark this version as updated to prevent re-prompt
                activity.getSharedPreferences("ezvox_update", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("last_update_version", latestVersionCode)
                        .putLong("last_update_time", System.currentTimeMillis())
                        .apply();

                // The installer is started from the main thread after the progress dialog is gone.
                mainHandler.post(() -> {
                    pd.dismiss();
                    installApk(apkFile);
                });

            } catch (Exception e) {
                // Any failure in connecting, writing or reading ends here: the user sees the
                // message and the caller is told there is no update.
                mainHandler.post(() -> {
                    pd.dismiss();
                    Toast.makeText(activity, "Download gagal: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    if (callback != null) callback.onNoUpdate();
                });
            }
        });
    }

    /**
     * Opens the APK with the package-archive MIME type; if no activity can take it, a toast shows
     * the file path for opening it by hand.
     */
    private void installApk(File apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android N on, a content URI from FileProvider with authority package name plus
            // .provider is used, with read permission granted to the installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".provider", apkFile);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Before Android N a plain file URI is passed directly.
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }
            // Needed because the intent may be started while the activity's task is not in front.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "Buka manual: " + apkFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }
}
