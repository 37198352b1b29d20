/*
 * Shows saved routes in a RecyclerView, one row per Percursos, using the same row layout as
 * PesquisasAdapter. onCreateViewHolder inflates a row and onBindViewHolder fills it through
 * ViewHolder.setData. The adapter keeps the caller's list itself, so removeItem, restoreItem and
 * Clear change that shared list and then notify the view. Row taps go to the ItemListener. The
 * three-dots popup sends a delete request to the hosting MainActivity or GerirFavoritosActivity.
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

public class PercursosAdapter extends RecyclerView.Adapter<PercursosAdapter.ViewHolder> {

    /**
     * The caller's list is kept as is, not copied, so getData and the mutators below work on the
     * same object the caller holds.
     */
    private List<Percursos> mItems;
    private ItemListener mListener;
    Context context;
    int rs_size =0;

    PercursosAdapter(Context context, List<Percursos> items, ItemListener itemListener) {
        this.mItems = items;
        this.mListener = itemListener;
        this.context = context;
        // Holds the size at construction; only Clear resets it afterwards, and removeItem and
        // restoreItem leave it unchanged.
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
        // Counts the live list, so any change to the list is reflected here once the view is
        // notified.
        return mItems.size();
    }

    interface ItemListener {
        void onItemClick(Percursos percurso);
    }

    /**
     * Looks up every row view once when the holder is created, and answers taps on the whole row.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set by setData and stays null until the first bind, so a tap before binding passes null
         * to the listener.
         */
        Percursos item;
        TextView favDefinir, favId, favTipo, favNome, favNome1, favNome2, favLat1, favLon1, favLat2,
                favLon2,favTransModes,favIsDep, favCalcType, favOps;
        ImageView favPic,favMenu;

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
            favTransModes = itemView.findViewById(R.id.tv_ObjTransportModes);
            favCalcType = itemView.findViewById(R.id.tv_ObjCalcType);
            favOps = itemView.findViewById(R.id.tv_Ops);
            favIsDep = itemView.findViewById(R.id.tv_ObjIsDep);
            favMenu = itemView.findViewById(R.id.iv_3dots);
            favDefinir = itemView.findViewById(R.id.tvDefinir);
        }

        /**
         * Writes every field on each bind, so a recycled row keeps nothing from the route it
         * showed before.
         */
        void setData(final Percursos percurso) {
            this.item = percurso;

            favId.setText(String.valueOf(percurso.Id));
            // Every route row gets the same fixed type text, whereas PesquisasAdapter takes it
            // from the item.
            favTipo.setText("4");
            favNome1.setText(percurso.Nome1);
            favNome2.setText(percurso.Nome2);

            favNome.setText(percurso.getNome());
            favLat1.setText(String.valueOf(percurso.Lat1));
            favLon1.setText(String.valueOf(percurso.Lon1));
            favLat2.setText(String.valueOf(percurso.Lat2));
            favLon2.setText(String.valueOf(percurso.Lon2));
            favPic.setImageResource(R.drawable.routes_2);
            favTransModes.setText(percurso.TransportModes);
            favCalcType.setText(String.valueOf(percurso.CalcType));
            favOps.setText(percurso.Ops);
            favIsDep.setText(String.valueOf(percurso.isDep));
            // The layout is shared with PesquisasAdapter, which hides the menu and shows the
            // address view, so both are reset here for route rows.
            favDefinir.setVisibility(View.GONE);
            favMenu.setVisibility(View.VISIBLE);
            try{
                // A new listener is attached on each bind and captures this bind's percurso, so a
                // delete always targets the route the row currently shows.
                favMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is only attached to the three-dots image, so only the
                        // iv_3dots case runs and the default branch does nothing.
                        switch (view.getId()) {
                            case R.id.iv_3dots:
                                //creating a popup menu
                                PopupMenu popup = new PopupMenu(context, view);
                                //inflating menu from xml resource
                                popup.getMenuInflater().inflate(R.menu.options_menu_per, popup.getMenu());
                                popup.show();
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {

                                        if (item.getItemId() == R.id.apagar) {
                                            // Deletion is left to the hosting activity; with any
                                            // other kind of context, choosing the delete item has
                                            // no effect.
                                            if(context instanceof MainActivity){
                                                ((MainActivity)context).apagaPer(percurso);
                                            }
                                            else if(context instanceof GerirFavoritosActivity){
                                                ((GerirFavoritosActivity)context).apagaPer(percurso);
                                            }
                                        }
                                        // True marks every menu click as handled, including items
                                        // other than the delete one.
                                        return true;
                                    }
                                });//closing the setOnMenuItemClickListener
                                break;
                            default:
                                break;
                        }
                    }
                });
            }catch (Exception e){e.printStackTrace(); }
        }

        @Override
        public void onClick(View v) {
            // With no listener set, row taps are ignored.
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }

    /**
     * List.remove shifts later items up by one, so removing position 2 from five items leaves four
     * items with old positions 3 and 4 now at 2 and 3.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        // notify the item removed by position
        // to perform recycler view delete animations
        // NOTE: don't call notifyDataSetChanged()
        notifyItemRemoved(position);
    }

    public void restoreItem(Percursos item, int position) {
        // Inserting shifts later items down; the position must be between 0 and the current size.
        mItems.add(position, item);
        // notify item added by position
        notifyItemInserted(position);
    }

    /**
     * Returns the live list, so edits made through it skip the notify calls that removeItem and
     * restoreItem make.
     */
    public List<Percursos> getData() {
        return mItems;
    }


    /**
     * Everything goes at once here, so a full dataset refresh is used instead of per-item
     * notifications.
     */
    void Clear(){
        mItems.clear();
        rs_size = 0;
        notifyDataSetChanged();
    }

}
