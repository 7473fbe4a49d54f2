/*
 * Shows feed items as rows with a title, an optional image, a shortened description and a line
 * giving the source site and display date. The list is held by reference and replaced through
 * updateList, which triggers a redraw. Images are loaded asynchronously through one AQuery
 * instance shared by all rows.
 */
package com.raldebex.marseille.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.raldebex.marseille.R;
import com.raldebex.marseille.models.RssItem;
import com.raldebex.marseille.utils.Html2Text;

import java.util.List;

public class RssListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<RssItem> listRss;
    private Context context;
    private AQuery aq;
    /**
     * Descriptions longer than this many characters are cut before display.
     */
    private final int nbMaxCharDescriptionSize=250;

    public RssListAdapter(Context context, List<RssItem> listRss) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        // One AQuery bound to the context serves every row's image load.
        aq = new AQuery(context);
        this.listRss = listRss;
    }

    public void updateList(List<RssItem> listRss) {
        this.listRss = listRss;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        if (listRss == null)
            return 0;
        else
            return listRss.size();
    }

    public Object getItem(int position) {
        return listRss.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView,
                        ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so no field is left over
        // from another item.
        View vi = mInflater.inflate(R.layout.item_list_rss, null);

        ViewHolder holder = new ViewHolder();

        holder.title = (TextView) vi.findViewById(R.id.list_rss_title);
        holder.imageView = (ImageView) vi.findViewById(R.id.ImageViewRss);
        holder.description = (TextView) vi.findViewById(R.id.list_rss_description);
        holder.infos = (TextView) vi.findViewById(R.id.list_rss_info);
        vi.setTag(holder);

        if (listRss.size() >= position) {
            holder.title.setText(listRss.get(position).getTitle());

            if (!TextUtils.isEmpty(listRss.get(position).getImage())) {
                // AQuery loads the image asynchronously into the view; no image (null from the
                // feed, "" from the database) hides the view instead.
                aq.id(holder.imageView).image(listRss.get(position).getImage(), true, true);
                holder.imageView.setVisibility(View.VISIBLE);
            } else
                holder.imageView.setVisibility(View.GONE);

            // A 300-character description keeps its first 250 characters plus " ..." before
            // Html2Text converts it; one of 250 characters or fewer is converted whole.
            holder.description.setText(listRss.get(position).getDescription().length() > nbMaxCharDescriptionSize ? Html2Text.htmlText(listRss.get(position).getDescription().substring(0, nbMaxCharDescriptionSize) + " ...") : Html2Text.htmlText(listRss.get(position).getDescription()));
            // The info line is the site, " - ", then the display date's toString text.
            holder.infos.setText(listRss.get(position).getSite() + " - " + listRss.get(position).getDisplayDate().toString());
        }

        return vi;
    }

    static class ViewHolder {
        TextView title;
        ImageView imageView;
        TextView description;
        TextView infos;
    }
}
