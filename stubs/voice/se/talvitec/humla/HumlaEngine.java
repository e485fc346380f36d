/*
 * All calls run synchronously on the caller's thread: each setter changes the in-memory state and
 * tells every observer before it returns. setCodecProfile only stores the two numbers that
 * getBitrate and getFramesPerPacket return.
 */
package se.talvitec.humla;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.talvitec.humla.model.IChannel;
import se.talvitec.humla.model.IUser;
import se.talvitec.humla.model.Server;
import se.talvitec.humla.util.HumlaObserver;

/**
 * STAND-IN for the voice engine (the voice protocol, its crypto and the Opus audio path), which no
 * served package provides: no network and no audio. On connect it holds the server's root channel
 * and our own user in it; a run or a test puts in further channels, users, talk states and link
 * statistics, as the server would send them. Every change is reported to the observers.
 */
public class HumlaEngine implements IHumlaSession {

    private final List<HumlaObserver> mObservers = new ArrayList<>();
    private final Map<Integer, Channel> mChannels = new LinkedHashMap<>();
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private User mSelf;
    private int mBitrate;
    private int mFramesPerPacket;

    public static class Channel implements IChannel {
        private final int mId;
        private String mName;
        private String mDescription;
        private final List<User> mUsers = new ArrayList<>();

        Channel(int id) {
            mId = id;
        }

        @Override public int getId() { return mId; }
        @Override public String getName() { return mName; }
        @Override public String getDescription() { return mDescription; }
        @Override public List<User> getUsers() { return mUsers; }
    }

    public static class User implements IUser {
        private final String mName;
        private Channel mChannel;
        private boolean mTalking;

        User(String name) {
            mName = name;
        }

        @Override public String getName() { return mName; }
        @Override public Channel getChannel() { return mChannel; }
        @Override public boolean isTalking() { return mTalking; }
    }

    /**
     * Connects as the server's username. The codec settings of the connect options are kept.
     */
    public void connect(Server server, Bundle options) {
        mChannels.clear();
        mUsers.clear();
        mBitrate = options.getInt("input_quality");
        mFramesPerPacket = options.getInt("frames_per_packet");
        addChannel(0, server.getName(), null);
        // Our user exists before its join is reported, so observers see a connected session.
        mSelf = new User(server.getUsername());
        mUsers.put(0, mSelf);
        addUser(0, server.getUsername(), 0);
        for (HumlaObserver observer : observers()) observer.onConnected();
    }

    public void disconnect() {
        if (mSelf == null) return;
        mSelf = null;
        mChannels.clear();
        mUsers.clear();
        for (HumlaObserver observer : observers()) observer.onDisconnected();
    }

    public boolean isConnected() {
        return mSelf != null;
    }

    public void registerObserver(HumlaObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterObserver(HumlaObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Observers may unregister while they are told, so they are told from a copy.
     */
    private List<HumlaObserver> observers() {
        return new ArrayList<>(mObservers);
    }

    /**
     * A channel as the server announces it, new or changed; the description is what a request
     * returns.
     */
    public Channel addChannel(int id, String name, String description) {
        Channel channel = mChannels.get(id);
        if (channel == null) {
            channel = new Channel(id);
            mChannels.put(id, channel);
        }
        channel.mName = name;
        channel.mDescription = description;
        for (HumlaObserver observer : observers()) observer.onChannelStateUpdated(channel);
        return channel;
    }

    /** A user joining, or moving to, a channel. */
    public User addUser(int session, String name, int channelId) {
        User user = mUsers.get(session);
        if (user == null) {
            user = new User(name);
            mUsers.put(session, user);
        } else if (user.mChannel != null) {
            user.mChannel.mUsers.remove(user);
        }
        user.mChannel = mChannels.get(channelId);
        user.mChannel.mUsers.add(user);
        for (HumlaObserver observer : observers()) observer.onUserStateUpdated(user);
        return user;
    }

    public void setUserTalking(int session, boolean talking) {
        User user = mUsers.get(session);
        user.mTalking = talking;
        for (HumlaObserver observer : observers()) observer.onUserTalkStateUpdated(user);
    }

    /** Loss and jitter as the server's pings measure them, and whether UDP works. */
    public void setLinkStats(int lossPercent, int jitterMs, boolean udp) {
        for (HumlaObserver observer : observers()) observer.onLinkStatsUpdated(lossPercent, jitterMs, udp);
    }

    public void setCodecProfile(int bitrate, int framesPerPacket) {
        mBitrate = bitrate;
        mFramesPerPacket = framesPerPacket;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public int getFramesPerPacket() {
        return mFramesPerPacket;
    }

    @Override
    public List<Channel> getChannels() {
        return new ArrayList<>(mChannels.values());
    }

    @Override
    public User getSessionUser() {
        return mSelf;
    }

    @Override
    public Channel getSessionChannel() {
        return mSelf.mChannel;
    }

    @Override
    public void requestChannelDescription(int channelId) {
        Channel channel = mChannels.get(channelId);
        if (channel == null) return;
        for (HumlaObserver observer : observers()) observer.onChannelStateUpdated(channel);
    }

    /** Ignored while not connected: there is nobody to talk to. */
    @Override
    public void setTalkingState(boolean talking) {
        if (mSelf != null) setUserTalking(0, talking);
    }
}
