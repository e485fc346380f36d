/*
 * Helper for dialogs that should appear once per app version.
 */
package se.talvitec.mumla.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.talvitec.mumla.R;
import se.talvitec.mumla.ezvox.EzvoxConfig;

public class DialogUtils {

    private static final String KEY_NEWS_VERSION = "last_news_version";

    /**
     * Shows the news once per app version; the version it was shown for is kept in the default
     * preferences.
     */
    public static void maybeShowNewsDialog(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key yields null, which never equals the version, so a fresh install shows the
        // dialog; after an update the stored older version differs and it shows again.
        if (EzvoxConfig.APP_VERSION.equals(prefs.getString(KEY_NEWS_VERSION, null))) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_news)
                .setMessage(R.string.app_news_summary)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // Recorded right after show, not on OK, so closing the dialog in any way still counts as
        // seen; apply saves in the background.
        prefs.edit().putString(KEY_NEWS_VERSION, EzvoxConfig.APP_VERSION).apply();
    }
}
