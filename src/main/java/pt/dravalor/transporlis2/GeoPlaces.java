package pt.dravalor.transporlis2;

/**
 * A place found by a street/POI or stop search. SLL holds "lat,lon".
 */
public class GeoPlaces {
    String Nome;
    String Morada;
    String Freguesia;
    String Concelho;
    String Categoria;
    String SLL;
}
