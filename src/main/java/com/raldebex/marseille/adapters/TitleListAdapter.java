/*
 * Lists the entries supplied by Directory for this context, each row showing a title string and a
 * background image resolved from the entry's resource IDs. Count and items are asked of Directory
 * on every call, and rows are recycled through a ViewHolder kept in the view tag.
 */
package com.raldebex.marseille.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.directory.Directory;

public class TitleListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Passed to each Directory call and used to resolve the entry's string and drawable IDs.
     */
    private Context context;

    public TitleListAdapter(Context context){
        mInflater = LayoutInflater.from(context);
        this.context=context;
    }

    public int getCount() {
        return Directory.getEntryCount(context);
    }

    public Object getItem(int position) {
        return Directory.getEntry(context, position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_list_title, null);

            holder = new ViewHolder();
            holder.title =(TextView)convertView.findViewById(R.id.list_title_text);
            holder.imageView= (ImageView)convertView.findViewById(R.id.list_title_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Title and image are set on every bind, so a recycled row never keeps the previous
        // entry's text or picture.
        holder.title.setText(context.getResources().getString(Directory.getEntry(context,position).getStringID()));
        holder.imageView.setBackgroundDrawable(context.getResources().getDrawable(Directory.getEntry(context,position).getImgID()));
        return convertView;
    }

    static class ViewHolder {
        TextView title;
        ImageView imageView;

    }
}
