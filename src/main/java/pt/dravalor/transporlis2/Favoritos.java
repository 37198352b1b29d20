/*
 * Plain holder for one saved favourite: a type, two names and two coordinate pairs. It is
 * Serializable, so a whole object can be put in an Intent or Bundle.
 */
package pt.dravalor.transporlis2;

import java.io.Serializable;

/**
 * A favourite place or route: one row of FAVORITOS.
 */
class Favoritos implements Serializable {

    int Id;
    int Tipo;
    String Nome1;
    String Nome2;
    double Lat1, Lon1;
    double Lat2, Lon2;

    Favoritos() {
    }

    Favoritos(int id, int tipo, String nome1, String nome2, double lat1, double lon1, double lat2, double lon2) {
        Id = id;
        Tipo = tipo;
        Nome1 = nome1;
        Nome2 = nome2;
        Lat1 = lat1;
        Lon1 = lon1;
        Lat2 = lat2;
        Lon2 = lon2;
    }

    String getNome() {
        return Nome2;
    }

    String getNome1() {
        return Nome1;
    }
}
