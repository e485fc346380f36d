/*
 * Robolectric test of a cold start through the manifest's launcher activity, with the visible
 * texts printed to the console.
 */
package se.talvitec.mumla;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.talvitec.mumla.ezvox.EzvoxConfig;

/**
 * The start: the stand-ins up, the manifest's launcher activity started, and the texts it shows
 * printed. Also the check that the launcher opens with its callsign field.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        // Runs before launching so the app reads the system properties Harness sets.
        Harness.api();
        Activity activity = Harness.launch().get();
        View root = activity.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder();
        // Collects what a user would see, for both the console output and the device-id check.
        printTexts(root, screen);
        System.out.println("API: " + String.join(",", EzvoxConfig.API_URLS)
                + "  voice hosts: " + String.join(",", EzvoxConfig.MUMBLE_HOSTS));
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + screen);
        EditText callsign = root.findViewById(R.id.ezvox_callsign_input);
        assertTrue(callsign.isShown());
        // (?s) lets the dots span lines, so anything may surround a line that is exactly "DEVICE:
        // " followed by eight uppercase hex digits.
        assertTrue(screen.toString().matches("(?s).*DEVICE: [0-9A-F]{8}\n.*"));
    }

    private static void printTexts(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so the walk stops there.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint; an empty field appears as its hint in square brackets.
            if (text.getText().length() > 0) out.append(text.getText()).append('\n');
            else if (text.getHint() != null) out.append('[').append(text.getHint()).append("]\n");
        }
        // Children are visited in order, depth first, so the output follows the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
