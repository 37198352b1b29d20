/*
 * Draws a route's ordered stops as a vertical line diagram, where each row's connector segments
 * depend on its N compared with rs_size. The selected stop is tinted. Tapping a row reveals its
 * full-schedule button and informs the listener, and that button calls
 * HorariosCarreiraActivity.goHorCompleto for the row's stop. Every bind hides the button again, so
 * it stays visible only until the row is rebound.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class StopsCarreiraAdapter extends RecyclerView.Adapter<StopsCarreiraAdapter.ViewHolder> {

    private List<ParagensCarreira> mItems;
    private String headerParId = "";
    private ItemListener mListener;
    Context context;
    /**
     * Taken from the list size at construction and reset to 0 by clear(). Items added later don't
     * change it, yet it is used as the total and to detect the last stop.
     */
    int rs_size;

    StopsCarreiraAdapter(Context context, List<ParagensCarreira> items, ItemListener listener) {
        mItems = items;
        mListener = listener;
        this.context = context;
        this.rs_size = items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.percurso_carreira_horarios_listresults, parent, false);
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
        TextView strNomeParagem;
        TextView strHora;
        TextView strLat;
        TextView strLon;
        ImageView linUp;
        ImageView linDn;
        ImageView parImg;
        Button btHorCompleto;

        ParagensCarreira item;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            strSegNum = itemView.findViewById(R.id.tvSegNum);
            strNomeParagem = itemView.findViewById(R.id.tvSubtitulo);
            strHora = itemView.findViewById(R.id.tvHoraPartida);
            strLat = itemView.findViewById(R.id.tvParLat);
            strLon = itemView.findViewById(R.id.tvParLon);
            linUp = itemView.findViewById(R.id.ivLinhaUp);
            linDn = itemView.findViewById(R.id.ivLinhaDown);
            parImg = itemView.findViewById(R.id.ivPar);
            btHorCompleto = itemView.findViewById(R.id.bt_horariosCompleto);

        }

        void setData(final ParagensCarreira data, int position) {
            item = data;

            // Clearing the filter in the else branch matters because a recycled row may still
            // carry the tint of a selected stop.
            if (data.SelPar){
                parImg.setColorFilter(ContextCompat.getColor(context, R.color.pear));
            }
            else{
                parImg.clearColorFilter();
            }

            // N is treated as 1-based. With 5 stops, N=1 has no upper segment and N=5 has no lower
            // one. INVISIBLE keeps the lower segment's space, while GONE removes the upper one.
            if (data.N == 1)
                linUp.setVisibility(View.GONE);
            else
                linUp.setVisibility(View.VISIBLE);

            if (data.N == rs_size)
                linDn.setVisibility(View.INVISIBLE);
            else
                linDn.setVisibility(View.VISIBLE);

            strHora.setText("");
            if(data.Hora!=null) {
                // "00:00" and null count as no time, and the text stays cleared.
                if (!data.Hora.equals("00:00"))
                    strHora.setText(data.Hora);
            }

            // For example, stop 3 of 12 reads "3 : 12".
            strSegNum.setText(data.N + " : " + rs_size);
            strNomeParagem.setText(data.Nome_Paragem);
            strLat.setText(String.valueOf(data.Lat));
            strLon.setText(String.valueOf(data.Lon));

            // Hidden on every bind, so recycled rows never show a button that was revealed for
            // another stop.
            btHorCompleto.setVisibility(View.GONE);
            // The listener captures this bind's data, so the button opens the schedule of the stop
            // currently in the row.
            btHorCompleto.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if (context instanceof HorariosCarreiraActivity) {
                        ((HorariosCarreiraActivity) context).goHorCompleto(data);
                    }
                }
            });

        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                // The button is revealed only when a listener is set. Without one, a row tap
                // changes nothing.
                btHorCompleto.setVisibility(View.VISIBLE);
                mListener.onItemClick(item);
            }
        }
    }
}
