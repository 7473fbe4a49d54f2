/*
 * Feeds a ListView with community messages read straight from the static list
 * UpdateCommunity.listCommunity. Whatever fills or replaces that list changes the rows once the
 * list view redraws. Each row shows the user, the message passed through Html2Text.htmlText, the
 * link, and a date formatted with a pattern chosen once at construction. Rows are recycled through
 * the passed view and a ViewHolder kept in its tag.
 */
package com.raldebex.marseille.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.service.UpdateCommunity;
import com.raldebex.marseille.utils.Html2Text;
import com.raldebex.marseille.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CommunityListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private final SimpleDateFormat simpleDateFormat;

    /**
     * Picks the date locale once: Spanish when Util.getLanguage gives "esp", otherwise the device
     * default locale. A language change therefore needs a new adapter to take effect.
     */
    public CommunityListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        if (Util.getLanguage(context).equals("esp")) {
            simpleDateFormat = new SimpleDateFormat("E d MMM HH:mm", new Locale("es", "ES"));
        } else {
            simpleDateFormat = new SimpleDateFormat("E d MMM HH:mm");
        }
    }

    @Override
    public int getCount() {
        // A null shared list counts as zero rows rather than failing.
        if (UpdateCommunity.listCommunity==null) {
            return 0;
        } else {
            return UpdateCommunity.listCommunity.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return UpdateCommunity.listCommunity.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // A null view means there is no row to recycle. A row is inflated and its four text views
        // are cached in a ViewHolder stored as the tag. Later calls with a recycled row fetch the
        // holder back instead of searching the layout again.
        if (view == null) {
        	view = mInflater.inflate(R.layout.item_list_community, null);
	        
            holder = new ViewHolder();
            holder.user = (TextView) view.findViewById(R.id.list_community_user);
            holder.description = (TextView) view.findViewById(R.id.list_community_message);
            holder.link = (TextView) view.findViewById(R.id.list_community_link);
            holder.infos = (TextView) view.findViewById(R.id.list_community_info);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        //avoid crash while updating chat list
        if (UpdateCommunity.listCommunity.size() > i) {
            holder.user.setText(UpdateCommunity.listCommunity.get(i).getUser());
            holder.description.setText(Html2Text.htmlText(UpdateCommunity.listCommunity.get(i).getMessage()));
            holder.link.setText(UpdateCommunity.listCommunity.get(i).getLink());
            holder.infos.setText(simpleDateFormat.format(UpdateCommunity.listCommunity.get(i).getDate()));
        }
        return view;
    }

    static class ViewHolder {
        TextView user;
        TextView description;
        TextView link;
        TextView infos;
    }
}
