/*
 * Gives the location, password and keystore type of the user's server trust store.
 */
package se.talvitec.mumla.util;

import android.content.Context;

import java.io.File;

/**
 * The store of server certificates the user has chosen to trust, a keystore in the app's files.
 */
public class MumlaTrustStore {

    private static final String STORE_FILE = "mumla-store.bks";
    private static final String STORE_PASS = "";
    /**
     * BKS is the Bouncy Castle keystore type.
     */
    private static final String STORE_FORMAT = "BKS";

    /**
     * Null while no certificate has been trusted, so the system's trust applies alone.
     */
    public static String getTrustStorePath(Context context) {
        File store = new File(context.getFilesDir(), STORE_FILE);
        // Existence is checked on every call, so a store written later is picked up on the next
        // call.
        return store.exists() ? store.getAbsolutePath() : null;
    }

    public static String getTrustStorePassword() {
        return STORE_PASS;
    }

    public static String getTrustStoreFormat() {
        return STORE_FORMAT;
    }
}
