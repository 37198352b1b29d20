/*
 * Binds a list of Alert items to RecyclerView rows, each showing a type label and icon, title, id,
 * date and subtitle. ViewHolder.setData fills a row and remembers its item, and a tap on the row
 * passes that item to the ItemListener given at construction.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.ViewHolder> {
    Context context;
    /**
     * The count at construction, set to 0 by clear. getItemCount reads the live list instead.
     */
    int rs_size;
    private List<Alert> mItems;
    private ItemListener mListener;

    /**
     * Keeps the caller's list itself, not a copy, so changes to it show after a notify call;
     * _items must not be null.
     */
    InfoAdapter(Context cont, List<Alert> _items, ItemListener _listener) {
        this.mItems = _items;
        this.mListener = _listener;
        context = cont;
        rs_size = _items.size();

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.events_listresults, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        holder.setData(mItems.get(position));
    }

    @Override
    public int getItemCount() {

        return mItems.size();
    }

    /**
     * Empties the caller's list too; the caller must notify the adapter afterwards for the rows to
     * disappear.
     */
    void clear(){
        mItems.clear();
        rs_size = 0;
    }


    interface ItemListener {
        void onItemClick(Alert item);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener {

        TextView strTipo;
        TextView strTitulo;
        TextView strData;
        TextView strLocal;
        TextView strId;
        Alert item;

        ImageView pic;
        ImageView picLoc;

        ViewHolder(View itemView) {

            super(itemView);

            itemView.setOnClickListener(this);
            strTipo = itemView.findViewById(R.id.tvTipo);
            strTitulo = itemView.findViewById(R.id.tv_EventTitulo);
            strData = itemView.findViewById(R.id.tv_EventData);
            strLocal = itemView.findViewById(R.id.tv_EventLocal);
            strId = itemView.findViewById(R.id.tv_EventID);
            pic = itemView.findViewById(R.id.ivPic);
            picLoc = itemView.findViewById(R.id.ivLocal);
        }

        /**
         * The date shows DataIni when present and falls back to DataFim when DataIni is null.
         */
        void setData(Alert item) {
            this.item = item;
            strTitulo.setText(item.getTitulo());
            strId.setText(String.valueOf(item.Id));

            if (item.DataIni != null) {
                strData.setText(item.getDataIni());
            } else {
                strData.setText(item.getDataFim());
            }

            strLocal.setText(item.Subtitulo);

            // TipoId 1, 2 and 3 get fixed labels and icons, and only label 2 is upper-cased. Any
            // other id shows the raw Tipo text with the warning icon.
            if (item.TipoId == 1) {
                strTipo.setText(context.getString(R.string.Alerta));
                pic.setImageResource(R.drawable.warning_gray);
            } else if (item.TipoId == 2) {
                strTipo.setText(context.getString(R.string.Noticia).toUpperCase());
                pic.setImageResource(R.drawable.news_icon);
            } else if (item.TipoId == 3) {
                strTipo.setText(context.getString(R.string.Evento));
                pic.setImageResource(R.drawable.calendar_gray);
            } else {
                strTipo.setText(item.Tipo);
                pic.setImageResource(R.drawable.warning_gray);
            }

            // Every icon gets the same grey tint, whichever resource was chosen above.
            pic.setColorFilter(ContextCompat.getColor(context, R.color.lightslategray));
        }

        /**
         * item is the one bound by the last setData call; a null listener makes taps do nothing.
         */
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }

    }
}
