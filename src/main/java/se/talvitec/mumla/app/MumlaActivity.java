/*
 * Drives the main screen from two live connections: the bound MumlaService, whose observer
 * rebuilds the channel list on every connect, disconnect, channel or user change, and the API
 * WebSocket, whose state is shown as Online or Offline. The WebSocket follows the voice link: it
 * connects when the voice session connects, or later once the login's token is stored, and
 * disconnects when the voice link drops. On first creation only, it also starts the connect for
 * the server passed in the intent, and the overlay service. onDestroy undoes each registration
 * made in onCreate.
 */
package se.talvitec.mumla.app;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import se.talvitec.humla.IHumlaSession;
import se.talvitec.humla.model.IChannel;
import se.talvitec.humla.model.IUser;
import se.talvitec.humla.model.Server;
import se.talvitec.humla.util.HumlaObserver;
import se.talvitec.mumla.R;
import se.talvitec.mumla.audio.VolumeBoostWidget;
import se.talvitec.mumla.channel.comment.ChannelDescriptionFragment;
import se.talvitec.mumla.channel.ptt.ChannelListSmallAdapter;
import se.talvitec.mumla.channel.ptt.EzvoxPttActivity;
import se.talvitec.mumla.db.MumlaDatabase;
import se.talvitec.mumla.ezvox.EzvoxOverlayService;
import se.talvitec.mumla.ezvox.EzvoxWebSocketClient;
import se.talvitec.mumla.service.MumlaService;

/**
 * The main screen: connects to the server the login chose, lists its channels, and leads to the
 * PTT screen. While the voice connection is up, the API's WebSocket is kept connected too.
 */
public class MumlaActivity extends AppCompatActivity {

    private static final String TAG = "MumlaActivity";

    private MumlaDatabase mDatabase;
    private MumlaService mService;
    private ServiceConnection mConnection;
    private ChannelListSmallAdapter mChannelAdapter;
    private VolumeBoostWidget mBoostWidget;
    private TextView mConnectionStatus;
    private EzvoxWebSocketClient mWebSocket;
    private SharedPreferences mAuth;

    // The login stores the API's token on its own thread, which may finish after the voice link
    // is up; the WebSocket then connects once the token is there.
    private final SharedPreferences.OnSharedPreferenceChangeListener mTokenListener = (prefs, key) -> {
        // Fires for every key in "ezvox_auth", hence the key check; mService is null until binding
        // completes, and the WebSocket check avoids a second connect when onConnected already made
        // one.
        if ("auth_token".equals(key) && mService != null && mService.isConnected()
                && !mWebSocket.isConnected()) {
            mWebSocket.connect();
        }
    };

    /**
     * Registered once the service is bound; every event rebuilds the whole list rather than
     * patching one row.
     */
    private final HumlaObserver mObserver = new HumlaObserver() {
        @Override
        public void onConnected() {
            updateChannels();
            // Connects whenever the voice link comes up; a token stored after this point is
            // handled by mTokenListener.
            mWebSocket.connect();
        }

        @Override
        public void onDisconnected() {
            updateChannels();
            mWebSocket.disconnect();
        }

        @Override
        public void onChannelStateUpdated(IChannel channel) {
            updateChannels();
        }

        @Override
        public void onUserStateUpdated(IUser user) {
            updateChannels();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDatabase = new MumlaDatabase(this);

        mChannelAdapter = new ChannelListSmallAdapter(this);
        ListView channelList = findViewById(R.id.channelListView);
        channelList.setAdapter(mChannelAdapter);
        // The clicked row's id, narrowed to int, is passed on as the channel id for the
        // description dialog.
        channelList.setOnItemClickListener((parent, view, position, id) -> showChannelDescription((int) id));

        mBoostWidget = findViewById(R.id.audioLevelContainer);
        // Paired with release in onDestroy.
        mBoostWidget.bindOutputMix();
        findViewById(R.id.navPtt).setOnClickListener(
                v -> startActivity(new Intent(this, EzvoxPttActivity.class)));

        mConnectionStatus = findViewById(R.id.connectionStatus);
        mWebSocket = new EzvoxWebSocketClient(this);
        mWebSocket.setListener(new EzvoxWebSocketClient.MessageListener() {
            @Override
            public void onMessage(String type, JSONObject msg) {
                Log.i(TAG, "Server message " + type + ": " + msg);
            }

            @Override
            public void onConnected() {
                mConnectionStatus.setText("Online");
            }

            @Override
            public void onDisconnected() {
                mConnectionStatus.setText("Offline");
            }
        });

        // The same preferences file that EzvoxApiClient writes auth_token to, so that write
        // triggers mTokenListener.
        mAuth = getSharedPreferences("ezvox_auth", MODE_PRIVATE);
        mAuth.registerOnSharedPreferenceChangeListener(mTokenListener);

        // Binding completes asynchronously, and an onConnected that happened before the observer
        // was registered is never delivered to it; calling onConnected by hand replays the current
        // state.
        mConnection = MumlaService.bind(this, service -> {
            mService = service;
            service.registerObserver(mObserver);
            if (service.isConnected()) mObserver.onConnected();
        });

        // Null only on first creation, not when a configuration change recreates the activity, so
        // the startup action, the connect and the overlay service run once per launch instead of
        // on every rotation.
        if (savedInstanceState == null) {
            new StartupAction().execute(this);
            // Without this extra no connect is started here, and the list stays empty until the
            // service reports a connection.
            Server server = getIntent().getParcelableExtra("ezvox_server");
            if (server != null) {
                new ServerConnectTask(this, mDatabase).execute(server);
            }
            // The overlay service starts only when the draw-over-other-apps permission is granted;
            // otherwise it is skipped without a prompt.
            if (android.provider.Settings.canDrawOverlays(this)) {
                startService(new Intent(this, EzvoxOverlayService.class));
            }
        }
    }

    private void updateChannels() {
        List<ChannelListSmallAdapter.ChannelItem> items = new ArrayList<>();
        // When disconnected the adapter gets an empty list, which clears the rows; mService is set
        // here because this runs only from observer callbacks, which follow binding.
        if (mService.isConnected()) {
            IHumlaSession session = mService.HumlaSession();
            IChannel current = session.getSessionChannel();
            for (IChannel channel : session.getChannels()) {
                // The current channel is marked by reference comparison with the session channel,
                // not by id.
                items.add(new ChannelListSmallAdapter.ChannelItem(channel.getId(), channel.getName(),
                        channel.getUsers().size(), channel == current));
            }
        }
        // Replaces the adapter's whole list at once.
        mChannelAdapter.setChannels(items);
    }

    private void showChannelDescription(int channelId) {
        ChannelDescriptionFragment fragment = new ChannelDescriptionFragment();
        Bundle args = new Bundle();
        // The fragment reads the id from the "channel" argument; arguments survive recreation of
        // the fragment, which a constructor parameter would not.
        args.putInt("channel", channelId);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "channel_description");
    }

    @Override
    protected void onDestroy() {
        mBoostWidget.release();
        mAuth.unregisterOnSharedPreferenceChangeListener(mTokenListener);
        mWebSocket.disconnect();
        // mService stays null if binding never completed, so the observer is unregistered only
        // when it was registered; unbindService runs regardless because bindService was always
        // called in onCreate.
        if (mService != null) mService.unregisterObserver(mObserver);
        unbindService(mConnection);
        // The database closes last, after everything that could query it is torn down.
        mDatabase.close();
        super.onDestroy();
    }
}
