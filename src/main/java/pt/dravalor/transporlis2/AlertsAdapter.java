/*
 * ArrayAdapter that builds one row per Alert for a list view. A new row inflates the given layout
 * into a fresh LinearLayout; otherwise convertView is reused. The Alert's fields are then bound to
 * the row's text and image views. For TipoId 1 it shows the alert icon, plus three extra views
 * unless Tipo is "Condicionamento". Other types clear the icon and hide those views. The subtitle
 * view is hidden whenever the subtitle is null or empty.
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

public class AlertsAdapter extends ArrayAdapter<Alert> {

    /**
     * Layout resource id inflated for each new row.
     */
    int resource;
    String response;
    Context context;
    /**
     * Records the list size at construction only; later changes to the adapter's items do not
     * update it.
     */
    int rs_size;

    public AlertsAdapter(Context context, int resource, List<Alert> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.context = context;
        this.rs_size = objects.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Alert model = getItem(position);

        getContext().getResources().getConfiguration().locale.getLanguage();
        LinearLayout alertView;
        // The layout is attached inside a new LinearLayout, so every row this adapter returns is a
        // LinearLayout. That matches the cast in the reuse branch.
        if (convertView == null) {
            alertView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, alertView, true);
        } else {
            // The cast holds only when convertView is a row this adapter built earlier.
            alertView = (LinearLayout) convertView;
        }

        ImageView ivTipo = alertView.findViewById(R.id.ivTipo);
        ImageView ivborder0 = alertView.findViewById(R.id.ivborder0);
        ImageView ivModo0 = alertView.findViewById(R.id.ivModo0);
        TextView tvNcarr0 = alertView.findViewById(R.id.tvNcarr0);

        TextView tvTitulo = alertView.findViewById(R.id.tvTitulo);
        TextView tvSubtitulo = alertView.findViewById(R.id.tvSubtitulo);
        TextView tvTipo = alertView.findViewById(R.id.tvTipo);
        TextView tvId = alertView.findViewById(R.id.tvId);
        TextView tvDataIni = alertView.findViewById(R.id.tvDataIni);
        TextView tvDataFim = alertView.findViewById(R.id.tvDataFim);
        TextView tvLat = alertView.findViewById(R.id.tvLat);
        TextView tvLon = alertView.findViewById(R.id.tvLon);

        tvTitulo.setText(model.Titulo);
        tvId.setText(String.valueOf(model.Id));
        // Null dates become empty text, so a recycled row does not keep the previous item's dates.
        if (model.DataIni != null)
            tvDataIni.setText(model.DataIni);
        else
            tvDataIni.setText("");
        if (model.DataFim != null)
            tvDataFim.setText(model.DataFim);
        else
            tvDataFim.setText("");

        tvSubtitulo.setText(model.Subtitulo);
        tvTipo.setText(model.Tipo);

        // Every branch sets the icon and all three views explicitly, because rows are recycled. A
        // branch that skipped one would show the state left by the previous item.
        if (model.TipoId == 1) {
            ivTipo.setImageResource(R.drawable.alert);

            // Exact, case-sensitive match. Only this Tipo hides the extra views for an alert.
            if (model.Tipo.equals("Condicionamento")) {
                ivborder0.setVisibility(View.GONE);
                ivModo0.setVisibility(View.GONE);
                tvNcarr0.setVisibility(View.GONE);
            } else {
                ivborder0.setVisibility(View.VISIBLE);
                ivModo0.setVisibility(View.VISIBLE);
                tvNcarr0.setVisibility(View.VISIBLE);
            }
        } else {
            ivTipo.setImageDrawable(null);
            ivborder0.setVisibility(View.GONE);
            ivModo0.setVisibility(View.GONE);
            tvNcarr0.setVisibility(View.GONE);
        }

        tvLat.setText(String.valueOf(model.Lat));
        tvLon.setText(String.valueOf(model.Lon));

        // Hides the subtitle when it is null or empty and shows it otherwise. This undoes whatever
        // state a recycled row had.
        if (model.Subtitulo != null && model.Subtitulo.length() > 0)
            tvSubtitulo.setVisibility(View.VISIBLE);
        else
            tvSubtitulo.setVisibility(View.GONE);

        return alertView;
    }
}
