/*
 * Lists the four ship types with their segment length and how many of each a board may hold, two
 * apiece. getTypeBySize returns null for any other length, and Ship.validate rejects that.
 */
package de.brivolia.mica.battleships.server;

/**
 * ShipTypes for size validating
 */
public enum ShipType {
    CARRIER("carrier", 5, 2), CRUISER("cruiser", 4, 2), DESTROYER("destroyer", 3,
            2), SUBMARINE("submarine", 2, 2);

    public String name;
    public int size, count;

    private ShipType(String name, int size, int count) {
        this.name = name;
        this.size = size;
        this.count = count;
    }

    /**
     * @param size
     * @return corresponding ShipType enum
     */
    public static ShipType getTypeBySize(int size) {
        for (ShipType type : ShipType.values()) {
            if (type.size == size) {
                return type;
            }
        }
        return null;
    }

}
