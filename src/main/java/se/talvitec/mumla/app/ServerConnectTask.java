/*
 * Builds the connect Intent for MumlaService from one Server, the user's Settings and per-server
 * MumlaDatabase records, then starts the service. doInBackground runs off the UI thread and does
 * every settings read and database query: access tokens, local mute and ignore lists, and
 * certificate bytes. onPostExecute gets the finished Intent back on the UI thread and passes it to
 * startService. The context and database given to the constructor serve both steps, and Settings
 * is fetched once at construction.
 */
package se.talvitec.mumla.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Parcelable;

import java.util.ArrayList;

import se.talvitec.humla.model.Server;
import se.talvitec.mumla.R;
import se.talvitec.mumla.Settings;
import se.talvitec.mumla.db.MumlaDatabase;
import se.talvitec.mumla.ezvox.EzvoxConfig;
import se.talvitec.mumla.service.MumlaService;
import se.talvitec.mumla.util.MumlaTrustStore;

public class ServerConnectTask extends AsyncTask<Server, Void, Intent> {
    private Context mContext;
    private MumlaDatabase mDatabase;
    private Settings mSettings;

    public ServerConnectTask(Context context, MumlaDatabase database) {
        mContext = context;
        mDatabase = database;
        mSettings = Settings.getInstance(mContext);
    }

    @Override
    protected Intent doInBackground(Server... params) {
        // Only the first Server is used, so calling execute with no argument throws here.
        Server server = params[0];
        int inputMethod = mSettings.getHumlaInputMethod();
        int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        // Playback defaults to the music stream, and handset mode below switches it to the
        // voice-call stream.
        int audioStream = AudioManager.STREAM_MUSIC;

        if (mSettings.isHandsetMode()) {
            audioStream = AudioManager.STREAM_VOICE_CALL;
        }

        Intent serviceIntent = new Intent(mContext, MumlaService.class);
        serviceIntent.putExtra("server", (Parcelable) server);
        serviceIntent.putExtra("client_name", mContext.getString(R.string.app_name) + " 2.2.84-debug");

        serviceIntent.putExtra("transmit_mode", inputMethod);
        serviceIntent.putExtra("detection_threshold", mSettings.getDetectionThreshold());
        serviceIntent.putExtra("amplitude_boost", mSettings.getAmplitudeBoostMultiplier());
        serviceIntent.putExtra("auto_reconnect", mSettings.isAutoReconnectEnabled());
        serviceIntent.putExtra("auto_reconnect_delay", EzvoxConfig.RECONNECT_DELAY_MS);

        boolean useOpus = !mSettings.isOpusDisabled();
        serviceIntent.putExtra("use_opus", useOpus);

        // Unset or 8 kHz sample rates fall back to 48 kHz
        int inputRate = mSettings.getInputSampleRate();
        // A stored rate such as 16000 passes through unchanged, while 0, -1 or 8000 become
        // EzvoxConfig.AUDIO_INPUT_RATE.
        if (inputRate <= 0 || inputRate == 8000) inputRate = EzvoxConfig.AUDIO_INPUT_RATE;
        serviceIntent.putExtra("input_frequency", inputRate);
        serviceIntent.putExtra("input_quality", mSettings.getInputQuality());
        serviceIntent.putExtra("force_tcp", false);
        serviceIntent.putExtra("use_tor", mSettings.isTorEnabled());

        // Access tokens are looked up by server id whether or not the server is saved.
        ArrayList<String> tokens = (ArrayList<String>) mDatabase.getAccessTokens(server.getId());
        serviceIntent.putStringArrayListExtra("access_tokens", tokens);

        serviceIntent.putExtra("audio_source", audioSource);
        serviceIntent.putExtra("audio_stream", audioStream);
        serviceIntent.putExtra("frames_per_packet", EzvoxConfig.AUDIO_FRAMES_PER_PACKET);
        serviceIntent.putExtra("trust_store", MumlaTrustStore.getTrustStorePath(mContext));
        serviceIntent.putExtra("trust_store_password", MumlaTrustStore.getTrustStorePassword());
        serviceIntent.putExtra("trust_store_format", MumlaTrustStore.getTrustStoreFormat());
        serviceIntent.putExtra("half_duplex", mSettings.isHalfDuplex());
        serviceIntent.putExtra("enable_preprocessor", mSettings.isPreprocessorEnabled());

        // Mute and ignore history are sent only for saved servers, and for others these extras are
        // absent.
        if (server.isSaved()) {
            ArrayList<Integer> mutedUsers = (ArrayList<Integer>) mDatabase.getLocalMutedUsers(server.getId());
            ArrayList<Integer> ignoredUsers = (ArrayList<Integer>) mDatabase.getLocalIgnoredUsers(server.getId());
            serviceIntent.putExtra("local_mute_history", mutedUsers);
            serviceIntent.putExtra("local_ignore_history", ignoredUsers);
        }

        // The certificate extra is added only when certificate use is on and the database returns
        // bytes for the default id. A null result means the Intent carries no certificate.
        if (mSettings.isUsingCertificate()) {
            long certId = mSettings.getDefaultCertificate();
            byte[] cert = mDatabase.getCertificateData(certId);
            if (cert != null) {
                serviceIntent.putExtra("certificate", cert);
            }
        }

        // The action is set last, after all extras, and marks the Intent as a connect request for
        // the service.
        serviceIntent.setAction("se.talvitec.humla.CONNECT");
        return serviceIntent;
    }

    @Override
    protected void onPostExecute(Intent intent) {
        super.onPostExecute(intent);
        // Runs on the UI thread with the Intent from doInBackground and starts the service through
        // the constructor's context.
        mContext.startService(intent);
    }
}
