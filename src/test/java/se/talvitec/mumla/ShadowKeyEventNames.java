/*
 * Robolectric shadow that names a key code by searching KeyEvent's public int KEYCODE_ constants
 * by reflection and returning the matching name without its prefix.
 */
package se.talvitec.mumla;

import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

/**
 * Robolectric lacks the native behind KeyEvent.keyCodeToString, which then gives the bare number;
 * this names a key code after its KEYCODE_ constant, as a device does.
 */
@Implements(KeyEvent.class)
public class ShadowKeyEventNames extends ShadowKeyEvent {

    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) throws IllegalAccessException {
        // Fields are scanned until one value matches, so KEYCODE_VOLUME_UP, which is 24, yields
        // VOLUME_UP.
        for (Field field : KeyEvent.class.getFields()) {
            if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class
                    && field.getInt(null) == keyCode) {
                return field.getName().substring("KEYCODE_".length());
            }
        }
        // Reached only when no KEYCODE_ constant holds keyCode.
        return null;
    }
}
