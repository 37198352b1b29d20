/*
 * Plain holder for one alert, news or event item, with public fields filled elsewhere. getTitulo
 * may add the source as a prefix to the title. The two date getters put a date-and-time string
 * onto two lines.
 */
package pt.dravalor.transporlis2;

public class Alert {
    public String Descricao;
    public String Link;
    public String ImageUrl;
    public int Id;
    public String Titulo;
    public String Subtitulo;
    public String DataIni;
    public String DataFim;
    public double Lat;
    public double Lon;
    public String Tipo;
    public int TipoId;
    public String Fonte;

    public Alert() {
    }

    public String getTitulo() {
        String titulo = Titulo;
        // The source is added only when Fonte is non-empty, TipoId is below 3, and the title does
        // not already contain the source, ignoring case. For example, Fonte "Metro" and Titulo
        // "Greve" give "Metro: Greve".
        if (Fonte != null && !Fonte.equals("") && this.TipoId < 3 && !Titulo.toLowerCase().contains(Fonte.toLowerCase())) {
            titulo = Fonte.concat(": ").concat(Titulo);
        }
        return titulo;
    }

    String getDataIni() {
        String data = this.DataIni;
        if (data != null && !data.equals("")) {
            String[] parts = data.split(" ");
            // Only a value with exactly one space is split, so "A B" becomes "A", a line break,
            // then "B". A value with no spaces or several spaces is returned unchanged.
            if (parts != null && parts.length == 2)
                data = parts[0] + System.getProperty("line.separator") + parts[1];
        }
        return data;
    }

    String getDataFim() {
        String data = this.DataFim;
        if (data != null && !data.equals("")) {
            String[] parts = data.split(" ");
            if (parts != null && parts.length == 2)
                data = parts[0] + System.getProperty("line.separator") + parts[1];
        }
        return data;
    }
}
