/*
 * Turns a list of events into list rows, filling the title, id, date and place text from each
 * Event.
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

public class EventsAdapter extends ArrayAdapter<Event> {

    int rs_size = 0;
    Context context;
    int resource;
    String response;

    public EventsAdapter(Context context, int resource, List<Event> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        // Records the list size at construction; it is not updated if the list changes later.
        rs_size = items.size();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        LinearLayout ev;
        String lang;
        Event data = getItem(position);
        lang = getContext().getResources().getConfiguration().locale.getLanguage();

        // Without a recycled view, the row layout is inflated into a fresh LinearLayout wrapper. A
        // recycled view is reused as that wrapper, so every view this adapter returns is a
        // LinearLayout.
        if (v == null) {
            ev = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, ev, true);
        } else {
            ev = (LinearLayout) v;
        }

        TextView tvTipo = ev.findViewById(R.id.tvTipo);
        TextView tvTitulo = ev.findViewById(R.id.tv_EventTitulo);
        TextView tvData = ev.findViewById(R.id.tv_EventData);
        TextView tvLocal = ev.findViewById(R.id.tv_EventLocal);
        TextView tvId = ev.findViewById(R.id.tv_EventID);
        ImageView image = ev.findViewById(R.id.ivPic);
        ImageView localImg = ev.findViewById(R.id.ivLocal);

        tvTitulo.setText(data.title);
        tvId.setText(String.valueOf(data.id));
        // The list date text is preferred, and eventdate is shown only when dates is null.
        if (data.dates  != null)
            tvData.setText(data.dates);
        else
            tvData.setText(data.eventdate);

        tvLocal.setText(data.nameplace);

        return ev;
    }
}
