/*
 * Holds one segment of a route: start stop, an optional end stop and end time, operator and route
 * codes, time, coordinates, segment number N and a selected flag. The constructors copy their
 * arguments field by field and leave CodModo at "". As a result, getModo derives the mode from the
 * last character of CodOp unless CodModo is assigned separately. Serializable lets instances go
 * through Java serialization.
 */
package pt.dravalor.transporlis2;

import java.io.Serializable;

public class ParagensCarreira implements Serializable {
    public String CodOp; // Operador
    public String CodCarr; // CodCarreira
    public String Cod_Paragem = "";
    public String Nome_Paragem = "";
    public String Nome_Carreira = "";
    public String Hora = "";
    public String Url_Pic_OP = "";
    public String Operador = "";
    public String CarrNum = ""; // Numero de carreira
    public double Lat;
    public double Lon;
    public boolean SelPar = false;
    public String Nome_Paragem_Fim = "";
    public String Hora_Fim = "";
    /**
     * The adapters treat N as a 1-based position and compare it with 1 and with the list size to
     * find the first and last segments.
     */
    public int N; // Num de segmento

    String CodModo = "";

    public ParagensCarreira() {

    }

    /**
     * Seg is stored as Url_Pic_OP.
     */
    public ParagensCarreira(String Cod_Paragem,
                            String Nome_Paragem,
                            String NomeCarr,
                            String Hora,
                            String Operador,
                            String CarrNum,
                            String Codigo_Operador,
                            String strCOD_CAR,
                            boolean _SelPar,
                            int n,
                            double lat,
                            double lon,
                            String Seg) {


        this.Cod_Paragem = Cod_Paragem;
        this.Nome_Paragem = Nome_Paragem;
        this.Nome_Carreira = NomeCarr;
        this.Hora = Hora;
        this.Url_Pic_OP = Seg;
        this.Operador = Operador;
        this.CarrNum = CarrNum;
        this.CodOp = Codigo_Operador;
        this.CodCarr = strCOD_CAR;
        this.SelPar = _SelPar;
        this.N = n;
        this.Lat = lat;
        this.Lon = lon;
    }

    /**
     * Makes the same assignments as the shorter constructor, plus the end stop name and end time
     * used by two-ended rows.
     */
    public ParagensCarreira(String Cod_Paragem,
                            String Nome_Paragem,
                            String NomeCarr,
                            String Hora,
                            String Operador,
                            String CarrNum,
                            String Codigo_Operador,
                            String strCOD_CAR,
                            boolean _SelPar,
                            int n,
                            double lat,
                            double lon,
                            String Seg,
                            String Nome_Paragem_F,
                            String Hora_F) {


        this.Cod_Paragem = Cod_Paragem;
        this.Nome_Paragem = Nome_Paragem;
        this.Nome_Carreira = NomeCarr;
        this.Hora = Hora;
        this.Url_Pic_OP = Seg;
        this.Operador = Operador;
        this.CarrNum = CarrNum;
        this.CodOp = Codigo_Operador;
        this.CodCarr = strCOD_CAR;
        this.SelPar = _SelPar;
        this.N = n;
        this.Lat = lat;
        this.Lon = lon;
        this.Nome_Paragem_Fim = Nome_Paragem_F;
        this.Hora_Fim = Hora_F;
    }

    public String getShortName() {
        // first word of the route name
        String Retv = Nome_Carreira;
        if (Retv != null && Retv.length() > 0) {
            // The split is on single spaces, so "702 Norte" gives "702", while " 702" gives ""
            // because the first piece is empty.
            Retv = Retv.split(" ")[0];
        } else {
            Retv = Nome_Carreira;
        }
        return Retv;
    }

    /**
     * Same rule as in Paragens: CodOp "AB3" gives "3", a one-character CodOp is used whole, and
     * with both codes empty the mode is "0".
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
        // Throws NumberFormatException when the derived mode is not numeric.
        return Integer.parseInt(getModo());
    }
}
