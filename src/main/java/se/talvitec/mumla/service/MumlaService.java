/*
 * Owns one HumlaEngine for the service's lifetime and acts as both command target and bound
 * interface. Started intents carry commands: CONNECT hands the Server and all extras to the engine
 * and starts the adaptive audio controller, and the two talk-key actions set transmission. Bound
 * clients get the service itself through LocalBinder and reach the engine through IHumlaService. A
 * private observer feeds the engine's link statistics to EzvoxAdaptiveAudio, whose chosen profile
 * is written back into the engine's codec settings, so engine and controller form a loop;
 * onDestroy stops the controller and then disconnects.
 */
package se.talvitec.mumla.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import se.talvitec.humla.HumlaEngine;
import se.talvitec.humla.IHumlaService;
import se.talvitec.humla.IHumlaSession;
import se.talvitec.humla.model.Server;
import se.talvitec.humla.util.HumlaObserver;
import se.talvitec.mumla.ezvox.EzvoxAdaptiveAudio;

/**
 * Holds the voice connection. CONNECT, as ServerConnectTask builds it, connects the engine; the
 * talk-key actions start and stop our transmission; screens bind to it for the session.
 * Stopping the service disconnects.
 */
public class MumlaService extends Service implements IHumlaService {

    /**
     * CONNECT uses the humla namespace while the talk keys use mumla; senders must match these
     * strings exactly.
     */
    public static final String ACTION_CONNECT = "se.talvitec.humla.CONNECT";
    public static final String ACTION_TALK_KEY_DOWN = "se.talvitec.mumla.ACTION_TALK_KEY_DOWN";
    public static final String ACTION_TALK_KEY_UP = "se.talvitec.mumla.ACTION_TALK_KEY_UP";

    private final HumlaEngine mEngine = new HumlaEngine();
    private final IBinder mBinder = new LocalBinder();
    private EzvoxAdaptiveAudio mAdaptiveAudio;

    public class LocalBinder extends Binder {
        public MumlaService getService() {
            return MumlaService.this;
        }
    }

    public interface OnBound {
        void onBound(MumlaService service);
    }

    /**
     * Binds the context to this service and hands the service on once bound; the returned
     * connection is what to unbind.
     */
    public static ServiceConnection bind(Context context, OnBound onBound) {
        // The cast to LocalBinder holds only for a binder from this process, which a bind to this
        // local service returns.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                onBound.onBound(((LocalBinder) binder).getService());
            }

            // Nothing is cleared on an unexpected disconnect; the client keeps its service
            // reference.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running, so binding alone brings up
        // the engine without connecting it.
        context.bindService(new Intent(context, MumlaService.class), connection, Context.BIND_AUTO_CREATE);
        return connection;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The adaptive controller picks the codec profile from the link statistics.
        mAdaptiveAudio = new EzvoxAdaptiveAudio(this,
                (tier, profile) -> mEngine.setCodecProfile(profile.bitrate, profile.framesPerPacket));
        // Registered directly on the engine, so it lasts as long as the engine and needs no
        // handle.
        mEngine.registerObserver(new HumlaObserver() {
            @Override
            public void onLinkStatsUpdated(int lossPercent, int jitterMs, boolean udp) {
                mAdaptiveAudio.updateStats(lossPercent, jitterMs, udp);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent; the action is read null-safely, and a null or unknown
        // action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CONNECT.equals(action)) {
            Server server = intent.getParcelableExtra("server");
            mEngine.connect(server, intent.getExtras());
            // The controller starts only on a connect, and start runs again on each further
            // CONNECT.
            mAdaptiveAudio.start();
        } else if (ACTION_TALK_KEY_DOWN.equals(action) || ACTION_TALK_KEY_UP.equals(action)) {
            // One branch serves both keys: DOWN gives true and UP gives false.
            mEngine.setTalkingState(ACTION_TALK_KEY_DOWN.equals(action));
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mAdaptiveAudio.stop();
        // The controller stops before the engine disconnects, the reverse of the start order in
        // onStartCommand.
        mEngine.disconnect();
        super.onDestroy();
    }

    @Override
    public boolean isConnected() {
        return mEngine.isConnected();
    }

    @Override
    public void registerObserver(HumlaObserver observer) {
        mEngine.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(HumlaObserver observer) {
        mEngine.unregisterObserver(observer);
    }

    @Override
    public IHumlaSession HumlaSession() {
        // The engine itself serves as the session, so session reads show the engine's live state,
        // and tests can cast it back to HumlaEngine.
        return mEngine;
    }
}
