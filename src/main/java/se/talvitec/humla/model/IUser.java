/*
 * A user on the server: name, current channel and whether they are talking.
 */
package se.talvitec.humla.model;

public interface IUser {

    String getName();

    IChannel getChannel();

    boolean isTalking();
}
