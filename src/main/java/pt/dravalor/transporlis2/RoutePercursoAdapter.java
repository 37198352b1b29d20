/*
 * Binds the sections of one route to RecyclerView rows as a step-by-step itinerary, one
 * RouteSection per row, and passes a tapped row's section to the ItemListener. onBindViewHolder
 * gives setData both the section and its position, so a walking row can name where it leads: the
 * next section's starting point, or the final address addr2 on the last row. setData fills times,
 * line, price and mode icon, switching between a walking layout and a vehicle layout. Since rows
 * are recycled, it restores the line label's original colour and size, which were captured when
 * the holder was created.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class RoutePercursoAdapter extends RecyclerView.Adapter<RoutePercursoAdapter.ViewHolder> {

    interface ItemListener {
        void onItemClick(RouteSection rSection);
    }

    private List<RouteSection> mItems;
    private ItemListener mListener;
    /**
     * morada2 is the destination shown on a walk that ends the route; morada1 is stored alongside
     * it.
     */
    String morada1,morada2;
    Context context;
    /**
     * Section count fixed at construction; setData compares positions against it to find a next
     * section, so the list should keep this size while the adapter is in use.
     */
    int rs_size;

    RoutePercursoAdapter(Context context, List<RouteSection> routeSections, String  addr1, String  addr2, ItemListener listener) {
        mItems = routeSections;
        mListener = listener;
        this.context = context;
        rs_size = routeSections.size();
        morada1 = addr1;
        morada2 = addr2;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.route_percurso_listresults, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is passed so that setData can look ahead to the next section.
        holder.setData(mItems.get(position),position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * ViewHolder subclass
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RouteSection item = null;
        ImageView modo,ivModo, temporeal,tracejadoV,ivSmallPlace;
        TextView waitFor, NumCarr,travelTo,endShort,nstops,travTime,destino;
        TextView strCarreira,strDescr,strPreco,strHora,strEspera;
        /**
         * Colour and size of the line label as inflated, kept so that a recycled row can undo the
         * styling applied when getModo() is "1".
         */
        ColorStateList corCarreira;
        float tamCarreira;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            temporeal = itemView.findViewById(R.id.ivRealTimeV);
            waitFor = itemView.findViewById(R.id.tv_waitFor);
            modo = itemView.findViewById(R.id.ivModo);
            NumCarr = itemView.findViewById(R.id.tvNcarr);
            ivModo = itemView.findViewById(R.id.iv_routesec_modo);
            strCarreira = itemView.findViewById(R.id.tv_routesec_carr);
            strDescr = itemView.findViewById(R.id.tv_routesec_desc);
            strPreco = itemView.findViewById(R.id.tv_routesec_preco);
            strHora = itemView.findViewById(R.id.tv_routesec_hora);
            strEspera = itemView.findViewById(R.id.tv_routesec_wait);
            ivSmallPlace = itemView.findViewById(R.id.iv_small_place);
            travelTo = itemView.findViewById(R.id.tv_TravelTo);
            endShort = itemView.findViewById(R.id.tv_EndShort);
            nstops = itemView.findViewById(R.id.tv_nstops);
            travTime = itemView.findViewById(R.id.tvTravTime);
            destino = itemView.findViewById(R.id.tv_destino);
            tracejadoV = itemView.findViewById(R.id.iv_tracejado);
            corCarreira = strCarreira.getTextColors();
            // getTextSize returns pixels, so the restore in setData uses COMPLEX_UNIT_PX; the
            // styled size 13 goes through setTextSize(float), which takes sp.
            tamCarreira = strCarreira.getTextSize();
        }

        void setData(RouteSection rs1,int current_pos) {
            this.item = rs1;

            // Defaults for time and wait; a walk row overwrites both with walking time and
            // distance, and a vehicle row sets the wait again.
            strHora.setText(rs1.getBeginDateTime());strEspera.setText(rs1.getWaitingTime());

            // The line label falls back to the operator name when the operator route is empty;
            // later steps may replace it again.
            if(!rs1.getOperatorRoute().equals(""))
                strCarreira.setText(rs1.getOperatorRoute());
            else strCarreira.setText(rs1.getOperatorName());

            // Joins both short descriptions with ". " only when both are non-empty, so "A" and "B"
            // give "A. B"; otherwise the full description is used.
            if(!rs1.getBeginShortDescription().equals("") && !rs1.getEndShortDescription().equals(""))
                strDescr.setText(rs1.getBeginShortDescription()+". " +rs1.getEndShortDescription());
            else strDescr.setText(rs1.getDescription());

            strPreco.setText(rs1.getPrice());

            // Sections whose getModo() is "1" show a line number and a shortened route in a fixed
            // colour at 13sp; all others clear the number and get the saved colour and pixel size
            // back.
            if(rs1.getModo().equals("1")) {
                NumCarr.setText(rs1.getCarrNum());
                strCarreira.setText(rs1.getShortOperatorRoute());
                strCarreira.setTextColor(context.getResources().getColor(R.color.dusk));
                strCarreira.setTextSize(13);
            } else {
                NumCarr.setText("");
                strCarreira.setTextColor(corCarreira);
                strCarreira.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamCarreira);
            }

            // The walk test comes before isElectrico, so a walk row never takes the vehicle
            // layout.
            if (rs1.getTravelMode().contains("Pedestrian")) {
                ivModo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.walk_icon));
                ivModo.setVisibility(View.VISIBLE);
                temporeal.setVisibility(View.INVISIBLE);
                modo.setVisibility(View.GONE);
                NumCarr.setVisibility(View.GONE);
                travelTo.setVisibility(View.GONE);
                endShort.setVisibility(View.GONE);
                destino.setVisibility(View.GONE);
                nstops.setVisibility(View.GONE);
                strPreco.setVisibility(View.GONE);
                travTime.setVisibility(View.GONE);
                ivSmallPlace.setVisibility(View.GONE);
                strDescr.setVisibility(View.GONE);
                tracejadoV.setVisibility(View.GONE);
                // In a walk row the label introduces a destination, and strCarreira, made visible,
                // names that target.
                waitFor.setText(context.getString(R.string.walkTo));
                strCarreira.setVisibility(View.VISIBLE);
                // Looks ahead while a next section exists: with 3 sections, positions 0 and 1 show
                // the next section's shortest start description, and position 2 shows morada2.
                if(rs_size>current_pos+1){
                    RouteSection RSNext = mItems.get(current_pos+1);
                    strCarreira.setText(RSNext.getBeginShortestDescription());
                }else{
                    strCarreira.setText(morada2);
                }
                // The wait and time views are reused here to show distance and walking time.
                strEspera.setText(rs1.getDistanceM());
                strHora.setText(rs1.getTravelTimeMin());
            }
            else {
                // Vehicle rows show the destination, travel time, price and the dashed connector
                // that a walk row hides; nstops, destino and strDescr stay hidden in both layouts.
                waitFor.setText(context.getString(R.string.waitFor));
                travelTo.setVisibility(View.VISIBLE);
                endShort.setVisibility(View.VISIBLE);
                endShort.setText(rs1.getEndShortestDescription());
                travTime.setVisibility(View.VISIBLE);
                travTime.setText(rs1.getTravelTimeMin());
                strPreco.setVisibility(View.VISIBLE);
                strPreco.setText(rs1.getPrice());
                strEspera.setText(rs1.getWaitingTime());
                strEspera.setVisibility(View.VISIBLE);
                nstops.setVisibility(View.GONE);
                ivSmallPlace.setVisibility(View.VISIBLE);
                strDescr.setVisibility(View.GONE);
                destino.setVisibility(View.GONE);
                tracejadoV.setVisibility(View.VISIBLE);

                // Tram is checked before the travel-mode strings; a mode matching none of the
                // cases leaves the icon views as a previous bind set them.
                if (rs1.isElectrico()) {
                    ivModo.setVisibility(View.GONE);
                    modo.setVisibility(View.VISIBLE);
                    NumCarr.setVisibility(View.VISIBLE);
                    modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tram));
                } else if (rs1.getTravelMode().contains("Bus")) {
                    ivModo.setVisibility(View.GONE);
                    modo.setVisibility(View.VISIBLE);
                    NumCarr.setVisibility(View.VISIBLE);
                    modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.small_bus));
                } else if (rs1.getTravelMode().contains("Train")) {
                    ivModo.setVisibility(View.GONE);
                    modo.setVisibility(View.VISIBLE);
                    NumCarr.setVisibility(View.GONE);
                    modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train));
                } else if (rs1.getTravelMode().contains("Boat")) {
                    ivModo.setVisibility(View.GONE);
                    modo.setVisibility(View.VISIBLE);
                    NumCarr.setVisibility(View.GONE);
                    modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ferry));
                } else if (rs1.getTravelMode().contains("Underground") || rs1.getTravelMode().contains("Metro")) {
                    ivModo.setVisibility(View.GONE);
                    modo.setVisibility(View.VISIBLE);
                    NumCarr.setVisibility(View.GONE);
                    //Verificar qual a cor da linha do metro (Amarela,Azul,Vermelha ou Verde)
                    String colorLine = rs1.getUndergroundColorLine();
                    // Each listed line colour picks its own subway drawable, and any other value
                    // falls back to the generic icon; here metro is drawn in modo rather than
                    // ivModo.
                    switch (colorLine) {
                        case "yellow":
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_orange));
                            break;
                        case "red":
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_pink));
                            break;
                        case "green":
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_green));
                            break;
                        case "blue":
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_blue));
                            break;
                        default:
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway));
                            break;
                    }
                }
            }

            // Runs after both layouts, so a real-time walk section still shows the marker that the
            // walk branch hid.
            if (rs1.isRealTime()) {
                Glide.with(context).load(R.drawable.real_time_3).centerInside().into(temporeal);
                temporeal.setVisibility(View.VISIBLE);
            } else {
                temporeal.setVisibility(View.INVISIBLE);
            }

            // Also runs after both layouts: only a price string exactly equal to "0.0€" is hidden,
            // with INVISIBLE keeping its space. Any other value, even on a walk row, makes the
            // price visible again.
            if (rs1.getPrice().equals("0.0€"))
                strPreco.setVisibility(View.INVISIBLE);
            else
                strPreco.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            // With no listener set the tap is ignored; otherwise the section from the latest
            // setData is passed on.
            if (mListener != null)
            {
                mListener.onItemClick(item);
            }
        }
    }

}
