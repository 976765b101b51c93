/*
 * Process-wide singleton mapping a user id to that user's latest workstation record in a
 * concurrent map; entries are never removed, and an id never stored reads back as null.
 */
package obvatia.rest.apigateway.services.cache;

import obvatia.rest.apigateway.entities.GatewaySessionWorkstationDTO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private final Map<Long, GatewaySessionWorkstationDTO> sessionWorkstations = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces any earlier entry for the same id; a null workstation throws NullPointerException
     * because the concurrent map rejects null values.
     */
    public void updateSessionWorkstation(long userId, GatewaySessionWorkstationDTO workstation) {
        sessionWorkstations.put(userId, workstation);
    }

    public GatewaySessionWorkstationDTO getSessionWorkstation(long userId) {
        return sessionWorkstations.get(userId);
    }
}
