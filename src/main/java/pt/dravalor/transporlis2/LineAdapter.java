/*
 * Renders Line items as ListView rows that show the name, operator code, line id and type. getView
 * reuses a recycled row when one is given; otherwise it inflates the row layout into a new
 * LinearLayout wrapper. Views are then looked up by id and filled from the item at that position.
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

public class LineAdapter extends ArrayAdapter<Line> {
    Context context;
    int resource;
    String response;
    int rs_size;

    public LineAdapter(Context context, int resource, List<Line> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        // Records the count at construction; it is not updated afterwards.
        this.rs_size = items.size();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout newView;
        Line item = getItem(position);

        // A new row is a LinearLayout with the layout resource inflated inside it; attachToRoot
        // true adds it as a child of that wrapper.
        if (convertView == null) {

            newView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, newView, true);

        } else {

            // The cast relies on recycled rows being wrappers made in the branch above.
            newView = (LinearLayout) convertView;
        }

        // Referenciar os objetos do Layout como var
        TextView carrNome = newView.findViewById(R.id.tv_CarrNome);
        TextView carrCodOp = newView.findViewById(R.id.tv_CodOp);
        TextView carrCodCarr = newView.findViewById(R.id.tv_CodCarr);
        TextView carrModo = newView.findViewById(R.id.tv_Modo);
        TextView carrTipo = newView.findViewById(R.id.tv_Tipo);

        // Atribuir aos objetos do layout os sios valores
        carrNome.setText(item.Name);
        carrCodOp.setText(String.valueOf(item.CodOp));
        carrCodCarr.setText(String.valueOf(item.Id));
        carrTipo.setText(String.valueOf(item.Type));

        return newView;
    }
}
