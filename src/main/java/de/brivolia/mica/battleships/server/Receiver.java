package de.brivolia.mica.battleships.server;

/**
 * The receiving end of the communication line
 */
public interface Receiver {
    /**
     * Delivers one text message to a connected party.
     */
    public void tell(String message);
}
