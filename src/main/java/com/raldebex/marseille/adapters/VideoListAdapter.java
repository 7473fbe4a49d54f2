/*
 * Binds a list of Video objects to rows of R.layout.item_list_video. Each row shows the title, the
 * date formatted with one shared pattern, and a thumbnail that AQuery loads. Recycled rows keep
 * their views in a ViewHolder tag, so findViewById runs once per inflated row. updateList swaps
 * the whole list reference and redraws.
 */
package com.raldebex.marseille.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.raldebex.marseille.R;
import com.raldebex.marseille.models.Video;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter over a list of videos showing thumbnail, title and date.
 */
public class VideoListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Video> listVideos;
    private AQuery aq;
    /**
     * One formatter for all rows, using the default locale; for example, a Sunday evening match
     * could show as "Sun 3 Mar 20:45".
     */
    private final SimpleDateFormat simpleDateFormat;

    public VideoListAdapter(Context context, List<Video> listVideos) {
        mInflater = LayoutInflater.from(context);
        aq = new AQuery(context);
        this.listVideos = listVideos;
        simpleDateFormat = new SimpleDateFormat("E d MMM HH:mm");
    }

    public List<Video> getListVideos() {
        return listVideos;
    }

    /**
     * The given list is stored as is, not copied. Null is accepted, and getCount then reports 0
     * rows.
     */
    public void updateList(List<Video> listVideos) {
        this.listVideos = listVideos;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        if (listVideos == null)
            return 0;
        else
            return listVideos.size();
    }

    public Object getItem(int position) {
        // Unlike getCount, this expects a non-null list and a position within it.
        return listVideos.get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so ids follow the row, not the video, and change when the list
        // changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a view that is not being recycled is inflated and gets a holder; recycled views
        // reuse the tag set here.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_list_video, null);

            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.video_thumbnail);
            holder.title = (TextView) convertView.findViewById(R.id.video_title);
            holder.date = (TextView) convertView.findViewById(R.id.video_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Video video = listVideos.get(position);
        holder.title.setText(video.getTitle());
        // Every row formats its video's date, so each video needs a non-null date.
        holder.date.setText(simpleDateFormat.format(video.getDate()));

        if (video.getThumbnail() != null) {
            // AQuery loads the thumbnail asynchronously, with memory and file cache
            aq.id(holder.thumbnail).image(video.getThumbnail(), true, true);
            // Both branches set visibility because rows are recycled: a row whose previous video
            // had no thumbnail must be made visible again.
            holder.thumbnail.setVisibility(View.VISIBLE);
        } else
            holder.thumbnail.setVisibility(View.GONE);

        return convertView;
    }

    static class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView date;
    }
}
