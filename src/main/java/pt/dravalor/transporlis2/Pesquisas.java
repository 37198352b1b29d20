/*
 * Serializable record of a searched place: id, type, name, address, category and coordinates. Its
 * getters reformat the text for one-line display.
 */
package pt.dravalor.transporlis2;

import java.io.Serializable;

public class Pesquisas implements Serializable {

    int Id;
    int Tipo;
    String Nome;
    String Morada;
    String Categoria;
    Double Lat;
    Double Lon;


    public Pesquisas (int id, int tipo, String nome,String morada,String categoria,Double lat,Double lon){
        this.Id = id;
        this.Tipo = tipo;
        this.Nome = nome;
        this.Morada = morada;
        this.Categoria = categoria;
        this.Lat = lat;
        this.Lon = lon;
    }

    public Pesquisas() {
    }

    public String getNome(){
        // Nome must not be null. Newlines become spaces, so "A\nB" gives "A B".
        return this.Nome.replaceAll("\n"," ");
    }

    public String getMorada(){
        String nm;
        nm = this.Morada.replaceAll("\n"," ");
        // Runs after the newline pass, so "Rua X<br/>Lisboa" becomes "Rua X, Lisboa".
        nm = nm.replaceAll("<br/>", ", ");
        return  nm;
    }

    public String getCoords(){
        // Lat and Lon are boxed Doubles, so a missing one prints as null, for example
        // "[38.7,null]".
        return "[" + Lat + "," +  Lon + "]";
    }

}
