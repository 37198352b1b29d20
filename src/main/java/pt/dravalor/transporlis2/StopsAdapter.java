/*
 * Binds a list of Paragens into rows that are grouped by stop, where the stop header appears only
 * when a row's CodPar differs from the row before it. Each bind fills the texts, picks the mode
 * icons from getModo(), and wires the star, the schedule button and the line name to callbacks on
 * StopsActivity. When the context is any other activity, those three clicks do nothing. A tap on
 * the row itself goes to the ItemListener passed to the constructor.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class StopsAdapter extends RecyclerView.Adapter<StopsAdapter.ViewHolder> {

    /**
     * Holds the caller's list by reference, not a copy, so clear() also empties the list the
     * caller holds.
     */
    private List<Paragens> mItems;
    /**
     * Overwritten on every bind from the previous item, so it carries no state from one bind to
     * the next.
     */
    private String headerParId = "";
    private ItemListener mListener;
    Context context;
    int rs_size;
    View vHorPar;
    /**
     * Stays true until position 0 is first bound inside a StopsActivity. After that, setHelpView
     * is not called again by this adapter instance.
     */
    private boolean showH = true;

    /**
     * items must be non-null, because its size is read here.
     */
    StopsAdapter(Context context, List<Paragens> items, ItemListener listener) {
        mItems = items;
        mListener = listener;
        this.context = context;
        this.rs_size = items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.paragens_perto_listresults, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Passing the position matters because setData also reads the item before it to decide on
        // the header.
        viewHolder.setData(mItems.get(position), position);
    }

    interface ItemListener {
        void onItemClick(Paragens item);
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public List<Paragens> getData() {
        return this.mItems;
    }

    /**
     * Returns vHorPar only while the list has items. An empty list gives null.
     */
    public View getHorComplBtView() {
    if(this.mItems.size()>0){
        return vHorPar;
    }
    else{
        return null;
    }
    }

    /**
     * No change notification is sent here, so the RecyclerView only learns the rows are gone once
     * the caller notifies it.
     */
    void clear() {
        mItems.clear();
        headerParId = "";
        rs_size = 0;
    }

    /**
     * Caches one row's views and keeps the last bound item, which the row click hands to the
     * listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView HoraPart;
        ImageButton ivParFav;
        ImageButton ivHorPar;
        TextView NumCarr;
        ImageView modo;
        ConstraintLayout clHeader;
        TextView Distance;
        TextView CodOp;
        TextView CodCarr;
        TextView CodPar;
        TextView ParLat;
        TextView ParLon;
        TextView NomeCarr;
        TextView NomePar;
        ImageView ivModoPar;
        ImageView ivTR;

        Paragens item;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            clHeader = itemView.findViewById(R.id.clHeader);
            ivModoPar = itemView.findViewById(R.id.ivModoPar);
            ivParFav = itemView.findViewById(R.id.ivParFav);
            ivHorPar = itemView.findViewById(R.id.ivHorPar);
            Distance = itemView.findViewById(R.id.tvDistance);
            modo = itemView.findViewById(R.id.ivModo0);
            NumCarr = itemView.findViewById(R.id.tvNcarr0);
            NomeCarr = itemView.findViewById(R.id.tvTitulo);
            NomePar = itemView.findViewById(R.id.tvSubtitulo);
            HoraPart = itemView.findViewById(R.id.tvHoraPartida);
            CodOp = itemView.findViewById(R.id.tvCodOp);
            CodCarr = itemView.findViewById(R.id.tvCodCarr);
            CodPar = itemView.findViewById(R.id.tvCodPar);
            ParLat = itemView.findViewById(R.id.tvParLat);
            ParLon = itemView.findViewById(R.id.tvParLon);
            ivTR = itemView.findViewById(R.id.ivRealTime0);

        }

        void setData(final Paragens data, int position) {
            item = data;

            NomePar.setText(data.getNomeCodigoParagem());
            NomeCarr.setText(data.getNomeCarreiraOperador());
            HoraPart.setText(data.Hora);
            NumCarr.setText(data.CarrNum);
            CodOp.setText(data.CodOp);
            CodCarr.setText(data.CodCarr);
            CodPar.setText(data.CodPar);
            ParLat.setText(String.valueOf(data.Lat));
            ParLon.setText(String.valueOf(data.Lon));
            // Only the exact strings " m" and "0 m" blank the label. Any other value, such as "350
            // m", is shown as is.
            if (!data.getDistance().equals(" m") && !data.getDistance().equals("0 m")) {
                Distance.setText((data.getDistance()));
            } else {
                Distance.setText("");
            }
            // GONE rather than INVISIBLE, so rows without real-time data leave no gap where the
            // icon would be.
            if(data.isRealTime()){
                Glide
                        .with(context)
                        .load(R.drawable.real_time2)
                        .centerInside()
                        .into(ivTR);
                ivTR.setVisibility(View.VISIBLE);
            }
            else{
                ivTR.setVisibility(View.GONE);
            }
            // Only show the stop header for the first line of each stop
            if (position > 0) {
                headerParId = mItems.get(position - 1).CodPar;
            } else {
                headerParId = "";
            }
            // Example with CodPar values A, A, B: position 0 compares with "" and shows its
            // header, position 1 matches A and hides it, and position 2 shows it again. Only
            // neighbouring rows are compared, so one header per stop needs the list ordered by
            // stop, and CodPar must be non-null.
            if (data.CodPar.equals(headerParId)) {
                clHeader.setVisibility(View.GONE);
            } else {
                clHeader.setVisibility(View.VISIBLE);
            }

            // This runs after the title was set above, so for mode "8" it replaces that title with
            // the bikes variant. INVISIBLE keeps the button's space, so the row layout doesn't
            // shift.
            if (data.getModo().equals("8")){
                NomeCarr.setText(data.getNomeCarreiraOperadorBikes(context));
                ivHorPar.setVisibility(View.INVISIBLE);
            }
            else {
                ivHorPar.setVisibility(View.VISIBLE);
            }

            // A mode code not listed here sets no icon, so the row keeps whatever drawables its
            // recycled views already held.
            switch(data.getModo()){
                case "1":
                    // CarrNum must be non-null here. A number ending in "E" gets the tram icons,
                    // and any other number gets the bus pair.
                    if(data.CarrNum.endsWith("E")){
                        this.modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tram));
                        ivModoPar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tram));
                    }
                    else {
                        this.modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.small_bus));
                        ivModoPar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bus));
                    }
                    break;
                case "2":
                    // The first substring that matches wins, case-insensitively: a name containing
                    // both "verde" and "azul" gets subway_green. A null or empty name leaves modo
                    // unchanged, while ivModoPar is always set to subway below.
                    if (data.Nome_Carreira != null) {
                        if (data.Nome_Carreira.length() > 0) {
                            if (data.Nome_Carreira.toLowerCase().contains("verde")) {
                                this.modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_green));
                            } else if (data.Nome_Carreira.toLowerCase().contains("vermelha")) {
                                this.modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_pink));
                            } else if (data.Nome_Carreira.toLowerCase().contains("amarela")) {
                                this.modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_orange));
                            } else if (data.Nome_Carreira.toLowerCase().contains("azul")) {
                                this.modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_blue));
                            } else {
                                this.modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway));
                            }
                        }
                    }
                    ivModoPar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway));
                    break;
                case "3":
                    this.modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train));
                    ivModoPar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train));
                    break;
                case "4":
                    this.modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ferry));
                    ivModoPar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ferry));
                    break;
                case "8":
                    this.modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bikesmall));
                    ivModoPar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bike));
                    break;

            }
            //On Click Reactions
            if(data.isFavorita(context)){
                ivParFav.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.star_full));
                ivParFav.setTag("favorita");
            }
            else{
                ivParFav.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star));
                ivParFav.setTag("notfavorita");
            }
            // A new listener replaces the old one on each bind, so a recycled row acts on its
            // current data. The icon and tag flip before changeFav is called.
            ivParFav.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (context instanceof StopsActivity) {
                        if(ivParFav.getTag().equals("favorita")){
                            ivParFav.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star));
                            ivParFav.setTag("notfavorita");
                        }
                        else{
                            ivParFav.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_full));
                            ivParFav.setTag("favorita");
                        }
                        ((StopsActivity) context).changeFav(data);
                    }
                }
            });

            // The help view is attached to the schedule button of the first row, one time only,
            // since showH is cleared.
            if(position==0 && showH){
                if(context instanceof StopsActivity){
                    showH = false;
                    ((StopsActivity) context).setHelpView(ivHorPar);
                }
            }

            ivHorPar.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (context instanceof StopsActivity) {
                        ((StopsActivity) context).goHorPar(data);
                    }
                }
            });
            // Clicks on the line name are ignored for mode "8" rows, matching the schedule button
            // hidden above.
            NomeCarr.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (!data.getModo().equals("8")){
                        if (context instanceof StopsActivity) {
                            ((StopsActivity) context).goCarreira(data);
                        }
                    }
                }
            });

        }

        /**
         * Fires for taps on the row outside the child views that have their own listeners.
         */
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }
}
