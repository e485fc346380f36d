/*
 * Started service that only holds a runtime-registered receiver, so whether the screen-off action
 * brings up the PTT screen depends on whether this service is running.
 */
package se.talvitec.mumla.channel.ptt;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * While it runs, the hardware PTT key works from the lock screen: when the screen turns off it
 * brings up EzvoxPttActivity, which shows over the keyguard and takes the key.
 */
public class LockScreenPttService extends Service {

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            startActivity(new Intent(context, EzvoxPttActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Screen-off broadcasts reach only receivers registered at runtime, not manifest
        // receivers; this one lives from onCreate until onDestroy.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    /**
     * Not bindable; it is used only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
