/*
 * Read access to the connected server's channels and to this client's own user and channel, plus
 * the requests this client sends to the server.
 */
package se.talvitec.humla;

import java.util.List;

import se.talvitec.humla.model.IChannel;
import se.talvitec.humla.model.IUser;

/**
 * The state of a connected server, and the requests that go to it.
 */
public interface IHumlaSession {

    List<? extends IChannel> getChannels();

    IUser getSessionUser();

    IChannel getSessionChannel();

    /**
     * The reply comes to the observers as onChannelStateUpdated, with the description set.
     */
    void requestChannelDescription(int channelId);

    /**
     * True starts this client's transmission and false stops it; MumlaService calls this for its
     * two talk-key actions.
     */
    void setTalkingState(boolean talking);
}
