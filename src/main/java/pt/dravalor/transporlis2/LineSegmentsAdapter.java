/*
 * Draws a line's route as a vertical list of stops, one row per Segment, showing the departure
 * time, stop name, position and coordinates. The connector images above and below each row are
 * hidden at the two ends, so the drawn line starts at the first stop and stops at the last.
 * getView reuses a recycled row or inflates a new wrapper in the same way as LineAdapter.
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

import java.util.List;

public class LineSegmentsAdapter extends ArrayAdapter<Segment> {
    Context context;
    int resource;
    String response;
    int rs_size;

    public LineSegmentsAdapter(Context context, int resource, List<Segment> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        // The count at construction, used both as the last position and in the position text. It
        // is not updated later.
        this.rs_size = items.size();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout newView;
        Segment item = getItem(position);

        if (convertView == null) {

            newView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, newView, true);

        } else {

            newView = (LinearLayout) convertView;
        }

        // Referenciar os objetos do Layout como var
        TextView tvSegNum = newView.findViewById(R.id.tvSegNum);
        TextView tvSubtitulo = newView.findViewById(R.id.tvSubtitulo);
        TextView tvhora = newView.findViewById(R.id.tvHoraPartida);
        TextView parLat = newView.findViewById(R.id.tvParLat);
        TextView parLon = newView.findViewById(R.id.tvParLon);
        ImageView ivLinhaUp = newView.findViewById(R.id.ivLinhaUp);
        ImageView ivLinhaDown = newView.findViewById(R.id.ivLinhaDown);

        // Atribuir aos objetos do layout os sios valores
        if (item.n == 1 ) ivLinhaUp.setVisibility(View.INVISIBLE);
        else ivLinhaUp.setVisibility(View.VISIBLE);
        if (item.n == rs_size ) ivLinhaDown.setVisibility(View.INVISIBLE);
        else ivLinhaDown.setVisibility(View.VISIBLE);

        // A time of exactly "00:00" is treated as absent and the text is cleared. DateTime_str
        // must not be null.
        if (!item.Begin.DateTime_str.equals("00:00")) {
            tvhora.setText((item.Begin.DateTime_str));
        } else {
            tvhora.setText("");
        }
        // Shows position and total, for example "3 : 5".
        tvSegNum.setText(String.valueOf(item.n) + " : " + String.valueOf(rs_size));
        tvSubtitulo.setText(item.Begin.Name);

        // The begin stop's coordinates are shown as plain decimal text.
        parLat.setText(String.valueOf(item.Begin.Coord.Lat));
        parLon.setText(String.valueOf(item.Begin.Coord.Lon));

        return newView;
    }
}
