/*
 * Builds a ship from its segment cells, checks the placement against the board and places it. The
 * constructor copies and sorts the segments, takes the type from their count, and runs validate.
 * It then takes the next id from a counter shared by all boards and registers through
 * PlayingField.addShip. validate requires an unbroken straight line inside the board, no ship on
 * or beside any segment, including diagonals, and fewer ships of the type than ShipType.count. The
 * coordinate getters feed PlayingField.calcSpecialPowers.
 */
package de.brivolia.mica.battleships.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ships the Player pleases.
 */
public class Ship {

    public final static boolean HORIZONTAL = true;
    public final static boolean VERTICAL = false;
    /**
     * Starts at 0 and is pre-incremented, so the first id is 1 and no id equals
     * PlayingField.WATER.
     */
    private static int nextId;

    public int id;
    public ShipType type;
    public List<Area> hitpoints;
    public PlayingField field;

    public Ship(PlayingField field, List<Area> hitpoints) {
        this.type = ShipType.getTypeBySize(hitpoints.size());
        this.field = field;
        // The copy keeps the caller's list untouched by the sort and by damageShip's later
        // removals.
        this.hitpoints = new ArrayList<Area>(hitpoints);
        Collections.sort(this.hitpoints);

        // Validation runs before an id is taken, so a rejected ship uses no id and never reaches
        // the board.
        if (!validate()) {
            throw new IllegalArgumentException("90: Illegal ship placement.");
        }
        id = ++nextId;
        field.addShip(this);
    }

    /**
     * check if Ship is connected and in the field.
     *
     * @return legality
     */
    private boolean validate() {
        // A segment count other than 2 to 5 gives no type. That also guarantees hitpoints.get(1)
        // exists below.
        if (type == null) {
            return false;
        }

        for (Area area : hitpoints) {
            if (!field.contains(area)) {
                return false;
            }
        }

        int x = hitpoints.get(0).x;
        int y = hitpoints.get(0).y;

        boolean orientation = VERTICAL;

        // check if the segments have the same position on one axis
        if (hitpoints.get(1).x == x) {
            // A ship sharing x with its first segment runs along y. Any other ship is treated as
            // running along x.
            orientation = HORIZONTAL;
        }

        for (Area area : hitpoints) {
            if (orientation == HORIZONTAL) {
                // y++ compares first and then advances, so the segments must be consecutive. x=3
                // with y=4,5,6 passes; y=4,6,7 fails at the second segment.
                if (area.x != x || area.y != y++) {
                    return false;
                }
            }

            if (orientation == VERTICAL) {
                if (area.y != y || area.x != x++) {
                    return false;
                }
            }

            // check if there are already ships at the ship piece
            if (field.field[area.x][area.y] != PlayingField.WATER) {
                return false;
            }

            // check Upper Left
            if (area.x > 0 && area.y > 0 && field.field[area.x - 1][area.y - 1] != PlayingField.WATER) {
                return false;
            }
            // check Upper
            if (area.y > 0 && field.field[area.x][area.y - 1] != PlayingField.WATER) {
                return false;
            }
            // check Upper Right
            if (area.x < (PlayingField.SIZE_X - 1) && area.y > 0 && field.field[area.x + 1][area.y - 1] != PlayingField.WATER) {
                return false;
            }
            // check Left
            if (area.x > 0 && field.field[area.x - 1][area.y] != PlayingField.WATER) {
                return false;
            }
            // check Right
            if (area.x < (PlayingField.SIZE_X - 1) && field.field[area.x + 1][area.y] != PlayingField.WATER) {
                return false;
            }
            // check Lower Left
            if (area.x > 0 && area.y < (PlayingField.SIZE_Y - 1) && field.field[area.x - 1][area.y + 1] != PlayingField.WATER) {
                return false;
            }
            // check Lower
            if (area.y < (PlayingField.SIZE_Y - 1) && field.field[area.x][area.y + 1] != PlayingField.WATER) {
                return false;
            }
            // check Lower Right
            if (area.x < (PlayingField.SIZE_X - 1) && area.y < (PlayingField.SIZE_Y - 1) && field.field[area.x + 1][area.y + 1] != PlayingField.WATER) {
                return false;
            }
        }

        int count = 0;
        // This ship isn't in field.ships yet, so only earlier ships are counted. With a count of
        // 2, a third destroyer is rejected.
        for (Ship ship : field.ships.values()) {
            if (ship.type.equals(this.type)) count++;
        }
        if (count == this.type.count) {
            return false;
        }

        return true;
    }

    public List<Integer> getXCoordinates() {
        List<Integer> xCoords = new ArrayList<Integer>();
        for (Area area : hitpoints) {
            xCoords.add(area.x);
        }
        return xCoords;
    }

    public List<Integer> getYCoordinates() {
        List<Integer> yCoords = new ArrayList<Integer>();
        for (Area area : hitpoints) {
            yCoords.add(area.y);
        }
        return yCoords;
    }
}
