package pt.dravalor.transporlis2;

public class StopTime{
    public int OpId;
    public String OpName;
    public int LineId;
    public String Name;
    public String DateTime;// date and time separated by a space
    public int TR;

    /**
     * @return the time part of DateTime, or "" if it has no single space
     */
    public String getHora() {
        if(DateTime != null && DateTime.length() > 0) {
            String[] str = DateTime.split(" ");
            return str.length==2?str[1]:"";
        }
        return "";
    }

    public String getModo() {
        String modo = String.valueOf(OpId);
        // 41 gives "1" and 3 gives "3". Zero or negative gives "0".
        return OpId > 0?(OpId > 9?modo.substring(modo.length() - 1):modo):"0";
    }

    int getModoInt() {
        return Integer.parseInt(getModo());
    }

    boolean isRealTime()
    {
        return TR == 1;
    }

    String getCarrNum() {
        if(getModoInt() == 1 && Name != null && !Name.equals("")) {
            // "12 - Centro" gives "12". A name without " - " gives "".
            String carrNum = Name.split(" - ")[0];
            return carrNum.length() < Name.length()?carrNum : "";
        }
        return "";
    }

    String getCarrNome() {
        if(Name == null) return "";
        int carrNumLength = getCarrNum().length();
        // Skips the number plus two characters, then trims, so "12 - Centro" gives "Centro".
        return carrNumLength > 0?Name.substring(carrNumLength + 2).trim() : Name;
    }

    /**
     * @return 2 for operator 1 routes whose number ends in "E", else 0
     */
    int getType() {
        return getCarrNum().endsWith("E") && OpId == 1?2:0;
    }
}
