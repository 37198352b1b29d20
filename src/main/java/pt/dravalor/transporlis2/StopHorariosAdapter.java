/*
 * Binds a list of StopTime departures to RecyclerView rows, each showing a departure time, a line
 * name, a real-time marker and a mode icon. ViewHolder.setData picks the icon and the route-number
 * label from the StopTime mode code and operator id. A tap passes the row's StopTime to the
 * ItemListener. The adapter keeps the caller's list object, so clear() empties that same list.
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

public class StopHorariosAdapter extends RecyclerView.Adapter<StopHorariosAdapter.ViewHolder>
{
    /**
     * This is the same list object the caller passed, not a copy.
     */
    private List<StopTime> mItems;
    private ItemListener mListener;
    /**
     * Holds the list size at construction time; clear() sets it to 0.
     */
    int rsSize;
    private String headerParId = "";
    /**
     * Used to load the mode drawables in setData.
     */
    Context context;

    StopHorariosAdapter(Context context, List<StopTime> items, ItemListener listener)
    {
        this.mItems = items;
        mListener = listener;
        this.context = context;
        rsSize = items.size();
    }

    @Override
    public StopHorariosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paragem_horarios_listresults, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        StopTime item = mItems.get(position);
        holder.setData(item, position);
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    void clear()
    {
        // This also empties the caller's list, since mItems is that list.
        mItems.clear();
        headerParId = "";
        rsSize = 0;
    }

    /**
     * Views are recycled, so setData must reset every visibility and text it uses on each bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView strSegNum;
        TextView strNomeCarreira;
        TextView strNCarr;
        TextView strHora;
        TextView strCodOp;
        TextView strLat;
        TextView strLon;
        TextView strCodCarr;
        ImageView border;
        ImageView ivTR;
        ImageView modo;
        String hora;
        /**
         * The item from the last bind, which onClick reports.
         */
        StopTime item;

        ViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
            strNCarr = itemView.findViewById(R.id.tvNcarr0);
            strCodOp = itemView.findViewById(R.id.tvCodOp);
            strCodCarr = itemView.findViewById(R.id.tvCodCarr);
            border = itemView.findViewById(R.id.ivborder0);
            modo = itemView.findViewById(R.id.ivModo0);
            ivTR = itemView.findViewById(R.id.ivRealTime0);
            strSegNum = itemView.findViewById(R.id.tvSegNum);
            strNomeCarreira = itemView.findViewById(R.id.tvSubtitulo);
            strHora = itemView.findViewById(R.id.tvHoraPartida);
            strLat = itemView.findViewById(R.id.tvParLat);
            strLon = itemView.findViewById(R.id.tvParLon);
        }

        void setData(StopTime item, final int position)
        {
            this.item = item;
            hora = item.getHora();
            // Null or "00:00" times clear the text.
            if(hora != null && !hora.equals("00:00"))
                strHora.setText(hora);
            else
                strHora.setText("");
            strNomeCarreira.setText(item.Name);
            // The border starts hidden on each bind and only mode 1 shows it again, so a recycled
            // row does not keep it.
            border.setVisibility(View.INVISIBLE);
            if(item.isRealTime())
                ivTR.setVisibility(View.VISIBLE);
            else ivTR.setVisibility(View.GONE);
            // The mode is OpId, or its last digit when OpId is above 9; codes other than 1 to 4
            // leave the icon and route-number visibility as an earlier bind set them.
            switch (item.getModo())
            {
                case "1":
                    // The tram icon is used only for operator 1 routes whose number ends in E; for
                    // a Name of "12E - Centro" the row shows "Centro" as the name and "12E" as the
                    // number.
                    if(item.OpId == 1 && item.getType() == 2) modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.small_tram));
                    else modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.small_bus));
                    border.setVisibility(View.VISIBLE);
                    strNomeCarreira.setText(item.getCarrNome());
                    strNCarr.setText(item.getCarrNum());
                    strNCarr.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    // The icon colour comes from the colour word in the lower-cased name, tested
                    // in the order verde, vermelha, amarela, azul; other names or operators get
                    // the plain subway icon.
                    if(item.OpId == 2 && item.Name != null && item.Name.length() > 0) {
                        if (item.Name.toLowerCase().contains("verde"))
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_green));
                        else if (item.Name.toLowerCase().contains("vermelha"))
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_pink));
                        else if (item.Name.toLowerCase().contains("amarela"))
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_orange));
                        else if (item.Name.toLowerCase().contains("azul"))
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_blue));
                        else modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway));
                    } else modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway));
                    strNCarr.setVisibility(View.GONE);
                    break;
                case "3":
                    modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train));
                    strNCarr.setVisibility(View.GONE);
                    break;
                case "4":
                    modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ferry));
                    strNCarr.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored when no listener was given.
            if (mListener != null)
                mListener.onItemClick(item);
        }
    }

    /**
     * Callback for a tapped row; it receives the StopTime last bound to that row.
     */
    interface ItemListener
    {
        void onItemClick(StopTime item);
    }
}
