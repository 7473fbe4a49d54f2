/*
 * Shows the stations held in the shared static RadioList.listRadio as list rows, reading that list
 * directly on every count, item and row request rather than keeping its own copy. Each row gets
 * the station name and image, a sound icon when the station is being listened to, and a visible
 * progress bar while it loads.
 */
package com.raldebex.marseille.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.service.RadioList;

public class RadioListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Decoded once in the constructor and reused by every row that shows the listening icon.
     */
    private final Bitmap soundLogo;

    public RadioListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        soundLogo=BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sound);
    }

    public int getCount() {
        // An unset list counts as empty, so the list view asks for no rows before the radio list
        // exists.
        if (RadioList.listRadio == null)
            return 0;
        else
            return RadioList.listRadio.size();
    }

    public Object getItem(int position) {
        return RadioList.listRadio.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is ignored, so every row starts from
        // the layout defaults and the icon and progress bar need no reset when the station is
        // idle.
        View vi = mInflater.inflate(R.layout.item_list_radio, null);

        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) vi.findViewById(R.id.item_radio_name);
        holder.image = (ImageView) vi.findViewById(R.id.image_radio);
        holder.sound = (ImageView) vi.findViewById(R.id.image_sound);
        holder.progressBarRadio = (ProgressBar) vi.findViewById(R.id.progressbar_radio);

        // A position past the end of the shared list, which may have shrunk since getCount, is
        // skipped.
        if (RadioList.listRadio.size() > position) {
            holder.title.setText(RadioList.listRadio.get(position).getNom());
            holder.image.setBackgroundDrawable(RadioList.listRadio.get(position).getImage());
            if(RadioList.listRadio.get(position).isEnEcoute())
                holder.sound.setImageBitmap(soundLogo);
            if(RadioList.listRadio.get(position).isLoading())
                holder.progressBarRadio.setVisibility(View.VISIBLE);
        }

        return vi;
    }

    static class ViewHolder {
        TextView title;
        ImageView image,sound;
        ProgressBar progressBarRadio;
    }
}
