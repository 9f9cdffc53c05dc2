package de.brivolia.mica.battleships.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a single area on the playing field, addressed by two hex digits from 00 to FF.
 */
public class Area implements Comparable<Area> {

  /** String representation of this area. */
  public String name;
  
  /** Coordinates as Integers. */
  public int x, y;

  public final static Pattern COORDINATES = Pattern.compile("^[+*#NSOW]?([0-9A-F])([0-9A-F])$");

  /**
   * Creates a list of Area objects from a comma separated list of string representations of Areas.
   * The areas will get sorted into their natural order.
   */
  public static List<Area> areasFromString(String fromField) {
    String[] area = fromField.replace(" ", "").split(",");
    List<Area> myArea = new ArrayList<Area>(area.length);
    for (String where: area) {
      myArea.add(new Area(where)); 
    }
    Collections.sort(myArea);
    return myArea;
  }

  public Area (int x, int y) {
    this.x = x;
    this.y = y;
    this.name = Integer.toHexString(x) + Integer.toHexString(y);
  }
  
  public Area (String where) {
    name = where.toUpperCase();
    Matcher m = COORDINATES.matcher(name);
    if (m.find()) {
      x = Integer.parseInt(m.group(1),16); // get four bits, return as 'int'
      y = Integer.parseInt(m.group(2),16);
    } else {
      throw new IllegalArgumentException ("Illegal coordinates: '" + where + "'");
    }
  }
  
  public int compareTo ( Area b ) {
    return this.name.compareTo(b.name);
  }

  public String toString () {
    return name;
  }
}
