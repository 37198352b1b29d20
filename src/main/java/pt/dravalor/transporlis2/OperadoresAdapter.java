/*
 * Renders each Operator as a ListView row with its CodOp, Name, Modo and Tipo, reusing a recycled
 * row when one is given.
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

public class OperadoresAdapter extends ArrayAdapter<Operator> {

    int resource;
    int rs_size;
    String response;
    List<Operator> ops;

    public OperadoresAdapter(Context context, int resource, List<Operator> items) {
        super(context, resource, items);
        this.resource = resource;
        rs_size=items.size();
        ops=items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout opcoesView;

        Operator item = getItem(position);

        // New rows inflate into a fresh LinearLayout wrapper, so a recycled convertView can be
        // cast back to LinearLayout.
        if (convertView == null) {
            opcoesView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, opcoesView, true);
        } else {
            opcoesView = (LinearLayout) convertView;
        }

        TextView strCodOp = opcoesView.findViewById(R.id.tv_CodOp);
        TextView strNomeOp = opcoesView.findViewById(R.id.tv_OpName);
        TextView strModo = opcoesView.findViewById(R.id.tv_Modo);
        TextView strTipo = opcoesView.findViewById(R.id.tv_Tipo);

        // Integer fields pass through String.valueOf because TextView.setText(int) would treat the
        // number as a string resource id.
        strCodOp.setText(String.valueOf(item.CodOp));
        strNomeOp.setText(item.Name);
        strModo.setText(String.valueOf(item.Modo));
        strTipo.setText(String.valueOf(item.Tipo));

        return opcoesView;
    }
}
