/*
 * Holds one stop or route result with its codes, names, time, coordinates and flags, and formats
 * them for display. The text helpers add a code or operator in brackets only when that part is
 * non-empty. Mode "8" entries get their own label and icon choice, which the comments below treat
 * as bike stations. isFavorita asks SqlData about CodPar and closes the database before it
 * returns.
 */
package pt.dravalor.transporlis2;

import android.content.Context;

public class Paragens {
    public int Id;
    public String CodPar;
    public String CodOp;
    public String CodModo;
    public String CodCarr;
    public String Cod_Paragem = "";
    public String Nome_Paragem = "";
    public String Nome_Carreira = "";
    public String Hora = "";
    public String Url_Pic_OP = "";
    public String Operador = "";
    public String CarrNum = ""; // Numero de carreira
    public int TR;  // Tempo Real sim/nao

    public double Lat;
    public double Lon;
    public boolean Favorita;

    public int Distance;

    /**
     * The mode comes from CodModo when set, else from the last character of CodOp, else "0". For
     * example, a null CodModo with CodOp "AB3" yields "3".
     */
    public String getModo() {
        String St;

        if (CodModo != null && CodModo.length() > 0) {
            St = CodModo;
        } else if (CodOp != null && CodOp.length()  > 0){
            // the mode is the last character of the operator code
            if (CodOp.length() > 1) {
                int n = CodOp.length() -1;
                St = CodOp.substring(n);
            } else {
                St = CodOp;
            }
        } else {
            St = "0";
        }
        return St;
    }

    int getModoInt() {
        // Integer.parseInt throws NumberFormatException when the derived mode is not a number,
        // such as a letter at the end of CodOp.
        return Integer.parseInt(getModo());
    }

    public String getNomeCarreiraOperador() {
        String Retv;

        // Operador starts as "" and must stay non-null for equals. For example, Nome_Carreira "12"
        // with Operador "X" gives "12 (X)".
        if (!Operador.equals("")) {
            Retv = Nome_Carreira + " (" + Operador + ")";
        } else {
            Retv = Nome_Carreira;
        }

        return Retv;
    }

    public String getNomeCarreiraOperadorBikes(Context context) {
        String Retv;
        // This tests CodModo directly rather than getModo, so an entry whose mode comes only from
        // CodOp uses the operator format. For mode "8", the Portuguese phrases are swapped for the
        // localized resource strings.
        if (CodModo != null && CodModo.equals("8") && Nome_Carreira != null) {
            Retv = Nome_Carreira
                    .replace("bicicletas dispon\u00edveis", context.getString(R.string.bicicletas_disponiveis))
                    .replace("docas", context.getString(R.string.docas));
        } else if (!Operador.equals("")) {
            Retv = Nome_Carreira + " (" + Operador + ")";
        } else {
            Retv = Nome_Carreira;
        }

        return Retv;
    }

    String getNomeCodigoParagem() {
        String Retv;
        if (!Cod_Paragem.equals("")) {
            Retv = Nome_Paragem + " (" + Cod_Paragem + ")";
        } else {
            Retv = Nome_Paragem;
        }
        return Retv;
    }

    String getNomeCodigoOperadorParagem() {
        StringBuilder Results = new StringBuilder(Nome_Paragem);

        // For example, name "Praca", code "45" and operator "X" give "Praca (45) - X". An empty
        // code or operator drops its part.
        if (!Cod_Paragem.equals("")) {
            Results.append(" (").append(Cod_Paragem).append(")");
        }
        if (!Operador.equals("")) {
            Results.append(" - ").append(Operador);
        }

        return Results.toString();
    }

    boolean isRealTime() {
        return TR == 1;
    }

    String getDistance() {
        return String.valueOf(Distance).concat(" m");
    }

    boolean isFavorita(Context context) {
        SqlData db = new SqlData(context);
        boolean isFavorito;
        // A new SqlData is opened on each call and closed in both branches before the result is
        // returned.
        if (db.isParFavorito(CodPar)) {
            isFavorito = true;
            db.close();
        } else {
            isFavorito = false;
            db.close();
        }
        return isFavorito;
    }

    String getNomeCodigoParagemOnMap() {
        String Retv;
        if (CodModo != null && CodModo.equals("8") && Nome_Carreira != null) {
            Retv = Nome_Paragem + "\n" + Nome_Carreira;
        }
        else if (!Cod_Paragem.equals("")) {
            Retv = Nome_Paragem + " (" + Cod_Paragem + ")";
        } else {
            Retv = Nome_Paragem;
        }
        return Retv;
    }

    /**
     * Worked values for mode "8": CarrNum "0" gives 0, "1" or "2" (or any negative number) give 1,
     * "5" gives 2, and text that fails to parse also gives 2 because the exception is swallowed.
     * Any other CodModo gives -1.
     */
    int getIcoType() {
        // Bike stations: icon type from the number of available bikes
        if (CodModo != null && CodModo.equals("8") && CarrNum != null) {
            try {
                int iCarrNum = Integer.parseInt(CarrNum);
                if (iCarrNum == 0) {
                    return 0; // empty
                } else if (iCarrNum < 3) {
                    return 1; // low availability
                }
            } catch (Exception e) {
            }
            return 2;
        }
        return -1; // Default
    }
}
