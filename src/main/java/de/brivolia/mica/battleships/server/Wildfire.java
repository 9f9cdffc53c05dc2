/*
 * Pairs a burning cell with the player credited for its damage. There is no equals or hashCode, so
 * every instance is distinct in a set.
 */
package de.brivolia.mica.battleships.server;

/**
 * data structure for Wildfire
 */
public class Wildfire {
    Player lannister;
    Area location;

    public Wildfire(Player who, Area where) {
        this.lannister = who;
        this.location = where;
    }

}
