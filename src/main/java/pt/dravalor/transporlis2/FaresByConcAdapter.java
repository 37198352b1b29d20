/*
 * Shows a list of FaresByConc in a RecyclerView, one tarifarios_listresults row per item, with its
 * Tipo, Titulo, Descricao, Operador and Preco in five TextViews. onCreateViewHolder inflates a
 * row, and its ViewHolder looks up the views once. onBindViewHolder hands the item at that
 * position to setData, which also keeps it on the holder so that a tap reports the item now shown
 * in that row. The list is kept as passed, not copied.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Fares of one municipality, one row each. The listener may be null.
 */
public class FaresByConcAdapter extends RecyclerView.Adapter<FaresByConcAdapter.ViewHolder> {

    private List<FaresByConc> mItems;
    private ItemListener mListener;
    Context context;

    /**
     * items must not be null, since getItemCount calls size() on it.
     */
    FaresByConcAdapter(Context context, List<FaresByConc> items, ItemListener itemListener) {
        this.mItems = items;
        this.mListener = itemListener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tarifarios_listresults, parent, false);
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
        void onItemClick(FaresByConc item);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        FaresByConc item;
        TextView tvTipo, tvTitulo, tvDescricao, tvOperador, tvPreco;

        ViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click target; onClick reads item, which setData replaces on
            // every rebind of a recycled holder.
            itemView.setOnClickListener(this);

            tvTipo = itemView.findViewById(R.id.tvTipo);
            tvTitulo = itemView.findViewById(R.id.tvTitulo);
            tvDescricao = itemView.findViewById(R.id.tvDescricao);
            tvOperador = itemView.findViewById(R.id.tvOperador);
            tvPreco = itemView.findViewById(R.id.tvPreco);
        }

        void setData(FaresByConc item) {
            this.item = item;
            tvTipo.setText(item.Tipo);
            tvTitulo.setText(item.Titulo);
            tvDescricao.setText(item.Descricao);
            tvOperador.setText(item.Operador);
            tvPreco.setText(item.Preco);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }
}
