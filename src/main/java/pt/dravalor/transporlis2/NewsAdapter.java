/*
 * Renders each News as a ListView row showing its id and its title. The Portuguese title is used
 * when the device language contains "PT" in any case, and the English one otherwise.
 */
package pt.dravalor.transporlis2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class NewsAdapter extends ArrayAdapter<News> {

    int resource;
    String response;
    Context context;
    int rs_size;

    public NewsAdapter(Context context, int resource, List<News> items) {
        super(context, resource, items);
        this.resource = resource;
        this.context=context;
        rs_size=items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout newsView;

        News item = getItem(position);

        // Read on every call, so the title language follows the locale at the time the row is
        // drawn.
        String iso = getContext().getResources().getConfiguration().locale.getLanguage();

        // New rows inflate the layout into a fresh LinearLayout wrapper, which is why a recycled
        // convertView can be cast back to LinearLayout.
        if (convertView == null) {
            newsView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, newsView, true);
        } else {
            newsView = (LinearLayout) convertView;
        }

        TextView strTitulo = newsView.findViewById(R.id.tv_NewsTitulo);
        TextView strID = newsView.findViewById(R.id.tv_NewsID);

        // String.valueOf turns a null English title into the text "null", while the Portuguese
        // title is set as it is.
        if (iso.toUpperCase().contains("PT"))
            strTitulo.setText(item.titlePT);
        else
            strTitulo.setText(String.valueOf(item.titleEN));
        strID.setText(String.valueOf(item.id));

        return newsView;
    }
}
