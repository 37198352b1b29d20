/*
 * Binds Favoritos to rows: setData copies every field to its TextView, picks an icon from Tipo,
 * and fills or hides the tvDefinir line. The three-dots icon opens a PopupMenu whose edit and
 * delete entries call back into the hosting activity. That activity is found by testing context
 * against MainActivity and GerirFavoritosActivity, so the adapter must be built with the activity
 * as its Context. A tap anywhere else on the row goes to the ItemListener with the item last bound
 * to that holder.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter for favourite places and routes (Favoritos), on the same row layout as PercursosAdapter.
 * Home and work placeholders (Id 0) show a hint instead of an address and have no menu.
 */
public class FavoritosAdapter extends RecyclerView.Adapter<FavoritosAdapter.ViewHolder> {

    private List<Favoritos> mItems;
    private ItemListener mListener;
    /**
     * Used both for the instanceof tests that choose the menu and callbacks and as the PopupMenu's
     * context; any other Context, such as the application, leaves the menu hidden.
     */
    Context context;

    FavoritosAdapter(Context context, List<Favoritos> items, ItemListener itemListener) {
        this.mItems = items;
        this.mListener = itemListener;
        this.context = context;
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
        void onItemClick(Favoritos item);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Favoritos item;
        TextView favDefinir, favId, favTipo, favNome, favNome1, favNome2, favLat1, favLon1, favLat2, favLon2;
        ImageView favPic, favMenu;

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
            favDefinir = itemView.findViewById(R.id.tvDefinir);
        }

        void setData(final Favoritos fav) {
            this.item = fav;

            favId.setText(String.valueOf(fav.Id));
            favTipo.setText(String.valueOf(fav.Tipo));
            favNome.setText(fav.getNome());
            favNome1.setText(fav.Nome1);
            favNome2.setText(fav.Nome2);
            favLat1.setText(String.valueOf(fav.Lat1));
            favLon1.setText(String.valueOf(fav.Lon1));
            favLat2.setText(String.valueOf(fav.Lat2));
            favLon2.setText(String.valueOf(fav.Lon2));

            // Icon by Tipo: 1 gives home_icon, 2 gives work_icon and 5 gives routes_2, and every
            // other value, 0 and 3 included, gives star_full.
            if (fav.Tipo == 1) {
                favPic.setImageResource(R.drawable.home_icon);
            } else if (fav.Tipo == 2) {
                favPic.setImageResource(R.drawable.work_icon);
            } else if (fav.Tipo == 5) {
                favPic.setImageResource(R.drawable.routes_2);
            } else {
                favPic.setImageResource(R.drawable.star_full);
            }

            // Id 0 wins over Nome1, so a placeholder shows the definir_local hint even when Nome1
            // is set. Otherwise a null or empty Nome1 removes the line with GONE, so the row
            // closes up.
            if (fav.Id == 0) {
                favDefinir.setVisibility(View.VISIBLE);
                favDefinir.setText(R.string.definir_local);
            } else if (fav.Nome1 == null || fav.Nome1.equals("")) {
                favDefinir.setVisibility(View.GONE);
            } else {
                favDefinir.setVisibility(View.VISIBLE);
                favDefinir.setText(fav.Nome1);
            }

            // Only the main screen and the favourites screen edit or delete.
            if (fav.Id > 0 && (context instanceof MainActivity || context instanceof GerirFavoritosActivity)) {
                favMenu.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the row layout is the same
                // with or without a menu.
                favMenu.setVisibility(View.INVISIBLE);
            }
            // Set on every bind, so a recycled holder's listener always captures the fav now
            // shown; while the icon is INVISIBLE it gets no taps.
            favMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, view);
                    popup.getMenuInflater().inflate(R.menu.options_menu_fav, popup.getMenu());
                    // MainActivity keeps an edited place only for home and work.
                    popup.getMenu().findItem(R.id.editar).setVisible(context instanceof MainActivity && fav.Tipo < 3);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The cast to MainActivity holds because editar is visible only when
                            // context is a MainActivity.
                            if (menuItem.getItemId() == R.id.editar) {
                                ((MainActivity) context).changeFav(fav);
                            } else if (menuItem.getItemId() == R.id.apagar) {
                                // Delete goes to whichever of the two activities hosts the list;
                                // in any other context the tap does nothing.
                                if (context instanceof MainActivity) {
                                    ((MainActivity) context).apagaFav(fav);
                                } else if (context instanceof GerirFavoritosActivity) {
                                    ((GerirFavoritosActivity) context).apagaFav(fav);
                                }
                            }
                            // true marks the click as handled for every menu item, matched or not.
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }
}
