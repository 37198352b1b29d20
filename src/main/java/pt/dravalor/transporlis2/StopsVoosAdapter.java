/*
 * Binds ParagensCarreira items as flight-segment rows. Each row shows the departure and arrival
 * stops and times, the operator, a short name, the coordinates and an "N : total" counter. A tap
 * on a row passes its item to the ItemListener, if one was given.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class StopsVoosAdapter extends RecyclerView.Adapter<StopsVoosAdapter.ViewHolder> {

    private List<ParagensCarreira> mItems;
    private String headerParId = "";
    private ItemListener mListener;
    Context context;
    /**
     * Taken from the list size at construction and set to 0 by clear(). It serves only as the
     * total in the segment counter.
     */
    int rs_size;

    StopsVoosAdapter(Context context, List<ParagensCarreira> items, ItemListener listener) {
        mItems = items;
        mListener = listener;
        this.context = context;
        this.rs_size = items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.percurso_voos_horarios_listresults, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.setData(mItems.get(position), position);
    }

    interface ItemListener {
        void onItemClick(ParagensCarreira item);
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    void clear() {
        mItems.clear();
        headerParId = "";
        rs_size = 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        TextView strSegNum;
        TextView strNomeParagemIni;
        TextView strNomeParagemFim;
        TextView strHoraIni;
        TextView strHoraFim;
        TextView strLat;
        TextView strLon;
        TextView strOp;
        TextView strNomeCarr;

        ParagensCarreira item;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            strSegNum = itemView.findViewById(R.id.tvSegNum);
            strNomeParagemIni = itemView.findViewById(R.id.tvParagemIni);
            strNomeParagemFim = itemView.findViewById(R.id.tvParagemFim);
            strHoraIni = itemView.findViewById(R.id.tvHoraPartida);
            strHoraFim = itemView.findViewById(R.id.tvHoraChegada);
            strLat = itemView.findViewById(R.id.tvParLat);
            strLon = itemView.findViewById(R.id.tvParLon);
            strOp = itemView.findViewById(R.id.tvOperador);
            strNomeCarr = itemView.findViewById(R.id.tvNomeVoo);
        }

        /**
         * Every text is set on each bind, so a recycled row shows nothing left over from its
         * previous item.
         */
        void setData(final ParagensCarreira data, int position) {
            item = data;

            // Null or "00:00" times are treated as unknown, and the text is cleared. The same rule
            // applies to the arrival time.
            strHoraIni.setText("");
            if(data.Hora!=null) {
                if (!data.Hora.equals("00:00"))
                    strHoraIni.setText(data.Hora);
            }

            strHoraFim.setText("");
            if(data.Hora_Fim!=null) {
                if (!data.Hora_Fim.equals("00:00"))
                    strHoraFim.setText(data.Hora_Fim);
            }

            // For example, the second of three segments reads "2 : 3".
            strSegNum.setText(data.N + " : " + rs_size);
            strNomeParagemIni.setText(data.Nome_Paragem);
            strNomeParagemFim.setText(data.Nome_Paragem_Fim);
            strLat.setText(String.valueOf(data.Lat));
            strLon.setText(String.valueOf(data.Lon));
            strOp.setText(data.Operador);
            // Shows getShortName() rather than a raw field of the item.
            strNomeCarr.setText(data.getShortName());
        }

        @Override
        public void onClick(View view) {
            // With no listener, a row tap does nothing.
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }
}
