/*
 * Serializable pair of Coordinate corners, stored in the order the constructor receives them.
 */
package pt.dravalor.transporlis2;

import java.io.Serializable;

public class BoundingBox implements Serializable {

    Coordinate Coord1;
    Coordinate Coord2;

    public BoundingBox(Coordinate coord1, Coordinate coord2) {
        this.Coord1 = coord1;
        this.Coord2 = coord2;
    }
}
