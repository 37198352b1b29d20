/*
 * Describes a transport operator. One constructor fills CodOp, Name, Modo and Tipo, and the others
 * fill Id, Name, ShortName and the OpChecked flag, which is false unless passed in. The class is
 * Serializable, and toString returns ShortName, which is null for objects made by the first two
 * constructors.
 */
package pt.dravalor.transporlis2;

import java.io.Serializable;

public class Operator implements Serializable {
    int CodOp;
    String Name;
    int Modo;
    int Tipo;
    String ShortName;
    int Id;
    boolean OpChecked;

    Operator(){
        OpChecked=false;
    }

    public Operator(int CodOp, String Name, int Modo,int Tipo) {
        OpChecked=false;
        this.CodOp=CodOp;
        this.Name=Name;
        this.Modo=Modo;
        this.Tipo=Tipo;
    }

    public Operator(int Id,String Name,String ShortName) {
        this.Id=Id;
        this.Name=Name;
        this.ShortName=ShortName;
        OpChecked=false;
    }

    public Operator(int Id,String Name,String ShortName, boolean OpChecked) {
        this.Id=Id;
        this.Name=Name;
        this.ShortName=ShortName;
        this.OpChecked=OpChecked;
    }

    @Override
    public String toString(){
        return this.ShortName;
    }

    public int getId(){ return Id;}

    public String getName(){ return Name;}

    public boolean isOpChecked() { return OpChecked; }
}
