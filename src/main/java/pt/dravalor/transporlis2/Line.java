/*
 * Holds one transit line's data, with helpers that derive its mode, line number and display name
 * from CodOp and Name. The local database is checked to tell whether the line is a favourite.
 */
package pt.dravalor.transporlis2;

import android.content.Context;

import java.util.List;

public class Line {

    public int Id;
    public String Name;
    public int CodOp;
    public String OpName;
    public List<Segment> Segments;
    public float Distance;
    public int Type;
    public String Zone;
    public String ZoneId;

    /**
     * Mode is "5" for the airports' CodOp 99, the last digit of CodOp when above 9, the value
     * itself for 1 to 9, and "0" otherwise. For example, 23 gives "3" and 105 gives "5".
     */
    public String getModo() {
        String codOpStr = String.valueOf(CodOp);
        return CodOp == 99 ? "5" : CodOp > 0 ? (CodOp > 9 ? codOpStr.substring(codOpStr.length() -1) : codOpStr) : "0"; }

    int getModoInt() { return Integer.parseInt(getModo()); }
    String getCarrNum() {
        // Only mode-1 lines get a number: the text before the first " - ", or "" when there is no
        // such separator. For example, "12E - Centro" gives "12E".
        return (getModoInt() == 1 && Name != null && !Name.equals("")) ? (Name.split(" - ")[0].length() < Name.length() ? Name.split(" - ")[0] : "") : ""; }
    /**
     * Skips the number plus two characters and trims; for "12E - Centro", substring(5) is "
     * Centro" and trims to "Centro".
     */
    String getCarrNome() { return Name != null ? (getCarrNum().length() > 0 ? Name.substring(getCarrNum().length()+2).trim() : Name) : ""; }
    /**
     * True only for CodOp 1 whose number ends in "E", such as "12E".
     */
    boolean isElectrico() {return (CodOp == 1 && getCarrNum().endsWith("E")); }

    /**
     * Opens and closes the database on each call.
     */
    boolean isFavorita(Context context) {
        SqlData db = new SqlData(context);
        if (db.isCarFavorito(Id)) {
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }

    boolean isRealTime() {
        return false;
    }
}
