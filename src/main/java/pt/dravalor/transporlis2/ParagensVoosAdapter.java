/*
 * Renders two-ended segments as rows showing the segment position out of the total, the departure
 * and arrival stop names and times, the coordinates, the operator, and the first word of
 * Nome_Carreira from getShortName. The total is the list size fixed at construction. A time of
 * "00:00" in either field leaves that field blank.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ParagensVoosAdapter extends ArrayAdapter<ParagensCarreira> {
    int resource;
    String response;
    Context context;
    int rs_size;

    //Initialize adapter
    public ParagensVoosAdapter(Context context, int resource, List<ParagensCarreira> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        rs_size = items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout editbox;

        //Get the current stop
        ParagensCarreira Par = getItem(position);

        // A new row wraps the inflated resource in a LinearLayout. Recycled rows are cast back,
        // and every text below is overwritten, including the blanked times, so nothing from a
        // previous item remains.
        if (convertView == null) {
            editbox = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
            //noinspection ConstantConditions
            vi.inflate(resource, editbox, true);
        } else {
            editbox = (LinearLayout) convertView;
        }

        TextView TVSegNum = editbox.findViewById(R.id.tvSegNum);
        TextView TVSubPartida = editbox.findViewById(R.id.tvParagemIni);
        TextView TVSubChegada = editbox.findViewById(R.id.tvParagemFim);
        TextView tvHoraPartida = editbox.findViewById(R.id.tvHoraPartida);
        TextView tvHoraChegada = editbox.findViewById(R.id.tvHoraChegada);

        TextView TVParLat = editbox.findViewById(R.id.tvParLat);
        TextView TVParLon = editbox.findViewById(R.id.tvParLon);
        TextView TVOperador = editbox.findViewById(R.id.tvOperador);
        TextView TVNomeVoo = editbox.findViewById(R.id.tvNomeVoo);

        // "00:00" means no time, so the text is cleared.
        if (Par.Hora != null && !Par.Hora.equals("00:00")) {  // Hora de partida
            tvHoraPartida.setText(Par.Hora);
        } else {
            tvHoraPartida.setText("");
        }

        // The arrival time follows the same rule as the departure time. A segment built with the
        // shorter constructor has Hora_Fim "" and so shows that empty text.
        if (Par.Hora_Fim != null && !Par.Hora_Fim.equals("00:00")) {  // Hora de Chegada
            tvHoraChegada.setText(Par.Hora_Fim);
        } else {
            tvHoraChegada.setText("");
        }

        // For N 2 of five items, this reads "2 : 5"; N is not checked against the row position.
        TVSegNum.setText(String.valueOf(Par.N) + " : " + String.valueOf(rs_size));
        TVSubPartida.setText(Par.Nome_Paragem);
        TVSubChegada.setText(Par.Nome_Paragem_Fim);
        TVParLat.setText(String.valueOf(Par.Lat));
        TVParLon.setText(String.valueOf(Par.Lon));
        TVOperador.setText(Par.Operador);
        // For Nome_Carreira "TP 1234", this shows "TP".
        TVNomeVoo.setText(Par.getShortName());

        return editbox;
    }
}
