/*
 * Binds a list of Operator entries to rows that hold an id label and a radio button, and keeps
 * each entry's OpChecked flag in step with the button. getView fills a row and tags its button
 * with the position. The shared listener reads that tag and updates both mChecked and the Operator
 * list. It keeps entry 0 exclusive of all the others and calls notifyDataSetChanged so the rows
 * redraw from the updated flags.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

public class OpsAdapter extends ArrayAdapter<Operator> {
    Context myContext;
    int resource;
    List<Operator> ops;
    int rs_size;
    String response;
    /**
     * One flag per list position; the constructor replaces this array with one sized to the list
     * when the list is non-empty.
     */
    boolean[] mChecked = new boolean[20]; // state of the checkbox

    public OpsAdapter(Context context, int resource, List<Operator> objects) {
        super(context, resource, objects);

        this.resource = resource;
        this.rs_size = objects.size();
        if (rs_size>0) {
            this.mChecked = new boolean[rs_size];
        }
        this.ops = objects;
        this.myContext = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout editbox;

        Operator r = getItem(position);

        if (convertView == null) {
            editbox = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
            //noinspection ConstantConditions
            vi.inflate(resource, editbox, true);
        } else {
            editbox = (LinearLayout) convertView;
        }

        TextView tvOpId = editbox.findViewById(R.id.tv_OpId);
        RadioButton cbOpName = editbox.findViewById(R.id.cb_OpName);

        tvOpId.setText(String.valueOf(r.Id));
        cbOpName.setText(r.ShortName);
        // The tag is set before setChecked, so any callback fired by the state change on a reused
        // row reads this row's position.
        cbOpName.setTag(position);
        cbOpName.setChecked(r.OpChecked);
        mChecked[position] = r.OpChecked;

        cbOpName.setOnCheckedChangeListener(mListener);

        return editbox;
    }

    CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = (Integer) buttonView.getTag();
            mChecked[position] = isChecked;
            ops.get(position).OpChecked = isChecked;

            // The first entry excludes all the others
            if (isChecked && position>0 && mChecked[0]) {
                // With entry 0 checked, checking entry 3 lands here: entry 3 stays set and entry 0
                // is cleared. Checking entry 0 instead takes the next branch, which clears entries
                // 1 through the last.
                mChecked[0] = false;
                ops.get(0).OpChecked = false;
                notifyDataSetChanged();
            } else if (isChecked && position==0) {
                for (int i=1;i<ops.size();i++) {
                    mChecked[i] = false;
                    ops.get(i).OpChecked = false;
                }
                notifyDataSetChanged();
            }

            // This runs on every check, including the exclusive ones above, and only when the
            // adapter was built with a FilterActivity as its context.
            if (isChecked && myContext instanceof FilterActivity) {
                ((FilterActivity)myContext).uncheckModos();
            }
        }
    };
}
