/*
 * Binds autosuggest search results to list rows. Each HERE AutoSuggest result is held next to an
 * AutoSuggestPlaces entry at the same index. setData replaces both lists, and getView then draws
 * the place at a position: a category icon picked from the lowercased category, title,
 * coordinates, vicinity and a rounded distance, plus a star that reads and toggles the place's
 * favourite flag in the SqlData store. getAutoSuggestItem and getObject return the AutoSuggest
 * behind the same position, so the two lists must stay in step. The filter does no matching and
 * republishes whatever setData last stored.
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

import com.here.android.mpa.search.AutoSuggest;

import java.util.ArrayList;
import java.util.List;

public class AutoSuggestAdapter extends ArrayAdapter<AutoSuggestPlaces>
        implements Filterable {

    /**
     * Raw suggestions; getCount counts this list, so its size sets how many rows the list asks
     * for.
     */
    private List<AutoSuggest> mlistData = new ArrayList<>();
    /**
     * Display data read by getItem at the same index as mlistData; if this list is shorter than
     * mlistData, getItem throws for the extra positions.
     */
    private List<AutoSuggestPlaces> placesData = new ArrayList<>();

    int resource;
    Context context;

    int rs_size;

    public AutoSuggestAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
        this.context = context;

    }

    /**
     * Copies both lists, so later changes to the caller's lists don't reach the adapter, and a
     * null list throws in addAll. Nothing here notifies observers; that is left to the filter or
     * the caller. Callers must pass lists of equal length in matching order.
     */
    public void setData(List<AutoSuggest> list, List<AutoSuggestPlaces> places) {
        mlistData.clear();
        mlistData.addAll(list);

        placesData.clear();
        placesData.addAll(places);

        rs_size = placesData.size();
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

        ImageView favIcon;

        AutoSuggestPlaces result = getItem(position);

        String language = getContext().getResources().getConfiguration().locale.getLanguage();

        // A new row is a LinearLayout with the resource inflated into it (attachToRoot true). That
        // is why a recycled convertView can be cast straight back to LinearLayout; a convertView
        // of any other type would fail the cast.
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
        favIcon = rowView.findViewById(R.id.ivPoiFav);

        // The match is on the lowercased text, with Portuguese and English names sharing an icon.
        // For example "Restaurant" becomes "restaurant" and gets the restaurant icon, while an
        // unknown or differently spelled category falls to the generic place pin. A null
        // PoiCategory throws here.
        switch (result.PoiCategory.toLowerCase()) {
            case "parking-facility":
            case "estacionamento":
                ivCategory.setImageResource(R.drawable.ic_local_parking_black_18dp);
                break;
            case "farmacia":
            case "pharmacy":
                ivCategory.setImageResource(R.drawable.ic_local_pharmacy_black_18dp);
                break;
            case "restaurante":
            case "restaurant":
                ivCategory.setImageResource(R.drawable.ic_restaurant_black_18dp);
                break;
            case "universidade":
            case "university":
                ivCategory.setImageResource(R.drawable.ic_school_black_18dp);
                break;
            case "escola":
            case "education-facility":
                ivCategory.setImageResource(R.drawable.ic_school_black_18dp);
                break;
            case "hotel":
                ivCategory.setImageResource(R.drawable.ic_hotel_black_18dp);
                break;
            case "cinema":
                ivCategory.setImageResource(R.drawable.ic_local_movies_black_18dp);
                break;
            case "c. comercial":
            case "shopping":
            case "mall":
                ivCategory.setImageResource(R.drawable.ic_local_mall_black_18dp);
                break;
            case "museu":
            case "museum":
                ivCategory.setImageResource(R.drawable.ic_account_balance_black_18dp);
                break;
            case "teatro":
            case "theatre-music-culture":
                ivCategory.setImageResource(R.drawable.ic_local_play_black_18dp);
                break;
            case "aeroporto":
            case "airport":
                ivCategory.setImageResource(R.drawable.ic_local_airport_black_18dp);
                break;
            case "biblioteca":
            case "library":
                ivCategory.setImageResource(R.drawable.ic_local_library_black_18dp);
                break;
            case "cultura":
            case "culture":
                ivCategory.setImageResource(R.drawable.ic_local_activity_black_18dp);
                break;
            case "desporto":
            case "sports-facility-venue":
                ivCategory.setImageResource(R.drawable.ic_directions_run_black_18dp);
                break;
            case "esq. policia":
            case "police-station":
                ivCategory.setImageResource(R.drawable.ic_stars_black_18dp);
                break;
            case "monument":
            case "monumento":
                ivCategory.setImageResource(R.drawable.ic_local_see_black_18dp);
                break;
            case "c. saude":
            case "hospital-health-care-facility":
                ivCategory.setImageResource(R.drawable.ic_local_hospital_black_18dp);
                break;
            case "hospital":
                ivCategory.setImageResource(R.drawable.ic_local_hospital_black_18dp);
                break;
            case "sights-museums":
                ivCategory.setImageResource(R.drawable.ic_account_balance_black_18dp);
                break;
            case "paragens":
            case "public-transport":
            case "railway-station":
                ivCategory.setImageResource(R.drawable.paragem_fav);
                break;
            default:
                ivCategory.setImageResource(R.drawable.ic_place_black_18dp);

        }
        // Every category icon, including the default pin, gets the same gray tint.
        ivCategory.setColorFilter(ContextCompat.getColor(context, R.color.lightslategray));

        // The tag carries this row's place, so the click handler acts on whatever place the row
        // shows now. Because it is reset on every getView, a recycled row does not toggle its
        // earlier item.
        favIcon.setTag(result);
        if (isFavorito(result)) {
            favIcon.setImageResource(R.drawable.star_full);
        } else {
            favIcon.setImageResource(R.drawable.star);
        }

        favIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AutoSuggestPlaces place = (AutoSuggestPlaces) view.getTag();

                Boolean isFavorito = chgFavorito(place);

                // The clicked view is the star itself, so this lookup returns that same view. The
                // icon follows chgFavorito's returned state rather than a second read of the
                // store.
                ImageView vFavIcon = view.findViewById(R.id.ivPoiFav);

                if (isFavorito) {
                    vFavIcon.setImageResource(R.drawable.star_full);
                } else {
                    vFavIcon.setImageResource(R.drawable.star);
                }
            }
        });

        tvTitle.setText(result.PoiTitle);

        // tvId holds the list position, not an identifier of the place.
        tvId.setText(String.valueOf(position));
        tvLat.setText(Double.toString(result.PoiLat1));
        tvLon.setText(Double.toString(result.PoiLon1));
        tvVicinity.setText(result.PoiVicinity);
        // The text is set first and the field is hidden only for a null or empty vicinity, so a
        // recycled row becomes visible again for a non-empty value.
        if (result.PoiVicinity == null || result.PoiVicinity.equals("")) {
            tvVicinity.setVisibility(View.GONE);
        } else {
            tvVicinity.setVisibility(View.VISIBLE);
        }
        // A zero or negative distance hides the field. The value is truncated to whole metres, and
        // above 1000 it is shown in whole kilometres by integer division. For example 2750.6
        // becomes 2750 and shows "2 Km", exactly 1000 shows "1000 m", and 999.9 shows "999 m".
        if (result.PoiDistance > 0) {
            tvDistance.setVisibility(View.VISIBLE);
            int dist = (int) result.PoiDistance;
            if (dist > 1000) {
                tvDistance.setText(dist / 1000 + " Km");
            } else {
                tvDistance.setText(dist + " m");
            }
        } else {
            tvDistance.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Toggles the favourite in the local store and returns the new state, true meaning it is now a
     * favourite. A place is keyed by type 3, vicinity, title and coordinates, with the first
     * coordinates 0. isFavorito must use the same key.
     */
    private Boolean chgFavorito(AutoSuggestPlaces place) {
        SqlData sqldata = new SqlData(context);

        if (sqldata.isFavorito(3, place.PoiVicinity, place.PoiTitle, 0, 0, place.PoiLat1, place.PoiLon1)) {
            sqldata.delFavorito(3, place.PoiVicinity, place.PoiTitle, 0, 0, place.PoiLat1, place.PoiLon1);
            sqldata.close();
            return false;
        } else {
            sqldata.newFavorito(3, place.PoiVicinity, place.PoiTitle, 0.0, 0.0, place.PoiLat1, place.PoiLon1);
            sqldata.close();
            return true;
        }

    }

    /**
     * Uses the same key as chgFavorito. It opens and closes a SqlData instance on each call, and
     * getView calls it once per row drawn.
     */
    private Boolean isFavorito(AutoSuggestPlaces place) {
        SqlData sqldata = new SqlData(context);

        if (sqldata.isFavorito(3, place.PoiVicinity, place.PoiTitle, 0, 0, place.PoiLat1, place.PoiLon1)) {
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
    public AutoSuggestPlaces getItem(int position) {
        // Reads placesData while getCount sizes by mlistData, so a position valid for getCount can
        // still throw here when the lists differ in length.
        return placesData.get(position);
    }

    /**
     * Returns the raw suggestion behind the row at position; getObject below returns the same
     * element.
     */
    public AutoSuggest getAutoSuggestItem(int position) {
        return mlistData.get(position);
    }

    public AutoSuggest getObject(int position) {
        return mlistData.get(position);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // The constraint text is not used for matching. Any non-null constraint yields the
                // whole current list (the same list object, not a copy), and a null one leaves
                // count at 0.
                if (charSequence != null) {
                    results.values = mlistData;
                    results.count = mlistData.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // A non-empty result refreshes the rows; an empty list or a null constraint
                // invalidates the data set.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

}
