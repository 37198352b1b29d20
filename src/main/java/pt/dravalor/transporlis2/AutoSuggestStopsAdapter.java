/*
 * Binds stop search results to list rows from one backing list that setData replaces. getView
 * picks an icon from the stop's mode, or the warning icon for CodOp "-83", then fills the name,
 * coordinates and distance. A row whose CodOp is null or empty is returned with no field set. The
 * filter does no matching and republishes the current list.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class AutoSuggestStopsAdapter extends ArrayAdapter<Paragens>
        implements Filterable {

    private List<Paragens> mlistData = new ArrayList<>();

    int resource;
    Context context;

    int rs_size;

    public AutoSuggestStopsAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
        this.context = context;

    }

    public void setData(List<Paragens> list) {
        mlistData.clear();
        mlistData.addAll(list);

        rs_size = mlistData.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LinearLayout rowView;

        TextView tvTitle;
        TextView tvId;
        TextView tvLat;
        TextView tvLon;
        TextView tvVicinity;
        TextView tvDistance;

        ImageView ivCategory;

        Paragens result = getItem(position);

        String language = getContext().getResources().getConfiguration().locale.getLanguage();

        if (convertView == null) {
            rowView = new LinearLayout(getContext());

            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater) getContext().getSystemService(inflater);

            li.inflate(resource, rowView, true);
        } else {
            rowView = (LinearLayout) convertView;
        }

        ivCategory = rowView.findViewById(R.id.iv_category);
        tvTitle = rowView.findViewById(R.id.tv_title);
        tvId = rowView.findViewById(R.id.tv_Id);
        tvLat = rowView.findViewById(R.id.tv_lat1);
        tvLon = rowView.findViewById(R.id.tv_lon1);
        tvVicinity = rowView.findViewById(R.id.tv_vicinity);
        tvDistance = rowView.findViewById(R.id.tv_distance);

        // All fields are filled only inside this check, so a recycled row whose new stop fails it
        // keeps the previous stop's contents.
        if (result != null && result.CodOp != null && result.CodOp.length() > 0) {
            // The title and distance visibility set in this branch are replaced by the common
            // steps below, so for "-83" only the warning icon differs from other stops.
            if (result.CodOp.equals("-83")) {
                ivCategory.setImageResource(R.drawable.warning_gray);
                tvTitle.setText(result.Nome_Paragem);
                tvId.setText(String.valueOf(position));
                tvDistance.setVisibility(View.GONE);
            } else {
                switch (result.getModo()) {
                    case "1":
                        // A line number ending in "E" gets the tram icon; a null CarrNum or any
                        // other ending gets the bus icon. Any mode not listed falls to the stop
                        // icon.
                        if (result.CarrNum != null && result.CarrNum.endsWith("E"))
                            ivCategory.setImageResource(R.drawable.tram);
                        else
                            ivCategory.setImageResource(R.drawable.bus);
                        break;
                    case "2":
                        ivCategory.setImageResource(R.drawable.subway);
                        break;
                    case "3":
                        ivCategory.setImageResource(R.drawable.train);
                        break;
                    case "4":
                        ivCategory.setImageResource(R.drawable.ferry);
                        break;
                    case "8":
                        ivCategory.setImageResource(R.drawable.bike);
                        break;
                    default:
                        ivCategory.setImageResource(R.drawable.paragem_fav);
                        break;
                }
            }

            ivCategory.setColorFilter(ContextCompat.getColor(context, R.color.lightslategray));

            tvTitle.setText(result.getNomeCodigoOperadorParagem());

            tvId.setText(String.valueOf(position));
            tvLat.setText(String.valueOf(result.Lat));
            tvLon.setText(String.valueOf(result.Lon));
            tvVicinity.setVisibility(View.GONE);
            // A getDistance text of " m" (no number) or "0 m" hides the field; any other text is
            // shown as it is.
            if (result.getDistance().equals(" m") || result.getDistance().equals("0 m")) {
                tvDistance.setVisibility(View.GONE);
            } else {
                tvDistance.setVisibility(View.VISIBLE);
                tvDistance.setText(result.getDistance());
            }
        }

        return rowView;
    }

    @Override
    public int getCount() {
        return mlistData.size();
    }

    @Override
    public Paragens getItem(int position) {
        // There is no bounds check, so a position outside the list throws.
        return mlistData.get(position);
    }


    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // The constraint is not matched. Any non-null constraint republishes the whole
                // current list object, and a null one leaves count at 0, which invalidates the
                // data set.
                if (charSequence != null) {
                    results.values = mlistData;
                    results.count = mlistData.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

}
