/*
 * Binds transit line search results to list rows from a single backing list that setData or
 * clearData replace. getView draws the line at a position with a mode icon, an optional number
 * badge and border, the line name, the operator name and a favourite star. The star's state is
 * looked up by line Id, and a click toggles the favourite through chgFavorito, which returns the
 * new state for the icon. The filter does no matching and republishes the current list.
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

public class AutoSuggestLinesAdapter extends ArrayAdapter<Line>
        implements Filterable {

    private List<Line> mlistData = new ArrayList<>();

    int resource;
    Context context;

    int rs_size;

    public AutoSuggestLinesAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
        this.context = context;
    }


    /**
     * Copies the list in and does not notify observers; clearData empties the list the same way.
     */
    public void setData(List<Line> list) {
        mlistData.clear();
        mlistData.addAll(list);

        rs_size = mlistData.size();
    }

    public void clearData() {
        mlistData.clear();

        rs_size = mlistData.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LinearLayout rowView;

        TextView tvTitle;
        TextView tvId;
        TextView tvVicinity;
        TextView tvDistance;

        ImageView ivBorder0;
        ImageView ivCategory;

        ImageView favIcon;
        TextView tvCarrNum0;

        Line result = getItem(position);

        String language = getContext().getResources().getConfiguration().locale.getLanguage();

        // A new row is a LinearLayout with the resource inflated into it, which is why a recycled
        // convertView is cast back to LinearLayout.
        if (convertView == null) {
            rowView = new LinearLayout(getContext());

            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater) getContext().getSystemService(inflater);

            li.inflate(resource, rowView, true);
        } else {
            rowView = (LinearLayout) convertView;
        }

        ivBorder0 = rowView.findViewById(R.id.ivborder0);

        ivCategory = rowView.findViewById(R.id.iv_category);
        tvCarrNum0 = rowView.findViewById(R.id.tvNcarr0);
        tvTitle = rowView.findViewById(R.id.tv_title);
        tvId = rowView.findViewById(R.id.tv_Id);

        tvVicinity = rowView.findViewById(R.id.tv_vicinity);
        tvDistance = rowView.findViewById(R.id.tv_distance);
        favIcon = rowView.findViewById(R.id.ivLineFav);

        // The icon and number badge are set only for a positive CodOp and modes "1" to "4". Only
        // mode "1" shows the border.
        ivBorder0.setVisibility(View.INVISIBLE);
        if (result != null && result.CodOp > 0) {
            // Modes outside "1" to "4" have no branch, so the icon and badge stay as the reused
            // row had them; only the border is reset above.
            switch (result.getModo()) {
                case "1":  //bus or tram

                    // The tram icon is used only for operator 1 with type 2; every other mode "1"
                    // line gets the bus icon.
                    if (result.CodOp == 1 && result.Type == 2)
                        ivCategory.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.small_tram));
                    else
                        ivCategory.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.small_bus));
                    ivBorder0.setVisibility(View.VISIBLE);
                    tvTitle.setText(result.getCarrNome());
                    tvCarrNum0.setText(result.getCarrNum());
                    tvCarrNum0.setVisibility(View.VISIBLE);
                    break;
                case "2": //metro
                    // Zone words are checked in a fixed order on the lowercased text, and the
                    // first match wins: a zone containing both "verde" and "azul" gets the green
                    // icon. A null or empty zone, or an operator other than 2, gets the plain
                    // subway icon.
                    if (result.CodOp == 2 && result.Zone != null && result.Zone.length() > 0) {
                        if (result.Zone.toLowerCase().contains("verde"))
                            ivCategory.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_green));
                        else if (result.Zone.toLowerCase().contains("vermelha"))
                            ivCategory.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_pink));
                        else if (result.Zone.toLowerCase().contains("amarela"))
                            ivCategory.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_orange));
                        else if (result.Zone.toLowerCase().contains("azul"))
                            ivCategory.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_blue));
                        else
                            ivCategory.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway));

                    } else {
                        ivCategory.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway));
                    }
                    tvCarrNum0.setVisibility(View.GONE);
                    break;
                case "3": //train
                    ivCategory.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train));
                    tvCarrNum0.setVisibility(View.GONE);
                    break;
                case "4": //ferry
                    ivCategory.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ferry));
                    tvCarrNum0.setVisibility(View.GONE);
                    break;
            }
        }

        // The tag carries this row's line, so the click handler toggles whatever line the row
        // shows now, even after recycling.
        favIcon.setTag(result);
        if (isFavorito(result)) {
            favIcon.setImageResource(R.drawable.star_full);
        } else {
            favIcon.setImageResource(R.drawable.star);
        }

        favIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Line line = (Line) view.getTag();

                // The returned value is the new state, and it sets the star without a second
                // lookup.
                Boolean isFavorito = chgFavorito(line);

                ImageView vFavIcon = view.findViewById(R.id.ivLineFav);

                if (isFavorito) {
                    vFavIcon.setImageResource(R.drawable.star_full);
                } else {
                    vFavIcon.setImageResource(R.drawable.star);
                }
            }
        });

        // The title is set for every row here, including rows the switch did not reach.
        tvTitle.setText(result.getCarrNome());

        tvId.setText(String.valueOf(position));

        // Vicinity shows the operator name when there is one and is hidden otherwise. Distance is
        // always hidden for lines.
        tvVicinity.setVisibility(View.GONE);
        if (result.OpName == null || result.OpName.equals("")) {
            tvVicinity.setVisibility(View.GONE);
        } else {
            tvVicinity.setText(String.valueOf(result.OpName));
            tvVicinity.setVisibility(View.VISIBLE);
        }

        tvDistance.setVisibility(View.GONE);

        return rowView;
    }

    /**
     * Reads the current state through Line.isFavorita, not isCarFavorito. It then either adds a
     * type 5 entry with name, Id, CodOp and operator name, or deletes by Id alone. It returns the
     * new state, true meaning the line is now a favourite.
     */
    private Boolean chgFavorito(Line line) {
        Boolean isFavorito = line.isFavorita(context);

        SqlData sqldata = new SqlData(context);

        if (!isFavorito) {
            sqldata.newCarFavorito(5, line.Name, line.Id, line.CodOp, line.OpName);
            sqldata.close();
            return true;
        } else {
            sqldata.delCarFavorito(line.Id);
            sqldata.close();
            return false;
        }

    }

    /**
     * Looks up by line Id only, opening and closing a SqlData instance per call.
     */
    private Boolean isFavorito(Line line) {
        SqlData sqldata = new SqlData(context);

        if (sqldata.isCarFavorito(line.Id)) {
            sqldata.close();
            return true;
        } else {
            sqldata.close();
            return false;
        }

    }

    @Override
    public int getCount() {
        return mlistData.size();
    }

    @Override
    public Line getItem(int position) {
        // A position at or past the list size returns null instead of throwing.
        if (mlistData != null && mlistData.size() > position)
            return mlistData.get(position);
        else
            return null;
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
