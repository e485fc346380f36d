/*
 * SQLite helper at schema version 1: onCreate builds the four tables when the file is first
 * opened, and each query opens a readable database, reads rows through a cursor closed by
 * try-with-resources, and returns plain Java values. Mute and ignore rows are keyed by server and
 * user together, so a user appears at most once per server in each table.
 */
package se.talvitec.mumla.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-server access tokens, local mute and ignore history, and the client certificates.
 */
public class MumlaDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mumla.db";
    private static final int DATABASE_VERSION = 1;

    public MumlaDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A server may have several tokens; their order is whatever SQLite returns, since no ORDER
        // BY is given.
        db.execSQL("CREATE TABLE tokens (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT NOT NULL, server INTEGER NOT NULL)");
        // The composite primary key rejects a second row for the same server and user.
        db.execSQL("CREATE TABLE local_mute (server INTEGER NOT NULL, user_id INTEGER NOT NULL, PRIMARY KEY (server, user_id))");
        db.execSQL("CREATE TABLE local_ignore (server INTEGER NOT NULL, user_id INTEGER NOT NULL, PRIMARY KEY (server, user_id))");
        // Certificates are found by _id, the kind of id Settings.getDefaultCertificate holds.
        db.execSQL("CREATE TABLE certificates (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, data BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<String> getAccessTokens(long serverId) {
        ArrayList<String> tokens = new ArrayList<>();
        // An unknown server id gives an empty list, never null.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT value FROM tokens WHERE server = ?", new String[]{String.valueOf(serverId)})) {
            while (cursor.moveToNext()) tokens.add(cursor.getString(0));
        }
        return tokens;
    }

    public List<Integer> getLocalMutedUsers(long serverId) {
        return getUserIds("local_mute", serverId);
    }

    public List<Integer> getLocalIgnoredUsers(long serverId) {
        return getUserIds("local_ignore", serverId);
    }

    private List<Integer> getUserIds(String table, long serverId) {
        ArrayList<Integer> users = new ArrayList<>();
        // The table name is joined into the SQL text because placeholders bind only values; both
        // callers pass fixed table names.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT user_id FROM " + table + " WHERE server = ?", new String[]{String.valueOf(serverId)})) {
            while (cursor.moveToNext()) users.add(cursor.getInt(0));
        }
        return users;
    }

    /**
     * Null when there is no certificate with that id.
     */
    public byte[] getCertificateData(long certificateId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT data FROM certificates WHERE _id = ?", new String[]{String.valueOf(certificateId)})) {
            // _id is the primary key, so at most one row matches; moveToFirst is false only when
            // none does.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }
}
