/*
 * A server channel as the session reports it: numeric id, name, description and the users now in
 * it.
 */
package se.talvitec.humla.model;

import java.util.List;

public interface IChannel {

    int getId();

    String getName();

    /**
     * Null until the server has sent it, which requestChannelDescription asks for.
     */
    String getDescription();

    List<? extends IUser> getUsers();
}
