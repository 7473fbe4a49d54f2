/*
 * Shows the tweets held in the shared static UpdateTwitter.listTweets as rows with the user, the
 * text and a short date. The date format is picked once in the constructor from the app language,
 * and rows are recycled through a ViewHolder kept in the view tag.
 */
package com.raldebex.marseille.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.service.UpdateTwitter;
import com.raldebex.marseille.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TwitterListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Abbreviated weekday and 24-hour time; with an English default locale, a tweet from a Friday
     * evening shows as "Fri 21:05".
     */
    private final SimpleDateFormat simpleDateFormat;

    public TwitterListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);

        // Language "esp" names the weekday in Spanish; any other value uses the device default
        // locale.
        if(Util.getLanguage(context).equals("esp"))
            simpleDateFormat=new SimpleDateFormat("E HH:mm",new Locale("es", "ES"));
        else
            simpleDateFormat=new SimpleDateFormat("E HH:mm");

    }

    public int getCount() {
        if (UpdateTwitter.listTweets == null)
            return 0;
        else
            return UpdateTwitter.listTweets.size();
    }

    public Object getItem(int position) {
        return UpdateTwitter.listTweets.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder;

        // No view to recycle: inflate the row and store its looked-up views in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_list_tweet, null);

            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.list_tweet_title);
            holder.description = (TextView)convertView.findViewById(R.id.list_tweet_description);
            holder.infos= (TextView)convertView.findViewById(R.id.list_tweet_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A position past the end of the shared list, which may have shrunk since getCount, leaves
        // the row as it was.
        if (UpdateTwitter.listTweets.size()>position){
            holder.title.setText(UpdateTwitter.listTweets.get(position).getUser());
            holder.description.setText(UpdateTwitter.listTweets.get(position).getText());

            // A tweet without a date empties infos, so a recycled row drops the previous tweet's
            // date.
            if(UpdateTwitter.listTweets.get(position).getDate()!=null) {
                holder.infos.setText(simpleDateFormat.format(UpdateTwitter.listTweets.get(position).getDate()));
            } else {
                holder.infos.setText("");
            }
        }

        return convertView;
    }

    static class ViewHolder {
        TextView title;
        TextView description;
        TextView infos;
    }
}
