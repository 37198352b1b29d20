/*
 * Shows a list of transport lines in a RecyclerView, each row carrying a header block with the
 * mode icon and label. The header is hidden when a row continues the group of the row above, so
 * the list order defines the groups. mItems is the list on screen and itemsCopy a full snapshot
 * that filter uses to rebuild it. Row taps go to the ItemListener, and star taps toggle the
 * favourite icon and pass the line to HorariosActivity.changeFav.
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

import java.util.ArrayList;
import java.util.List;

public class LinesAdapter  extends RecyclerView.Adapter<LinesAdapter.ViewHolder> {
    Context context;

    int rs_size=0;
    /**
     * The displayed list is the same object the constructor received, so clear, filter and setData
     * change the caller's list too.
     */
    private List<Line> mItems;
    /**
     * Unfiltered copy that filter rebuilds mItems from, so setData and clear replace it along with
     * mItems.
     */
    private List<Line> itemsCopy;
    private ItemListener mListener;
    /**
     * The previous row's CodOp and Type as text, rewritten on every bind and shared by all
     * holders; empty means there is no previous row.
     */
    private String headerCodOp="";
    private String headerLineType="";

    /**
     * Copies items into itemsCopy so a later filter can bring back entries it removed from mItems.
     */
    LinesAdapter(Context context, List<Line> items, ItemListener itemListener) {
        mItems = items;
        itemsCopy = new ArrayList<Line>();
        itemsCopy.addAll(mItems);
        mListener = itemListener;
        this.context = context;
        rs_size=items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.linhas_listresults, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Line item = mItems.get(position);
        holder.setData(item,position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    /**
     * For easy clicks.
     */
    interface ItemListener {
        void onItemClick(Line item);
    }

    /**
     * An inner class, so it reads the adapter's mItems, header fields, context and listener
     * directly; item holds the Line last bound, which both click handlers use.
     */
    class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {

        TextView strNomeOp;
        TextView strNomeCarr;
        TextView strModo;
        TextView strTipo;
        TextView strCodOp;
        TextView strCodCarr;
        TextView strNCarr;
        ImageView ivTR;
        ImageView border;
        ImageView modo;
        ImageButton ivLineFav;
        ConstraintLayout clHeader;

        Line item;

        ViewHolder(View itemView) {
            super(itemView);
            // The whole row reports clicks to onClick below, while the star button gets its own
            // listener in setData.
            itemView.setOnClickListener(this);

            clHeader = itemView.findViewById(R.id.clHeader);
            strNomeOp = itemView.findViewById(R.id.tv_NomeOp);
            strModo = itemView.findViewById(R.id.tv_Modo);
            strNomeCarr = itemView.findViewById(R.id.tvTitulo);
            strNCarr = itemView.findViewById(R.id.tvNcarr0);
            strCodOp = itemView.findViewById(R.id.tvCodOp);
            strCodCarr = itemView.findViewById(R.id.tvCodCarr);
            strTipo = itemView.findViewById(R.id.tvTipo);
            border = itemView.findViewById(R.id.ivborder0);
            modo = itemView.findViewById(R.id.ivModoT);
            ivLineFav = itemView.findViewById(R.id.ivLineFav);

            ivTR = itemView.findViewById(R.id.ivRealTime0);
        }

        void setData(Line item, int position) {

            this.item = item;
            strNomeCarr.setText(item.Name);
            strNomeOp.setText(item.OpName);
            strCodOp.setText(String.valueOf(item.CodOp));
            strCodCarr.setText(String.valueOf(item.Id));
            strTipo.setText(String.valueOf(item.Type));
            // The border starts hidden and only mode "1" shows it again, so a recycled row never
            // keeps another line's border.
            border.setVisibility(View.INVISIBLE);

            if(item.isRealTime())
                ivTR.setVisibility(View.VISIBLE);
            else
                ivTR.setVisibility(View.GONE);

            // Row 0 has no predecessor, so the header fields are emptied. String.valueOf of an int
            // is never empty, so the test below fails and the first header is always shown.
            if(position>0) {
                headerCodOp=String.valueOf(mItems.get(position-1).CodOp);
                headerLineType=String.valueOf(mItems.get(position-1).Type);
            } else {
                headerCodOp="";
                headerLineType="";
            }

            // The header is hidden when CodOp equals the row above and is over 1. For CodOp 1,
            // Type must also match, so code 1 lines are grouped by Type. Any later row whose
            // OpName is "Ana" is also hidden. Example: (CodOp 1, Type 1) then (1, 2) keeps both
            // headers; (3, 5) then (3, 7) hides the second.
            if((String.valueOf(item.CodOp).equals(headerCodOp) && item.CodOp>1) ||
                    (String.valueOf(item.CodOp).equals(headerCodOp) && item.CodOp==1 && String.valueOf(item.Type).equals(headerLineType)) ||
                    (position>0 && item.OpName.equals("Ana"))) {
                clHeader.setVisibility(View.GONE);
            } else {
                clHeader.setVisibility(View.VISIBLE);
            }

            // Values other than "0" to "4" leave the icon, label and strNCarr as the recycled view
            // had them.
            switch(item.getModo()){
                case "0":
                    // Aerea
                    if(item.OpName.equals("Ana"))
                    {
                        modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.airport));
                        strModo.setText(context.getText(R.string.airplane));
                        strNCarr.setVisibility(View.GONE);
                        // Writes 99 into the Line itself after this row's header test, so the next
                        // row compares against 99.
                        item.CodOp=99;
                    } else {
                        modo.setImageDrawable(null);
                        strModo.setText("");
                        strNCarr.setVisibility(View.GONE);
                    }
                    break;
                // CodOp 1 with Type 2 takes the tram icon and label, and every other line here
                // takes the bus ones. This is the only mode that shows the border and strNCarr.
                case "1":
                    // Rodoviário
                    if (item.CodOp == 1 && item.Type == 2) {
                        //Eletricos
                        modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.small_tram));
                        strModo.setText(context.getText(R.string.electricos));
                    } else {
                        // Rodoviário
                        modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.small_bus));
                        strModo.setText(context.getText(R.string.autocarros));
                    }

                    border.setVisibility(View.VISIBLE);
                    // Overwrites the name set above with getCarrNome.
                    strNomeCarr.setText(item.getCarrNome());
                    strNCarr.setText(item.getCarrNum());
                    strNCarr.setVisibility(View.VISIBLE);

                    break;
                case "2":
                    // Metro
                    if (item.CodOp ==2 && item.Zone!=null && item.Zone.length()>0) {
                        // The zone is lower-cased and checked for each colour word in turn, and
                        // the first match picks the drawable. A zone with none of them, a CodOp
                        // other than 2, or a null or empty zone gets the plain subway icon.
                        if(item.Zone.toLowerCase().contains("verde"))
                            modo.setImageDrawable(ContextCompat.getDrawable(context,
                                    R.drawable.subway_green));
                        else if(item.Zone.toLowerCase().contains("vermelha"))
                            modo.setImageDrawable(ContextCompat.getDrawable(context,
                                    R.drawable.subway_pink));
                        else if(item.Zone.toLowerCase().contains("amarela"))
                            modo.setImageDrawable(ContextCompat.getDrawable(context,
                                    R.drawable.subway_orange));
                        else if(item.Zone.toLowerCase().contains("azul"))
                            modo.setImageDrawable(ContextCompat.getDrawable(context,
                                    R.drawable.subway_blue));
                        else
                            modo.setImageDrawable(ContextCompat.getDrawable(context,
                                    R.drawable.subway));
                    } else {
                        modo.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.subway));
                    }
                    strModo.setText(context.getText(R.string.metro));
                    strNCarr.setVisibility(View.GONE);
                    break;

                case "3":
                    // Comboio
                    modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.train));
                    strModo.setText(context.getText(R.string.comboio));
                    strNCarr.setVisibility(View.GONE);
                    break;
                case "4":
                    // Barco
                    modo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ferry));
                    strModo.setText(context.getText(R.string.barcos));
                    strNCarr.setVisibility(View.GONE);
                    break;
            }

            // The tag records the star state because the click handler flips the icon by reading
            // the tag rather than calling isFavorita again.
            if(item.isFavorita(context)){
                ivLineFav.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_full_yellow));
                ivLineFav.setTag("favorita");
            } else {
                ivLineFav.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_border));
                ivLineFav.setTag("notfavorita");
            }

            // Set again on each bind so changeFav receives the Line bound now, not one from an
            // earlier use of this recycled holder.
            ivLineFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In any other context a star tap changes neither the icon nor the stored
                    // favourite.
                    if(context instanceof HorariosActivity){
                        if(ivLineFav.getTag().equals("favorita")){
                            ivLineFav.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_border));
                            ivLineFav.setTag("notfavorita");
                        } else {
                            ivLineFav.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.star_full_yellow));
                            ivLineFav.setTag("favorita");
                        }
                        ((HorariosActivity) context).changeFav(item);
                    }
                }
            });

        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }

    /**
     * Empties both lists and the header state; no change notification is sent from here.
     */
    void clear() {
        mItems.clear();
        itemsCopy.clear();
        headerCodOp="";
        headerLineType="";
        rs_size=0;
    }

    /**
     * Rebuilds mItems from itemsCopy. Empty text restores everything; otherwise it keeps lines
     * whose Name or OpName contains the lower-cased text, so "AB" matches a Name "xabz". Headers
     * regroup on the filtered order because each bind compares neighbouring rows.
     */
    void filter(String text) {
        mItems.clear();
        if(text.isEmpty()){
            mItems.addAll(itemsCopy);
        } else{
            text = text.toLowerCase();
            for(Line item: itemsCopy){
                if(item.Name.toLowerCase().contains(text) || item.OpName.toLowerCase().contains(text)){
                    mItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces both lists with items and resets the header state; like clear, it sends no change
     * notification.
     */
    public void setData(List<Line> items) {
        mItems.clear();
        itemsCopy.clear();
        headerCodOp="";
        headerLineType="";
        mItems.addAll(items);
        itemsCopy.addAll(items);
        rs_size=mItems.size();
    }

}
