/*
 * Holds one player's 16×16 board and resolves every kind of shot fired at it. Results go to the
 * owner through tell, to all watchers through Observer.tellAll, and to the shooter through the
 * returned message. Cells in field hold WATER or the id of the ship there, and each Ship's
 * hitpoints list shrinks as segments are destroyed. A ship sinks when that list is empty, and the
 * game ends when ships is empty. fire checks bounds and dispatches on the special character to the
 * matching fire method. calcSpecialPowers must run on the shooter's board before any special shot,
 * because fire unboxes its map entries.
 */
package de.brivolia.mica.battleships.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayingField {
    public static final int SIZE_X = 16;
    public static final int SIZE_Y = 16;
    public static final int WATER = 0;

    /**
     * Ships still afloat, keyed by id. A ship is removed once its last segment is destroyed, so an
     * empty map means the whole fleet is gone.
     */
    public Map<Integer, Ship> ships = new HashMap<>();
    /**
     * Indexed [x][y]. Each cell is WATER or the id of the ship occupying it. Ship ids start at 1,
     * so a ship cell can't read as water. Destroyed segments are reset to WATER, so a second shot
     * at the same cell reports a miss.
     */
    public int[][] field = new int[SIZE_X][SIZE_Y];
    public Player owner;
    /**
     * Uses left per special-power type. calcSpecialPowers fills it, and fire or fireTorpedo
     * decrements it on the shooter's own board.
     */
    public Map<ShipType, Integer> specialPowers = new HashMap<>();
    /**
     * Fires currently burning on this board. Each one carries the attacker who is credited when
     * burn destroys a segment.
     */
    public Set<Wildfire> wildfires = new HashSet<Wildfire>();
    /**
     * Outcome of the last shot. Only fireForReal sets it to true, and only on a hit; the other
     * shot kinds reset it to false.
     */
    public boolean hit;

    public PlayingField(Player owner) {
        this.owner = owner;
    }

    /**
     * For each type, the powers granted are the number of x values the two ships share plus the
     * number of y values they share. Example: destroyers at x=3, y=4..6 and at x=3, y=9..11 share
     * x {3} and no y, which gives 1. Every type must already have two ships on this board, or
     * pair.get(1) throws. Only pair.get(0) and pair.get(1) are compared.
     */
    public void calcSpecialPowers() {
        for (ShipType shiptype : ShipType.values()) {
            List<Ship> pair = new ArrayList<Ship>();
            for (Ship ship : this.ships.values()) {
                if (ship.type == shiptype) {
                    pair.add(ship);
                }
            }
            Set<Integer> firstX = new HashSet<Integer>();
            Set<Integer> firstY = new HashSet<Integer>();
            Set<Integer> secondX = new HashSet<Integer>();
            Set<Integer> secondY = new HashSet<Integer>();
            firstX.addAll(pair.get(0).getXCoordinates());
            firstY.addAll(pair.get(0).getYCoordinates());
            secondX.addAll(pair.get(1).getXCoordinates());
            secondY.addAll(pair.get(1).getYCoordinates());
            firstX.retainAll(secondX);
            firstY.retainAll(secondY);
            specialPowers.put(shiptype, firstX.size() + firstY.size());
        }
    }

    /**
     * who is the shooter, and this board belongs to the opponent. Bounds are checked first, so
     * every handler can index field directly. '#', '*' and '+' spend one drone, wildfire or
     * clusterbomb use from who.field before the effect runs. The letters s, n, o and w in either
     * case select a torpedo. Any other character is a normal shot.
     */
    public String fire(Player who, Area where, char special) {
        String message = "";
        int powersLeft = 0;

        if (!contains(where))
            throw new InvalidCommandException(
                    "91: Invalid coordinates: '" + where + "'");

        switch (special) {

            // drone
            case '#':
                // If no ship of the matching type survives on the shooter's board, the power
                // counts as 0 even when uses remain in the map. So losing both destroyers ends the
                // drone.
                powersLeft = who.field.hasShipsLeft(ShipType.DESTROYER) ?
                        who.field.specialPowers.get(ShipType.DESTROYER) : 0;
                if (powersLeft > 0) {
                    Observer.tellAll(who.name + " sends a drone to " + where);
                    who.field.specialPowers.put(ShipType.DESTROYER, powersLeft - 1);
                    message = fireDrone(where);
                } else {
                    throw new InvalidCommandException("94: No Special Powers left for: " + ShipType.DESTROYER);
                }
                break;

            // wildfire
            case '*':
                powersLeft = who.field.hasShipsLeft(ShipType.CRUISER) ?
                        who.field.specialPowers.get(ShipType.CRUISER) : 0;
                if (powersLeft > 0) {
                    Observer.tellAll(who.name + " launches wildfire at " + where);
                    who.field.specialPowers.put(ShipType.CRUISER, powersLeft - 1);
                    message = fireWildfire(who, where);
                } else {
                    throw new InvalidCommandException("94: No Special Powers left for: " + ShipType.CRUISER);
                }
                break;

            // clusterbomb
            case '+':
                powersLeft = who.field.hasShipsLeft(ShipType.CARRIER) ?
                        who.field.specialPowers.get(ShipType.CARRIER) : 0;
                if (powersLeft > 0) {
                    Observer.tellAll(who.name + " drops clusterbomb at " + where);
                    who.field.specialPowers.put(ShipType.CARRIER, powersLeft - 1);
                    message = fireClusterbomb(who, where);
                } else {
                    throw new InvalidCommandException("94: No Special Powers left for: " + ShipType.CARRIER);
                }
                break;

            // torpedo
            case 's':
            case 'S':
            case 'w':
            case 'W':
            case 'n':
            case 'N':
            case 'o':
            case 'O':
                // This only checks that a use remains. fireTorpedo decrements it after confirming
                // the start cell holds a submarine, so an invalid start throws without spending a
                // use.
                powersLeft = who.field.hasShipsLeft(ShipType.SUBMARINE) ?
                        who.field.specialPowers.get(ShipType.SUBMARINE) : 0;
                if (powersLeft > 0) {
                    message = fireTorpedo(who, where, special);
                } else {
                    throw new InvalidCommandException("94: No Special Powers left for: " + ShipType.SUBMARINE);
                }
                break;

            // normal shot
            default:
                message = fireForReal(who, where);
                break;
        }
        return message;
    }

    // can we haz special powers plz?
    private boolean hasShipsLeft(ShipType type) {
        // Returns true as soon as one ship of the given type is still afloat. It is private but
        // called on who.field, which Java allows inside the same class.
        for (Ship ship : this.ships.values()) {
            if (ship.type == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the return message of a shot
     *
     * @param where shot destination
     * @return Message containing the result
     */
    public String fireForReal(Player who, Area where) {
        // Resolves a single-cell shot. Water is a miss. Otherwise the cell is cleared and the
        // segment removed, and the reply depends on whether the ship, and then the whole fleet, is
        // gone. The shooter gets code 30 to 33 in the return value, and the owner hears through
        // tell.
        int x = where.x;
        int y = where.y;

        int target = field[x][y];
        if (target == WATER) {
            hit = false;
            Observer.tellAll(who.name + ": " + where + " => miss");
            owner.tell("34: Enemy shoots at " + where + " and misses.");
            return "30: Miss!";
        } else {
            hit = true;
        }

        Observer.tellAll(who.name + ": " + where + " => hit");
        Ship ship = ships.get(target);
        // Clearing the cell together with the hitpoint keeps field and hitpoints in step, so a
        // repeated shot here lands on water.
        field[x][y] = WATER;
        damageShip(ship.hitpoints, where);
        if (ship.hitpoints.size() == 0) {
            ships.remove(ship.id);
            if (ships.size() == 0) {
                /*
                 * you killed ALL my ships! noob, you win, run! * 
                 */
                Observer.tellAll("Player " + who.name + " wins!");
                owner.tell("37: The enemy has wiped out your fleet with a hit at " + where + "! You lose!");
                return "33: The last ship is destroyed! You win!";
            } else {
                /*
                 * Down you go, Ship! bloddy Enemy!
                 */
                Observer.tellAll(owner.name + "'s " + ship.type.name + " is sinking!");
                owner.tell("36: The enemy has sunk your " + ship.type.name + " with a hit at " + where + "!");
                return "32: Enemy " + ship.type.name + " sunk!";
            }
        } else {
            /*
             * damn you! >_O stop shooting at me...!
             */
            owner.tell("35: The enemy hits your " + ship.type.name + " at " + where + ".");
            return "31: Enemy ship hit.";
        }
    }

    /**
     * @param who
     * @param where
     * @return message containing the results for the clusterbomb
     */
    public String fireClusterbomb(Player who, Area where) {
        // Strikes the target cell plus its four orthogonal neighbours, dropping any that fall off
        // the board; at (0,0) only (0,0), (1,0) and (0,1) are struck. Each struck segment is
        // resolved like a normal hit, and the shooter gets progress through who.tell. owned
        // records whether any segment was struck, which picks the closing message. Wiping out the
        // fleet returns at once, leaving the rest of the zone untouched.
        boolean owned = false;
        hit = false;
        int x = where.x;
        int y = where.y;
        List<Area> deathZone = new ArrayList<Area>();
        deathZone.add(new Area(x, y));
        if (x + 1 < SIZE_X)
            deathZone.add(new Area(x + 1, y));
        if (x - 1 >= 0)
            deathZone.add(new Area(x - 1, y));
        if (y + 1 < SIZE_Y)
            deathZone.add(new Area(x, y + 1));
        if (y - 1 >= 0)
            deathZone.add(new Area(x, y - 1));

        for (Area targetArea : deathZone) {
            int target = field[targetArea.x][targetArea.y];
            if (target != WATER) {
                owned = true;
                Observer.tellAll(who.name + ": " + targetArea + " => hit");
                Ship ship = ships.get(target);
                field[targetArea.x][targetArea.y] = WATER;
                damageShip(ship.hitpoints, targetArea);
                if (ship.hitpoints.size() == 0) {
                    ships.remove(ship.id);
                    if (ships.size() == 0) {
                        /*
                         * you killed ALL my ships! noob, you win, run! * 
                         */
                        Observer.tellAll("Player " + who.name + " wins!");
                        owner.tell("37: The enemy has wiped out your fleet with a hit at " + targetArea + "! You loose!");
                        return "33: The last ship is destroyed! You win!";
                    } else {
                        /*
                         * Down you go, Ship! bloody Enemy!
                         */
                        Observer.tellAll("The clusterbomb has sunk " + owner.name + "'s " + ship.type.name + ".");
                        owner.tell("36: The enemy has sunk your " + ship.type.name + " with a hit at " + targetArea + "!");
                        who.tell("31: Enemy ship hit at " + targetArea + ".");
                        who.tell("32: Enemy " + ship.type.name + " sunk!");
                    }
                } else {
                    /*
                     * damn you! >_O stop shooting at me...!
                     */
                    owner.tell("35: The enemy hits your " + ship.type.name + " at " + targetArea + ".");
                    who.tell("31: Enemy ship hit at " + targetArea + ".");
                }
            }
        }
        if (owned) {
            owner.tell("44: You got clusterbombed at "
                    + where.toString().substring(1) + "!");
            return "40: You clusterbombed the enemy!";
        } else {
            owner.tell("44: Enemy wasted a clusterbomb at "
                    + where.toString().substring(1) + "!");
            return "40: You wasted a clusterbomb!";
        }

    }

    /**
     * @param who
     * @param where
     * @return message containing the results for the wildfire
     */
    public String fireWildfire(Player who, Area where) {
        // Deals no damage now. If the target cell holds a segment, a Wildfire crediting who is
        // stored and burn destroys it later; on water the use is simply wasted. Example: against a
        // destroyer at x=3, y=4..6, a fire at (3,4) sinks it over three burn calls as it spreads
        // to (3,5) and then to (3,6).
        hit = false;
        int x = where.x;
        int y = where.y;

        int target = field[x][y];
        if (target != WATER) {
            Ship ship = ships.get(target);

            where.name = where.name.substring(1);
            wildfires.add(new Wildfire(who, where));
            /*
             * burn baby burn!
             */
            owner.tell("45: The enemy threw wildfire at your " + ship.type.name + " at " + where + ".");
            return "41: Enemy ship on fire at " + where + ".";
        } else {
            owner.tell("45: Enemy wasted a wildfire at " + where + "!");
            return "41: You wasted a wildfire! Tywin does not approve!";
        }

    }

    /**
     * @return return true if the enemy is dead
     */
    public boolean burn() {
        // Advances every fire on this board by one step. Each fire destroys the segment under it,
        // then seeds fires on every non-water cell of the surrounding 3×3 block, clipped at the
        // edges. Ship placement forbids ships touching, even diagonally, so a fire only spreads
        // along the ship it started on. Finished and new fires are collected in separate sets and
        // applied after the loop, because changing wildfires while iterating it throws
        // ConcurrentModificationException. Returns true, after a two-second pause, when this step
        // sinks the last ship.
        Set<Wildfire> oldFires = new HashSet<Wildfire>();
        Set<Wildfire> newFires = new HashSet<Wildfire>();

        for (Wildfire wildfire : wildfires) {
            Observer.tellAll(owner.name + ": " + wildfire.location + " is burning");
            int target = field[wildfire.location.x][wildfire.location.y];
            // A WATER cell gives ship == null, because no ship has id 0. Wildfire doesn't override
            // equals, so two fires can sit on one cell, and the second one finds water here.
            Ship ship = ships.get(target);
            if (ship == null) {
                // the segment is already destroyed, so the fire dies out
                oldFires.add(wildfire);
                continue;
            }
            // The cell is cleared before the neighbourhood scan below, so the spreading loop
            // doesn't relight the segment that just burned.
            field[wildfire.location.x][wildfire.location.y] = WATER;
            damageShip(ship.hitpoints, wildfire.location);
            if (ship.hitpoints.size() == 0) {
                ships.remove(ship.id);
                if (ships.size() == 0) {
                    /*
                     * you let MY ships burn to death, noob!
                     */
                    Observer.tellAll("Player " + wildfire.lannister.name + " wins!");
                    owner.tell("37: The enemy has wiped out your fleet with burning down your ship at " + wildfire.location + "! You loose!");
                    wildfire.lannister.tell("33: The last ship is destroyed! You win!");
                    // maybe a little delay to receive some last words
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else {
                    /*
                     * Burn baby, burn!
                     */
                    Observer.tellAll(owner.name + " lost a " + ship.type.name + " to the wildfire.");
                    owner.tell("36: Your " + ship.type.name + " sank at " + wildfire.location + "! The Lannisters send their regards ;-)");
                    wildfire.lannister.tell("31: Enemy ship burned down at " + wildfire.location + ".");
                    wildfire.lannister.tell("32: Enemy " + ship.type.name + " sunk!");
                }
            } else {
                /*
                 * damn you! >_O stop burning my ship...!
                 */
                owner.tell("35: Your " + ship.type.name + " burned at " + wildfire.location + "!");
                wildfire.lannister.tell("31: Enemy ship burned down at " + wildfire.location + ".");
            }
            // This fire is retired even if its ship survives. Burning continues only through the
            // fires seeded next, all credited to the same attacker.
            oldFires.add(wildfire);
            for (int i = Math.max(0, wildfire.location.x - 1); i <= Math.min(wildfire.location.x + 1, SIZE_X - 1); i++) {
                for (int j = Math.max(0, wildfire.location.y - 1); j <= Math.min(wildfire.location.y + 1, SIZE_Y - 1); j++) {
                    if (field[i][j] != WATER) {
                        newFires.add(new Wildfire(wildfire.lannister, new Area(i, j)));
                    }
                }
            }
        }
        this.wildfires.removeAll(oldFires);
        this.wildfires.addAll(newFires);
        return false;
    }

    /**
     * @param where
     * @return message containing the results for the Drone
     */
    public String fireDrone(Area where) {
        // Counts the ship segments in the 3×3 block around where, clipped at the board edges,
        // without damaging anything. At (0,0) only four cells are examined. It counts segments,
        // not ships, so two cells of one ship count as 2.
        hit = false;
        int x = where.x;
        int y = where.y;

        int hits = 0;
        for (int i = Math.max(0, x - 1); i <= Math.min(x + 1, SIZE_X - 1); i++) {
            for (int j = Math.max(0, y - 1); j <= Math.min(y + 1, SIZE_Y - 1); j++) {
                if (field[i][j] != WATER) {
                    hits++;
                }
            }
        }
        owner.tell("46: The enemy spied at " + where.toString().substring(1) + "!");
        return "42: The drone found " + hits + " ship segments at " + where.toString().substring(1) + "!";

    }

    /**
     * @param who
     * @param where
     * @param special
     * @return message containing the results for the Torpedo
     */
    public String fireTorpedo(Player who, Area where, char special) {
        // where must be a cell of one of the shooter's own submarines, looked up on who.field. The
        // torpedo then travels across this board and damages only the first segment it meets. s/S
        // and n/N step x by +1 and -1; o/O and w/W step y by +1 and -1. Example: from (5,7) with
        // 's', cells (6,7) through (15,7) are checked in order. Reaching the edge without a hit
        // wastes the use.
        String line = "";
        hit = false;
        int x = where.x;
        int y = where.y;
        int dx = 0;
        int dy = 0;

        int shipId = who.field.field[x][y];
        if (shipId != WATER && who.field.ships.get(shipId).type == ShipType.SUBMARINE) {
            /*
             * then fire!
             */
            Observer.tellAll(who.name + " fires a torpedo.");
            // The use is decremented only after the submarine check, so a bad start cell throws
            // without consuming one.
            int powersLeft = who.field.specialPowers.get(ShipType.SUBMARINE);
            who.field.specialPowers.put(ShipType.SUBMARINE, powersLeft - 1);


            switch (special) {
                // vertical
                case 's':
                case 'S':
                    dx = 1;
                    line = "column " + where.toString().charAt(2);
                    break;
                case 'n':
                case 'N':
                    dx = -1;
                    line = "column " + where.toString().charAt(2);
                    break;

                // horizontal
                case 'o':
                case 'O':
                    dy = 1;
                    line = "row " + where.toString().charAt(1);
                    break;
                case 'w':
                case 'W':
                    dy = -1;
                    line = "row " + where.toString().charAt(1);
                    break;

                default:
                    // fire only routes the eight direction letters here, so this branch isn't
                    // reached through fire.
                    line = "boah..";
            }
            // Stepping once before the loop starts the search beyond the submarine's own
            // coordinates.
            x += dx;
            y += dy;

            while (x < SIZE_X && x >= 0 && y < SIZE_Y && y >= 0) {
                if (field[x][y] != WATER) {
                    /*
                     * boom boom boom....
                     */

                    Area target = new Area(x, y);
                    Observer.tellAll(who.name + ": " + target + " => hit");
                    Ship ship = ships.get(field[x][y]);
                    field[target.x][target.y] = WATER;
                    damageShip(ship.hitpoints, target);
                    // After its first hit the torpedo stops and returns, whether or not the ship
                    // sank.
                    if (ship.hitpoints.size() == 0) {
                        ships.remove(ship.id);
                        if (ships.size() == 0) {
                            /*
                             * you killed ALL my ships! noob, you win, run! * 
                             */
                            Observer.tellAll("Player " + who.name + " wins!");
                            owner.tell("37: The enemy has wiped out your fleet with a hit at " + target + "! You loose!");
                            return "33: The last ship is destroyed! You win!";
                        } else {
                            /*
                             * Down you go, Ship! bloody Enemy!
                             */
                            Observer.tellAll(owner.name + "'s " + ship.type.name + " was sunk by the torpedo.");
                            owner.tell("36: The enemy has sunk your " + ship.type.name + " with a hit at " + target + "!");
                            owner.tell("47: Torpedo! BAM!");
                            who.tell("31: Enemy ship hit at " + target + ".");
                            return "32: Enemy " + ship.type.name + " sunk!";
                        }
                    } else {
                        /*
                         * you hit me, but I can hit back 
                         */
                        owner.tell("35: The enemy hits your " + ship.type.name + " at " + target + ".");
                        owner.tell("47: Torpedo! BAM!");
                        return "31: Enemy ship hit at " + target + ".";
                    }
                }
                x += dx;
                y += dy;
            }
            // oh, you missed...
            owner.tell("47: Enemy wasted a torpedo at " + line + "!");
            return "43: You wasted a torpedo!";

        } else {
            throw new InvalidCommandException("95: There is no submarine at " + where.toString().substring(1) + "!");
        }
    }

    /*
     * decrement hitpoints of damaged ship
     */
    public void damageShip(List<Area> hitpoints, Area where) {
        /*
		 * boo-diddly-boom!
		 */
        for (Iterator<Area> it = hitpoints.iterator(); it.hasNext(); ) {
            Area area = it.next();
            // Coordinates are compared rather than object identity, because callers pass Areas
            // they build themselves. Removal goes through the iterator so the list can shrink
            // during the loop. If nothing matches, the list is unchanged.
            if (where.x == area.x && where.y == area.y) {
                it.remove();
            }
        }
    }

    /**
     * @return true if Area is in the field
     */
    public boolean contains(Area where) {
        // Valid coordinates run from 0 to 15 on both axes. fire calls this before any handler
        // indexes field.
        return where.x >= 0 && where.x < SIZE_X
                && where.y >= 0 && where.y < SIZE_Y;
    }

    /**
     * add a Ship to the PlayingField
     *
     * @param ship
     */
    public void addShip(Ship ship) {
        // Writes the ship's id into each of its cells. The Ship constructor calls this only after
        // validate has confirmed that those cells and their neighbours were water.
        this.ships.put(ship.id, ship);
        for (Area area : ship.hitpoints) {
            field[area.x][area.y] = ship.id;
        }

    }
}
