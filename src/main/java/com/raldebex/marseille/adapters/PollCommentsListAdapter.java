/*
 * Lists the comments of the current poll and formats each comment's date with a pattern whose
 * locale is fixed at construction. Row views are recycled through a ViewHolder kept in the view's
 * tag.
 */
package com.raldebex.marseille.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.service.UpdatePollComments;
import com.raldebex.marseille.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows the comments of one poll. These are read from UpdatePollComments.commentsByPoll under
 * UpdatePollComments.currentPollId, so changing either field changes what this adapter shows.
 */
public class PollCommentsListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private final SimpleDateFormat simpleDateFormat;

    public PollCommentsListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        // Uses Spanish day and month names when Util.getLanguage is "esp" and the device default
        // locale otherwise. The pattern shows weekday, day, short month, hour and minute, with no
        // year.
        if (Util.getLanguage(context).equals("esp")) {
            simpleDateFormat = new SimpleDateFormat("E d MMM HH:mm", new Locale("es", "ES"));
        } else {
            simpleDateFormat = new SimpleDateFormat("E d MMM HH:mm");
        }
    }

    @Override
    public int getCount() {
        // A poll id with no entry in the map gives zero rows, so a poll whose comments are not yet
        // in the map shows an empty list.
        if (UpdatePollComments.commentsByPoll.get(UpdatePollComments.currentPollId)==null) {
            return 0;
        } else {
            return UpdatePollComments.commentsByPoll.get(UpdatePollComments.currentPollId).size();
        }
    }

    @Override
    public Object getItem(int i) {
        // Reads the same map entry as getCount. If currentPollId changes between the two calls,
        // positions refer to another poll's list.
        return UpdatePollComments.commentsByPoll.get(UpdatePollComments.currentPollId).get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // Inflates only when no recycled row is passed; recycled rows keep their holder. All four
        // text fields are rewritten below whenever the position is in range, so no old comment
        // shows through.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_list_poll_comment, null);

            holder = new ViewHolder();
            holder.user = (TextView) view.findViewById(R.id.list_poll_comment_user);
            holder.message = (TextView) view.findViewById(R.id.list_poll_comment_message);
            holder.info = (TextView) view.findViewById(R.id.list_poll_comment_info);
            holder.link = (TextView) view.findViewById(R.id.list_poll_comment_link);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        //avoid crash while updating chat list
        if (UpdatePollComments.commentsByPoll.get(UpdatePollComments.currentPollId).size() > i) {
            holder.user.setText(UpdatePollComments.commentsByPoll.get(UpdatePollComments.currentPollId).get(i).getUser());
            holder.message.setText(UpdatePollComments.commentsByPoll.get(UpdatePollComments.currentPollId).get(i).getMessage());
            holder.info.setText(simpleDateFormat.format(UpdatePollComments.commentsByPoll.get(UpdatePollComments.currentPollId).get(i).getDate()));
            holder.link.setText(UpdatePollComments.commentsByPoll.get(UpdatePollComments.currentPollId).get(i).getLink());
        }
        return view;
    }

    static class ViewHolder {
        TextView user;
        TextView message;
        TextView info;
        TextView link;
    }
}
