/*
 * Shows search results (Pesquisas) in a RecyclerView, using the row layout shared with
 * PercursosAdapter. onBindViewHolder passes each item to ViewHolder.setData, which fills the text
 * fields, picks an icon from the type and category, and shows the formatted address. Row taps go
 * to the ItemListener with the bound item. The adapter works directly on the caller's list.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PesquisasAdapter  extends RecyclerView.Adapter<PesquisasAdapter.ViewHolder> {

    /**
     * The caller's list is kept as is; clear empties that same list.
     */
    private List<Pesquisas> mItems;
    private ItemListener mListener;
    Context context;
    int rs_size =0;

    PesquisasAdapter(Context context, List<Pesquisas> items, ItemListener itemListener) {
        this.mItems = items;
        this.mListener = itemListener;
        this.context = context;
        rs_size = items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pois_listresults, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    interface ItemListener {
        void onItemClick(Pesquisas pesquisa);
    }

    /**
     * Finds all row views once per holder; setData then only writes values into them.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Pesquisas item;
        TextView favDefinir, favId, favTipo, favNome, favNome1, favNome2, favLat1, favLon1, favLat2, favLon2;
        ImageView favPic,favMenu,favSeta;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            favId = itemView.findViewById(R.id.tv_ObjId);
            favTipo = itemView.findViewById(R.id.tv_ObjTipo);
            favNome = itemView.findViewById(R.id.tv_ObjNome);
            favNome1 = itemView.findViewById(R.id.tv_ObjNome1);
            favNome2 = itemView.findViewById(R.id.tv_ObjNome2);
            favLat1 = itemView.findViewById(R.id.tv_ObjLat1);
            favLon1 = itemView.findViewById(R.id.tv_ObjLon1);
            favLat2 = itemView.findViewById(R.id.tv_ObjLat2);
            favLon2 = itemView.findViewById(R.id.tv_ObjLon2);
            favPic = itemView.findViewById(R.id.iv_ObjTipo);
            favMenu = itemView.findViewById(R.id.iv_3dots);
            favSeta = itemView.findViewById(R.id.iv_arrow_right);
            favDefinir = itemView.findViewById(R.id.tvDefinir);
        }

        /**
         * Rebinding resets the icon, tint and every visibility, so recycled rows carry nothing
         * over from an earlier result.
         */
        void setData(Pesquisas item) {
            this.item = item;
            favId.setText(String.valueOf(item.Id));
            favTipo.setText(String.valueOf(item.Tipo));

            // The first and second name slots hold the raw address and raw name, while favNome
            // gets the newline-flattened name.
            favNome1.setText(item.Morada);

            favNome2.setText(item.Nome);
            favNome.setText(item.getNome());

            // Coordinates go into the second lat/lon slots only; the first slots are not written
            // by this adapter.
            favLat2.setText(String.valueOf(item.Lat));
            favLon2.setText(String.valueOf(item.Lon));

            // Only type 9 with a non-empty category gets a category icon. A type 9 item with a
            // null or empty category falls to the else branch and gets the time icon.
            if (item.Tipo == 9 && (item.Categoria!=null && item.Categoria.length()>0)) {
                // Lowercasing lets "Pharmacy" and "pharmacy" match the same case. Portuguese and
                // English labels share one icon, so "farmacia" and "pharmacy" both show the
                // pharmacy drawable.
                switch (item.Categoria.toLowerCase()) {
                    case "paragens":
                        favPic.setImageResource(R.drawable.paragem_fav);
                        break;
                    case "estacionamento":
                    case "parking-facility":
                        favPic.setImageResource(R.drawable.ic_local_parking_black_18dp);
                        break;
                    case "farmacia":
                    case "pharmacy":
                        favPic.setImageResource(R.drawable.ic_local_pharmacy_black_18dp);
                        break;
                    case "restaurante":
                    case "restaurant":
                        favPic.setImageResource(R.drawable.ic_restaurant_black_18dp);
                        break;
                    case "c. comercial":
                    case "shopping":
                    case "mall":
                        favPic.setImageResource(R.drawable.ic_local_mall_black_18dp);
                        break;
                    case "cultura":
                    case "culture":
                        favPic.setImageResource(R.drawable.ic_local_activity_black_18dp);
                        break;
                    case "universidade":
                    case "university":
                    case "education-facility":
                        favPic.setImageResource(R.drawable.ic_school_black_18dp);
                        break;
                    case "hospital":
                    case "c. saude":
                    case "hospital-health-care-facility":
                        favPic.setImageResource(R.drawable.ic_local_hospital_black_18dp);
                        break;
                    case "biblioteca":
                    case "library":
                        favPic.setImageResource(R.drawable.ic_local_library_black_18dp);
                        break;
                    case "escola":
                        favPic.setImageResource(R.drawable.ic_school_black_18dp);
                        break;
                    case "hotel":
                        favPic.setImageResource(R.drawable.ic_hotel_black_18dp);
                        break;
                    case "desporto":
                    case "sports-facility-venue":
                        favPic.setImageResource(R.drawable.ic_directions_run_black_18dp);
                        break;
                    case "aeroporto":
                    case "airport":
                        favPic.setImageResource(R.drawable.ic_local_airport_black_18dp);
                        break;
                    case "museum":
                    case "museu":
                    case "sights-museums":
                        favPic.setImageResource(R.drawable.ic_account_balance_black_18dp);
                        break;
                    case "teatro":
                    case "theatre-music-culture":
                        favPic.setImageResource(R.drawable.ic_local_play_black_18dp);
                        break;
                    case "cinema":
                        favPic.setImageResource(R.drawable.ic_local_movies_black_18dp);
                        break;
                    case "monumento":
                    case "monument":
                        favPic.setImageResource(R.drawable.ic_local_see_black_18dp);
                        break;
                    case "railway-station":
                        favPic.setImageResource(R.drawable.paragem_fav);
                        break;
                    case "public-transport":
                        favPic.setImageResource(R.drawable.paragem_fav);
                        break;
                    case "police-station":
                    case "esq. policia":
                        favPic.setImageResource(R.drawable.ic_stars_black_18dp);
                        break;
                    // Any category not listed above, such as "bakery", gets the generic place
                    // icon.
                    default:
                        favPic.setImageResource(R.drawable.ic_place_black_18dp);
                        break;
                }
                // The tint applies to every category icon, including the generic one.
                favPic.setColorFilter(ContextCompat.getColor(context, R.color.lightslategray));
            } else {
                favPic.setImageResource(R.drawable.time);
                // Clearing is needed because a recycled row may still carry the gray tint from a
                // category result.
                favPic.clearColorFilter();
            }

            // INVISIBLE rather than GONE keeps the menu's space, so rows line up with the other
            // list that uses this layout.
            favMenu.setVisibility(View.INVISIBLE);
            // A null or empty address hides the line. Otherwise the line is shown with commas in
            // place of the break tags.
            if (item.Morada == null || item.Morada.equals("")){
                favDefinir.setVisibility(View.GONE);
            } else {
                // recycled rows may have been hidden before
                favDefinir.setVisibility(View.VISIBLE);
                favDefinir.setText(item.getMorada());
            }
            // Like the menu, the arrow stays invisible but keeps its space.
            favSeta.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            // A null listener means taps are ignored. Otherwise the item from the last setData is
            // passed on.
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }

    /**
     * Unlike PercursosAdapter.Clear, no notify call is made here, so the rows on screen change
     * only when the adapter is next notified.
     */
    void clear(){
        mItems.clear();
        rs_size = 0;
    }
}
