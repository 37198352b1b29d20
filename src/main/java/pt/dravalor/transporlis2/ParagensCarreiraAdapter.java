/*
 * Renders route segments as rows of a vertical line: each row shows its position out of the total,
 * the stop name, the time and the coordinates. The stop marker is tinted when the segment is
 * selected. The connecting line above the first segment and below the last is hidden. These first
 * and last checks compare each item's N with 1 and with the list size, not with the row position.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public class ParagensCarreiraAdapter extends ArrayAdapter<ParagensCarreira> {
    int resource;
    String response;
    Context context;
    int rs_size;

    //Initialize adapter
    public ParagensCarreiraAdapter(Context context, int resource, List<ParagensCarreira> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        // The size is read once here, so later changes to the list do not update it.
        rs_size = items.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout editbox;

        //Get the current stop
        ParagensCarreira Par = getItem(position);

        // A fresh row is a LinearLayout holding the inflated resource, while a recycled row is
        // reused as it is. For that reason, the tint, visibility and every text below are set in
        // both branches, to clear state left over from another item.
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
        TextView TVSub = editbox.findViewById(R.id.tvSubtitulo);
        TextView tvHoraPartida = editbox.findViewById(R.id.tvHoraPartida);
        TextView TVParLat = editbox.findViewById(R.id.tvParLat);
        TextView TVParLon = editbox.findViewById(R.id.tvParLon);
        ImageView ivLinhaUp = editbox.findViewById(R.id.ivLinhaUp);
        ImageView ivLinhaDown = editbox.findViewById(R.id.ivLinhaDown);
        ImageView ivPartida = editbox.findViewById(R.id.ivPar);

        if (Par.SelPar) {
            ivPartida.setColorFilter(ContextCompat.getColor(context, R.color.pear));
        } else {
            ivPartida.clearColorFilter();
        }

        if (Par.N == 1) { // Primeiro segmento
            ivLinhaUp.setVisibility(View.GONE);
        }  else {
            ivLinhaUp.setVisibility(View.VISIBLE);
        }

        // When N equals rs_size, for example 12 of 12, no segment follows, so the lower line is
        // hidden.
        if (Par.N == rs_size) {  // Ultimo segmento
            ivLinhaDown.setVisibility(View.GONE);
        }  else {
            ivLinhaDown.setVisibility(View.VISIBLE);
        }

        // "00:00" is treated as no time and clears the text.
        if (Par.Hora != null && !Par.Hora.equals("00:00")) {
            tvHoraPartida.setText(Par.Hora);
        } else {
            tvHoraPartida.setText("");
        }

        // For N 3 in a list of 12 items, this reads "3 : 12".
        TVSegNum.setText(String.valueOf(Par.N) + " : " + String.valueOf(rs_size));
        TVSub.setText(Par.Nome_Paragem);
        TVParLat.setText(String.valueOf(Par.Lat));
        TVParLon.setText(String.valueOf(Par.Lon));

        return editbox;
    }
}
