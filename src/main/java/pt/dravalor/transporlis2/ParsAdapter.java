/*
 * Renders Paragens results as rows showing a route and operator title, the stop name, the
 * departure time and the route number. Each row also shows the operator, route and stop codes and
 * the coordinates, plus a transport icon chosen from the entry's mode. The mode comes from
 * Paragens.getModo, so it falls back to the last character of CodOp when CodModo is empty. The
 * constructor keeps the item list in pars and its size in rs_size.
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

public class ParsAdapter extends ArrayAdapter<Paragens> {
    int resource;
    List<Paragens> pars;
    int rs_size;
    String response;
    Context context;

    //Initialize adapter
    public ParsAdapter(Context context, int resource, List<Paragens> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        this.rs_size = items.size();
        this.pars = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout editbox;
        //Get the current stop
        Paragens Par = getItem(position);

        // Fresh rows wrap the inflated resource in a LinearLayout. Recycled rows are cast back,
        // and every text field is overwritten below.
        if (convertView == null) {
            editbox = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
            //noinspection ConstantConditions
            vi.inflate(resource, editbox, true);
        } else {
            editbox = (LinearLayout) convertView;
        }

        final ImageView    utSubMod0 = editbox.findViewById(R.id.ivModo0);
        final TextView utSubNcarr0 = editbox.findViewById(R.id.tvNcarr0);
        final TextView txtTitulo = editbox.findViewById(R.id.tvTitulo);
        final TextView txtSubTitulo = editbox.findViewById(R.id.tvSubtitulo);
        final TextView txtHoraPartida = editbox.findViewById(R.id.tvHoraPartida);
        
        final TextView utSubCodOp = editbox.findViewById(R.id.tvCodOp);
        final TextView utSubCodCarr = editbox.findViewById(R.id.tvCodCarr);
        final TextView utSubCodPar = editbox.findViewById(R.id.tvCodPar);

        final TextView utSubParLat = editbox.findViewById(R.id.tvParLat);
        final TextView utSubParLon = editbox.findViewById(R.id.tvParLon);

        //Assign the texts
        txtTitulo.setText(Par.getNomeCarreiraOperador());
        txtSubTitulo.setText(Par.Nome_Paragem);
        txtHoraPartida.setText(Par.Hora);

        // CarrNum must be non-null, since endsWith is called on it for mode "1"; it defaults to
        // "".
        utSubNcarr0.setText(Par.CarrNum);

        utSubCodOp.setText(Par.CodOp);
        utSubCodCarr.setText(Par.CodCarr);
        utSubCodPar.setText(Par.CodPar);

        utSubParLat.setText(String.valueOf(Par.Lat));
        utSubParLon.setText(String.valueOf(Par.Lon));

        // Mode "1" picks the electrico drawable when CarrNum ends in "E", for example "15E", and
        // otherwise picks bus. Modes "2", "3" and "4" map to metro, comboio and barco. Any other
        // mode, such as "0" or "8", sets no drawable, so a recycled row keeps the icon it last
        // showed.
        if (Par.getModo().equals("1")) {
            if (Par.CarrNum.endsWith("E")) {
                utSubMod0.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.electrico));
            } else {
                utSubMod0.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bus));
            }
        } else if (Par.getModo().equals("2")) {
            utSubMod0.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.metro));
        } else if (Par.getModo().equals("3")) {
            utSubMod0.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.comboio));
        } else if (Par.getModo().equals("4")) {
            utSubMod0.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.barco));
        }

        return editbox;
    }
}
