/*
 * Contract for the voice service: connection state, registering observers for session events, and
 * reaching the current session through HumlaSession.
 */
package se.talvitec.humla;

import se.talvitec.humla.util.HumlaObserver;

public interface IHumlaService {

    boolean isConnected();

    void registerObserver(HumlaObserver observer);

    void unregisterObserver(HumlaObserver observer);

    IHumlaSession HumlaSession();
}
