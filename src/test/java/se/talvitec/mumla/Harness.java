/*
 * Test helper that starts app components under Robolectric the way the running app links them. api
 * starts an EzvoxApiStandIn once per JVM and points the app's settings at it through system
 * properties; launch and Connected build activities, and Connected routes bindService to a real
 * MumlaService so the activity and the test share one engine. Started activities and services are
 * read from Robolectric's queue by nextStarted and awaitStarted, which consume every intent they
 * pass over, and waitFor drives the main looper while other threads work.
 */
package se.talvitec.mumla;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import se.talvitec.humla.HumlaEngine;
import se.talvitec.humla.model.Server;
import se.talvitec.mumla.app.MumlaActivity;
import se.talvitec.mumla.ezvox.EzvoxConfig;
import se.talvitec.mumla.service.MumlaService;
import se.talvitec.mumla.stub.EzvoxApiStandIn;

/** Starts the app's parts as the program joins them, pointed at the stand-ins on this machine. */
public final class Harness {

    /**
     * Static, so one instance serves every test in the JVM.
     */
    private static EzvoxApiStandIn api;

    private Harness() {
    }

    /** The API stand-in, started once; the app's settings point at it and at local voice hosts. */
    public static EzvoxApiStandIn api() throws Exception {
        if (api == null) {
            api = new EzvoxApiStandIn();
            // The URL is set only on first start; later calls leave it unchanged.
            System.setProperty("ezvox.api", api.url());
        }
        // Set only when absent, so a value given on the command line wins; two loopback hosts, in
        // order.
        if (System.getProperty("ezvox.voice") == null) System.setProperty("ezvox.voice", "127.0.0.3,127.0.0.2");
        // Runs on every call, not only on first start.
        EzvoxApiStandIn.useLocalSettings();
        return api;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 15-second deadline; fail throws AssertionError and ends the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Runs tasks posted to the paused main looper so results of background work reach the
            // app; the sleep gives those threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static Predicate<Intent> isFor(Class<?> component) {
        // Compares class names, so an intent without an explicit component never matches.
        return intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(component.getName());
    }

    /** The next started activity (or service) that matches, skipping others; null if none. */
    public static Intent nextStarted(Predicate<Intent> match, boolean service) {
        ShadowApplication app = shadowOf(app());
        Intent intent;
        // Each get removes an intent from Robolectric's queue, so intents skipped here are gone
        // for later calls too.
        while ((intent = service ? app.getNextStartedService() : app.getNextStartedActivity()) != null) {
            if (match.test(intent)) return intent;
        }
        return null;
    }

    public static Intent nextStarted(Class<?> component, boolean service) {
        return nextStarted(isFor(component), service);
    }

    public static Intent awaitStarted(Predicate<Intent> match, boolean service) throws InterruptedException {
        // One-element array because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = nextStarted(match, service)) != null);
        return found[0];
    }

    public static Intent awaitStarted(Class<?> component, boolean service) throws InterruptedException {
        return awaitStarted(isFor(component), service);
    }

    /** The activity the manifest launches, as the launcher starts it. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        // The package manager's launcher intent names the activity from the manifest, so the test
        // follows manifest changes without naming the class.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Types the callsign on the login screen and taps CONNECT. */
    public static void connect(Activity login, String callsign) {
        ((EditText) login.findViewById(R.id.ezvox_callsign_input)).setText(callsign);
        // performClick runs the click listener directly on this thread.
        login.findViewById(R.id.ezvox_connect_button).performClick();
    }

    /** MumlaActivity as the login opens it, with MumlaService running and bound. */
    public static class Connected {
        /**
         * Created before the activity so its binder exists when the activity binds.
         */
        public final ServiceController<MumlaService> service = Robolectric.buildService(MumlaService.class).create();
        public final Intent connectIntent;
        public final ActivityController<MumlaActivity> activity;

        public Connected(Server server) throws Exception {
            api();
            // Makes bindService for MumlaService deliver this service's binder, so MumlaActivity's
            // bind callback gets the same instance the test holds.
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), MumlaService.class), service.get().onBind(null));
            Intent intent = new Intent(app(), MumlaActivity.class)
                    .putExtra("ezvox_server", server).putExtra("ezvox_callsign", "ALPHA");
            // The extras name the server to connect to and the callsign; setup runs onCreate,
            // which starts the connect.
            activity = Robolectric.buildActivity(MumlaActivity.class, intent).setup();
            // Binding is recorded as a start too: wait for the connect itself.
            connectIntent = awaitStarted(isFor(MumlaService.class).and(i -> MumlaService.ACTION_CONNECT.equals(i.getAction())), true);
            // Robolectric records the start without running it, so the CONNECT intent is handed to
            // onStartCommand here.
            service.withIntent(connectIntent).startCommand(0, 1);
            // Delivers what the connect posted to the main looper, such as observer callbacks.
            shadowOf(Looper.getMainLooper()).idle();
        }

        public Connected() throws Exception {
            // Id -1 makes an unsaved server; host and port are the first configured voice host and
            // the configured port.
            this(new Server(-1, "EZVOX", EzvoxConfig.MUMBLE_HOSTS[0], EzvoxConfig.MUMBLE_PORT, "ALPHA_0123ABCD_2C", ""));
        }

        public HumlaEngine engine() {
            // The cast holds because MumlaService returns its engine as the session.
            return (HumlaEngine) service.get().HumlaSession();
        }
    }
}
