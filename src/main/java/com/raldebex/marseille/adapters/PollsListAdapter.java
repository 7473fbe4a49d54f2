/*
 * Feeds a ListView with polls from the static list UpdatePolls.listPoll. Each row shows the
 * author, title, formatted date, the dislike, indifferent and like counts, and the number of
 * comments. Row views are recycled through a ViewHolder tag, and the date pattern's locale is
 * fixed once at construction.
 */
package com.raldebex.marseille.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.service.UpdatePolls;
import com.raldebex.marseille.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PollsListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private final SimpleDateFormat simpleDateFormat;

    public PollsListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        // Uses Spanish names when Util.getLanguage is "esp" and the device default otherwise. The
        // pattern keeps day, month, hour and minute but no year.
        if (Util.getLanguage(context).equals("esp")) {
            simpleDateFormat = new SimpleDateFormat("E d MMM HH:mm", new Locale("es", "ES"));
        } else {
            simpleDateFormat = new SimpleDateFormat("E d MMM HH:mm");
        }
    }

    @Override
    public int getCount() {
        // A null shared list counts as zero rows.
        if (UpdatePolls.listPoll==null) {
            return 0;
        } else {
            return UpdatePolls.listPoll.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return UpdatePolls.listPoll.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // Inflates and caches the seven text views only when there is no row to recycle; otherwise
        // the holder is taken from the tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_list_poll, null);

            holder = new ViewHolder();
            holder.user = (TextView) view.findViewById(R.id.list_poll_user);
            holder.title = (TextView) view.findViewById(R.id.list_poll_title);
            holder.info = (TextView) view.findViewById(R.id.list_poll_info);
            holder.minus = (TextView) view.findViewById(R.id.lbl_poll_minus);
            holder.zero = (TextView) view.findViewById(R.id.lbl_poll_zero);
            holder.plus = (TextView) view.findViewById(R.id.lbl_poll_plus);
            holder.nbComments = (TextView) view.findViewById(R.id.list_poll_nbcomments);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The position is checked against the current size because the shared list can change size
        // between getCount and this call. An out-of-range position returns the row with its
        // earlier text.
        if (UpdatePolls.listPoll.size() > i) {
            holder.user.setText(UpdatePolls.listPoll.get(i).getUser());
            holder.title.setText(UpdatePolls.listPoll.get(i).getTitle());
            holder.info.setText(simpleDateFormat.format(UpdatePolls.listPoll.get(i).getDate()));
            // The three counters and the comment count are objects turned into text with toString,
            // so a count of 5 shows as 5. The minus, zero and plus labels take the dislike,
            // don't-care and like counts, in that order.
            holder.minus.setText(UpdatePolls.listPoll.get(i).getiDislikeNum().toString());
            holder.zero.setText(UpdatePolls.listPoll.get(i).getiDontcareNum().toString());
            holder.plus.setText(UpdatePolls.listPoll.get(i).getiLikeNum().toString());
            holder.nbComments.setText(UpdatePolls.listPoll.get(i).getNbComments().toString());
        }
        return view;
    }

    static class ViewHolder {
        TextView user;
        TextView title;
        TextView info;
        TextView minus;
        TextView zero;
        TextView plus;
        TextView nbComments;
    }
}
