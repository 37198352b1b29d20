/*
 * Package-private data holder for a user: id, name, email and token fields, four int fields, and
 * lists of Paragens, Percursos, Line and Favoritos objects.
 */
package pt.dravalor.transporlis2;

import java.util.List;

class User {

    String Uid;
    int Id;
    String Name;
    String Email;
    String Token;

    int vPar, vCar, vPer;
    int vFav;

    List<pt.dravalor.transporlis2.Paragens> Paragens;
    List<pt.dravalor.transporlis2.Percursos> Percursos;
    List<Line> Carreiras;
    List<pt.dravalor.transporlis2.Favoritos> Locais;
}
