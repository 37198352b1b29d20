/*
 * Binds a list of alternative routes to RecyclerView rows, one Routes item per row, and forwards a
 * tap on a row to the ItemListener with that row's item. onCreateViewHolder inflates the row
 * layout, the ViewHolder looks up its views once, and onBindViewHolder then calls setData. setData
 * fills the departure title, the travel time with its number enlarged and a real-time marker. It
 * also fills up to five section slots, each showing a leg's mode icon, line number, walking
 * minutes, real-time marker and arrow. Because rows are recycled, setData resets the visibility of
 * every slot it draws and hides the slots past the last one.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class RouteAltAdapter extends RecyclerView.Adapter<RouteAltAdapter.ViewHolder> {

    /**
     * Receives the Routes item of the row the user tapped; the adapter does nothing else on a
     * click.
     */
    interface ItemListener {
        void onItemClick(Routes item);
    }

    /**
     * The adapter keeps this list reference as given, so getItemCount and binding read its current
     * contents; it must not be null, since the constructor calls size() on it.
     */
    private List<Routes> mItems;
    private ItemListener mListener;
    Context context;
    /**
     * Size of the list taken once at construction; getItemCount does not read it and asks mItems
     * each time.
     */
    int rs_size;

    RouteAltAdapter(Context context, List<Routes> items, ItemListener listener) {
        mItems = items;
        mListener = listener;
        this.context = context;
        this.rs_size = items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates with attachToRoot false, because RecyclerView attaches the row view itself.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.route_alt_listresults, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binds by position; the holder keeps the item so that its click handler can report it.
        holder.setData(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * ViewHolder subclass
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Stays null until the first setData, so a tap before binding would pass null to the
         * listener.
         */
        Routes item = null;
        TextView titulo, subtitulo_tempo;
        /**
         * ivTR, ivNext, strEspera, NumCarr, modo, ivModo and border are scratch references:
         * setData points them at the views of whichever slot it is filling, so after a bind they
         * hold the last drawn slot's views.
         */
        ImageView ivTR,viagemTR;
        ImageView ivNext;
        TextView strEspera,NumCarr;
        ImageView modo,ivModo,border;
        /**
         * The numbered fields are the five section slots 0 to 4, matching the numeric suffix
         * setData uses to look up the same views by name; arrow fields exist only for slots 0 to
         * 3.
         */
        TextView strEspera0,strEspera1,strEspera2,strEspera3,strEspera4;
        ImageView modo0,modo1,modo2,modo3,modo4;
        TextView NumCarr0,NumCarr1,NumCarr2,NumCarr3,NumCarr4;
        ImageView ivModo0,ivModo1,ivModo2,ivModo3,ivModo4;
        ImageView ivTR0,ivTR1,ivTR2,ivTR3,ivTR4;
        ImageView ivNext0,ivNext1,ivNext2,ivNext3;
        ImageView border0,border1,border2,border3,border4;

        ViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click target; onClick reads the item stored by the latest
            // setData.
            itemView.setOnClickListener(this);
            titulo = itemView.findViewById(R.id.tvRouteTitle);
            subtitulo_tempo = itemView.findViewById(R.id.tv_route_time);
            viagemTR = itemView.findViewById(R.id.ivRealTimeV);

            border0 = itemView.findViewById(R.id.ivborder0);
            modo0 = itemView.findViewById(R.id.ivModo0);
            NumCarr0 = itemView.findViewById(R.id.tvNcarr0);
            ivModo0 = itemView.findViewById(R.id.iv_routesec_modo0);
            strEspera0 = itemView.findViewById(R.id.tvWait0);
            ivTR0 = itemView.findViewById(R.id.ivRealTime0);
            ivNext0 = itemView.findViewById(R.id.ivSeta0);

            border1 = itemView.findViewById(R.id.ivborder1);
            modo1 = itemView.findViewById(R.id.ivModo1);
            NumCarr1 = itemView.findViewById(R.id.tvNcarr1);
            ivModo1 = itemView.findViewById(R.id.iv_routesec_modo1);
            strEspera1 = itemView.findViewById(R.id.tvWait1);
            ivTR1 = itemView.findViewById(R.id.ivRealTime1);
            ivNext1 = itemView.findViewById(R.id.ivSeta1);

            border2 = itemView.findViewById(R.id.ivborder2);
            modo2 = itemView.findViewById(R.id.ivModo2);
            NumCarr2 = itemView.findViewById(R.id.tvNcarr2);
            ivModo2 = itemView.findViewById(R.id.iv_routesec_modo2);
            strEspera2 = itemView.findViewById(R.id.tvWait2);
            ivTR2 = itemView.findViewById(R.id.ivRealTime2);
            ivNext2 = itemView.findViewById(R.id.ivSeta2);

            border3 = itemView.findViewById(R.id.ivborder3);
            modo3 = itemView.findViewById(R.id.ivModo3);
            NumCarr3 = itemView.findViewById(R.id.tvNcarr3);
            ivModo3 = itemView.findViewById(R.id.iv_routesec_modo3);
            strEspera3 = itemView.findViewById(R.id.tvWait3);
            ivTR3 = itemView.findViewById(R.id.ivRealTime3);
            ivNext3 = itemView.findViewById(R.id.ivSeta3);

            // No arrow is bound for slot 4; setData's arrow lookup is guarded against a null
            // result.
            border4 = itemView.findViewById(R.id.ivborder4);
            modo4 = itemView.findViewById(R.id.ivModo4);
            NumCarr4 = itemView.findViewById(R.id.tvNcarr4);
            ivModo4 = itemView.findViewById(R.id.iv_routesec_modo4);
            strEspera4 = itemView.findViewById(R.id.tvWait4);
            ivTR4 = itemView.findViewById(R.id.ivRealTime4);

        }

        /**
         * Runs on every bind, including rebinds of recycled holders, so a view left untouched on
         * some path keeps the previous route's state.
         */
        void setData(Routes item) {
            this.item = item;

            //meter o tempo de viagem com um tamanho maior
            String str_tempo_Viagem = item.getShortTravelTime();

            // Number of trailing characters left at normal size: when the text contains "min", the
            // last three stay small; otherwise only the final character does.
            int add_space = 3;
            if(!str_tempo_Viagem.contains("min")){//Se não tiver minutos(min) são horas.
                add_space = 1;
            }

            SpannableString spanString = new SpannableString(str_tempo_Viagem);
            // Doubles the size of characters 0 up to length minus add_space. For "25 min" (length
            // 6) the span ends at 3, so "25 " is enlarged and "min" is not. The text must be at
            // least add_space characters long, or the end index would be negative.
            spanString.setSpan(new RelativeSizeSpan(2f), 0,str_tempo_Viagem.length() - add_space,0);

            // The title is expected as "route#stop": index 0 is the route number and index 1 the
            // stop name. Without a '#' the title view is cleared.
            String[] vec_tit = item.getTitulo().split("#");
            // The title reads: opening text, stop name, closing text and route number, separated
            // by single spaces.
            String msg_escolhida_ini= context.getString(R.string.TimeToDeparture1);
            String msg_escolhida_fim= context.getString(R.string.TimeToDeparture2);

            // Change portion of the string
            if(vec_tit.length>1) {
                String nm_parag = vec_tit[1];
                String nm_carr = vec_tit[0];

                String str_full = msg_escolhida_ini + " " + nm_parag + " " + msg_escolhida_fim + " " + nm_carr;
                SpannableStringBuilder str = new SpannableStringBuilder(str_full);
                // Bolds only the stop name, which starts after the opening text and its space.
                // With a 10-character opening text and a 6-character stop name, the span runs from
                // 11 up to 17 exclusive, so characters 11 to 16 are bold.
                str.setSpan(new StyleSpan(Typeface.BOLD), msg_escolhida_ini.length()+1, (msg_escolhida_ini.length()+1)+nm_parag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titulo.setText(str);
            } else {
                titulo.setText("");
            }

            subtitulo_tempo.setText(spanString);

            // The route-level real-time flag is a string, and only exactly "1" shows the marker;
            // INVISIBLE keeps the marker's space, so the row layout does not shift.
            if(item.isRealTimeSol().equals("1")){
                Glide.with(context).load(R.drawable.real_time2).centerInside().into(viagemTR);
                viagemTR.setVisibility(View.VISIBLE);
            }
            else{
                viagemTR.setVisibility(View.INVISIBLE);
            }

            // When getModesUsed returns null, the whole slot block is skipped and the slots keep
            // whatever a previous bind left in them.
            if(item.getModesUsed()!=null){
                int pos=0;
                //verifica se começa a pé
                RouteSection rs = item.RouteSections[0];
                // A leading walk that is not near the stop takes slot 0 and the loop below starts at
                // section 1; otherwise the loop starts at section 0.
                if (rs.getOperatorName().equals("Pedestrian") && !rs.isNearStop()) {
                    //é a pé e não está perto da paragem
                    ivModo0.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.walk_icon));
                    // Slot 0 shows only the walk icon and minutes, hiding the vehicle icon and
                    // line number; this path reads RouteSections[0], so a route with modes needs
                    // at least one section.
                    ivModo0.setVisibility(View.VISIBLE);
                    border0.setVisibility(View.VISIBLE);
                    modo0.setVisibility(View.GONE);
                    NumCarr0.setVisibility(View.GONE);
                    ivTR0.setVisibility(View.GONE);// não tem tempo real se for a pé
                    strEspera0.setText(item.RouteSections[0].getTravelTimeInMin());
                    // The arrow after the walk depends on the reported section count rather than
                    // on the array length.
                    if(item.getNumberOfRouteSections()>0)
                        ivNext0.setVisibility(View.VISIBLE);
                    else
                        ivNext0.setVisibility(View.GONE);
                    // Marks slot 0 as used; because the loop starts at i = pos, section 0 is not
                    // drawn a second time.
                    pos=1;
                }
                // i walks the sections while pos counts filled slots, and the two differ once a
                // near-stop walk is skipped, because continue bypasses pos++. For the sections
                // walk near stop, bus, metro: i=0 is skipped, the bus fills slot 0 and the metro
                // fills slot 1.
                for(int i = pos; i < item.RouteSections.length;i++) {
                    // Only slots 0 to 4 are filled; later sections are still iterated but draw
                    // nothing.
                    if (pos<=4) {//Não ultrapassar 5 icons
                        RouteSection rs1 = item.RouteSections[i];
                        // Resolves this slot's views by building resource names from pos, e.g.
                        // "ivborder2" for slot 2. These are the same views the constructor bound
                        // to the numbered fields, and the lookup is repeated on every bind.
                        border = itemView.findViewById(context.getResources().getIdentifier("ivborder" + pos, "id", context.getPackageName()));
                        modo = itemView.findViewById(context.getResources().getIdentifier("ivModo" + pos, "id", context.getPackageName()));
                        NumCarr = itemView.findViewById(context.getResources().getIdentifier("tvNcarr" + pos, "id", context.getPackageName()));
                        ivModo = itemView.findViewById(context.getResources().getIdentifier("iv_routesec_modo" + pos, "id", context.getPackageName()));
                        strEspera = itemView.findViewById(context.getResources().getIdentifier("tvWait" + pos, "id", context.getPackageName()));
                        ivTR = itemView.findViewById(context.getResources().getIdentifier("ivRealTime" + pos, "id", context.getPackageName()));
                        ivNext = itemView.findViewById(context.getResources().getIdentifier("ivSeta" + pos, "id", context.getPackageName()));

                        // A line number is set only when getModo() is "1". It is set before the
                        // walk check, so a skipped walk leaves text in this slot, which the next
                        // section drawn there overwrites.
                        if (rs1.getModo().equals("1"))
                            NumCarr.setText(rs1.getCarrNum());
                        else NumCarr.setText("");
                        // Hidden by default; only the walk case below shows the minutes view.
                        strEspera.setVisibility(View.GONE);

                        if (rs1.getTravelMode().contains("Pedestrian")) {
                            // Inside the loop i is always below the array length, so every
                            // near-stop walk section is skipped without using a slot.
                            if (rs1.isNearStop() && i < item.RouteSections.length) {//Ocultar troço a pé junto à paragem
                                continue;
                            }
                            ivModo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.walk_icon));
                            ivModo.setVisibility(View.VISIBLE);
                            border.setVisibility(View.VISIBLE);
                            modo.setVisibility(View.GONE);
                            NumCarr.setVisibility(View.GONE);
                            strEspera.setText(rs1.getTravelTimeInMin());
                            strEspera.setVisibility(View.VISIBLE);
                        } else if (rs1.isElectrico()) {
                            ivModo.setVisibility(View.GONE);
                            modo.setVisibility(View.VISIBLE);
                            border.setVisibility(View.VISIBLE);
                            NumCarr.setVisibility(View.VISIBLE);
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.small_tram));
                        } else if (rs1.getTravelMode().contains("Bus")) {
                            ivModo.setVisibility(View.GONE);
                            modo.setVisibility(View.VISIBLE);
                            border.setVisibility(View.VISIBLE);
                            NumCarr.setVisibility(View.VISIBLE);
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.small_bus));
                        } else if (rs1.getTravelMode().contains("Train")) {
                            // Train uses the ivModo view and hides the line number; modo also gets
                            // the train drawable but stays hidden.
                            ivModo.setVisibility(View.VISIBLE);
                            modo.setVisibility(View.GONE);
                            border.setVisibility(View.VISIBLE);
                            NumCarr.setVisibility(View.GONE);
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train));
                            ivModo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train));
                        } else if (rs1.getTravelMode().contains("Boat")) {
                            // Boat shows the ferry in modo, without a line number.
                            ivModo.setVisibility(View.GONE);
                            modo.setVisibility(View.VISIBLE);
                            border.setVisibility(View.VISIBLE);
                            NumCarr.setVisibility(View.GONE);
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ferry));
                        } else if (rs1.getTravelMode().contains("Underground") ||
                                rs1.getTravelMode().contains("Metro")) {
                            //Verificar qual a cor da linha do metro (Amarela,Azul,Vermelha ou Verde)
                            String colorLine = rs1.getUndergroundColorLine();
                            // Each listed line colour picks its own subway drawable; any other
                            // value gets the generic subway icon.
                            switch (colorLine) {
                                case "yellow":
                                    ivModo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_orange));
                                    break;
                                case "red":
                                    ivModo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_pink));
                                    break;
                                case "blue":
                                    ivModo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_blue));
                                    break;
                                case "green":
                                    ivModo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway_green));
                                    break;
                                default:
                                    ivModo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway));
                                    break;
                            }
                            // Like train, metro is shown in ivModo; modo is given the generic icon
                            // but stays hidden.
                            ivModo.setVisibility(View.VISIBLE);
                            modo.setVisibility(View.GONE);
                            border.setVisibility(View.VISIBLE);
                            NumCarr.setVisibility(View.GONE);
                            modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.subway));
                        }

                        // Runs for every drawn section whatever its mode; a section matching none
                        // of the modes above keeps the icon visibility a previous bind left in
                        // this slot.
                        if (rs1.isRealTime()) {
                            Glide.with(context).load(R.drawable.real_time2).centerInside().into(ivTR);
                            ivTR.setVisibility(View.VISIBLE);
                        } else ivTR.setVisibility(View.GONE);

                        // The arrow lookup for slot 4 may not resolve to a view, so a null result
                        // is skipped.
                        if (ivNext != null) {
                            // The arrow shows unless this is the array's last section: with 3
                            // sections, i = 0 and 1 show it and i = 2 hides it.
                            if (i < (item.RouteSections.length - 1))
                                ivNext.setVisibility(View.VISIBLE);
                            else ivNext.setVisibility(View.GONE);
                        }
                        pos++;
                    }
                }
                // Slots past the last drawn one are hidden, since the row may have shown a longer
                // route before.
                for (; pos <= 4; pos++) {
                    // Continues from the first unused slot: if 2 slots were drawn, pos is 2 and
                    // slots 2, 3 and 4 are hidden. Names with no matching view give null and are
                    // skipped, which covers the slot-4 arrow.
                    for (String nome : new String[]{"ivborder", "ivModo", "tvNcarr", "iv_routesec_modo", "tvWait", "ivRealTime", "ivSeta"}) {
                        View v = itemView.findViewById(context.getResources().getIdentifier(nome + pos, "id", context.getPackageName()));
                        if (v != null)
                            v.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Passes on the item bound last; with no listener set, the tap is ignored.
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }
}
