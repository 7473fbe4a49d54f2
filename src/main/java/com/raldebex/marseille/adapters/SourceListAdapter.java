/*
 * Lists the feed sources from the shared static UpdateRss.listRssSource as checkboxes, each
 * labelled with its site name and checked when active. Toggling one stores the choice in shared
 * preferences under the site name, marks each source with that site active or inactive, and clears
 * the last feed update time so the feeds refresh.
 */
package com.raldebex.marseille.adapters;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.raldebex.marseille.R;
import com.raldebex.marseille.models.Source;
import com.raldebex.marseille.service.UpdateRss;

public class SourceListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Kept to open the preferences file when a checkbox changes.
     */
    private Context context;

    public SourceListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    public int getCount() {
        if (UpdateRss.listRssSource == null)
            return 0;
        else
            return UpdateRss.listRssSource.size();
    }

    public Object getItem(int position) {
        return UpdateRss.listRssSource.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.item_list_source, null);

            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.idCbx);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (UpdateRss.listRssSource.size() >= position) {
            holder.checkBox.setText(UpdateRss.listRssSource.get(position).getSite());
            // The state is set from the source on each bind, so a recycled checkbox shows this
            // source's setting.
            holder.checkBox.setChecked(UpdateRss.listRssSource.get(position).isActive());

            // A new listener replaces the earlier one on each bind; it reads the site from the
            // checkbox text, not from position, so it acts on whichever source the row currently
            // shows.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // force update rss feeds due to settings modifications
                    UpdateRss.lastUpdate = null;

                    Editor editor = context.getSharedPreferences("Marseille RaldeBexPrefsFile", Context.MODE_PRIVATE).edit();
                    CheckBox cb = (CheckBox)buttonView;
                    // The stored value is "1" when checked and "0" otherwise, keyed by the site
                    // text.
                    editor.putString(cb.getText().toString(), isChecked ? "1" : "0");
                    // commit writes synchronously, before the in-memory sources are updated.
                    editor.commit();

                    // Each source whose site equals the label is updated, so duplicate site names
                    // change together.
                    for(Source source : UpdateRss.listRssSource) {
                        if (source.getSite().equals(cb.getText().toString())) {
                            source.setActive(isChecked);
                        }
                    }
                }
            });
        }
        return convertView;
    }

    static class ViewHolder {
        CheckBox checkBox;
    }

}
