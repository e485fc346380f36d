/*
 * Immutable description of a server to connect to, passed between components as a Parcelable; the
 * fields are written and read back in one fixed order, and an id of -1 marks the server as not
 * saved.
 */
package se.talvitec.humla.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A voice server to connect to. Servers that are not saved in the database carry the id -1.
 */
public class Server implements Parcelable {

    private final long mId;
    private final String mName;
    private final String mHost;
    private final int mPort;
    private final String mUsername;
    private final String mPassword;

    public Server(long id, String name, String host, int port, String username, String password) {
        mId = id;
        mName = name;
        mHost = host;
        mPort = port;
        mUsername = username;
        mPassword = password;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getHost() {
        return mHost;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Every id other than -1 counts as saved, including 0.
     */
    public boolean isSaved() {
        return mId != -1;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order long, string, string, int, string, string must match the constructor arguments
        // read in createFromParcel; changing one side alone shifts every later field.
        out.writeLong(mId);
        out.writeString(mName);
        out.writeString(mHost);
        out.writeInt(mPort);
        out.writeString(mUsername);
        out.writeString(mPassword);
    }

    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in.readLong(), in.readString(), in.readString(), in.readInt(),
                    in.readString(), in.readString());
        }

        // Lets the framework build typed arrays when it unparcels several servers.
        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };
}
