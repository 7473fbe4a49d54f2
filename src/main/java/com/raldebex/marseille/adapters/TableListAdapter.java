/*
 * Renders the league table held in the shared static UpdateTable.listTable, one row per club with
 * rank and name, points, games played and goal difference, plus win, draw, loss and goal columns
 * when the row layout has them. Row backgrounds alternate between two left-to-right gradients
 * whose colors, along with the text color, are read from the current theme in the constructor. The
 * club with id 200 is drawn in Constants.CLUB_COLOR, and rows are recycled through a ViewHolder in
 * the view tag.
 */
package com.raldebex.marseille.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.constants.Constants;
import com.raldebex.marseille.service.UpdateTable;

public class TableListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Three colors each, in left, center, right order, passed as the color array of a
     * left-to-right gradient.
     */
    private int[] colorsOdd;
    private int[] colorsEven;
    /**
     * Theme text color for every row except the highlighted club.
     */
    private int colorText;

    public TableListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);

        // Each theme attribute resolves to a color; the three odd and the three even ones make the
        // row gradients, left to center to right.
        colorsOdd = new int[3];
        colorsEven = new int[3];
        // A fresh TypedValue for each lookup; with resolveRefs true, references are followed and
        // data is read as the resolved color.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(com.raldebex.marseille.R.attr.listItemTableOddLeft, typedValue, true);
        colorsOdd[0] = typedValue.data;
        typedValue = new TypedValue();
        context.getTheme().resolveAttribute(com.raldebex.marseille.R.attr.listItemTableOddCenter, typedValue, true);
        colorsOdd[1] = typedValue.data;
        typedValue = new TypedValue();
        context.getTheme().resolveAttribute(com.raldebex.marseille.R.attr.listItemTableOddRight, typedValue, true);
        colorsOdd[2] = typedValue.data;
        typedValue = new TypedValue();
        context.getTheme().resolveAttribute(com.raldebex.marseille.R.attr.listItemTableEvenLeft, typedValue, true);
        colorsEven[0] = typedValue.data;
        typedValue = new TypedValue();
        context.getTheme().resolveAttribute(com.raldebex.marseille.R.attr.listItemTableEvenCenter, typedValue, true);
        colorsEven[1] = typedValue.data;
        typedValue = new TypedValue();
        context.getTheme().resolveAttribute(com.raldebex.marseille.R.attr.listItemTableEvenRight, typedValue, true);
        colorsEven[2] = typedValue.data;
        typedValue = new TypedValue();
        context.getTheme().resolveAttribute(com.raldebex.marseille.R.attr.listTableTextColor, typedValue, true);
        this.colorText = typedValue.data;
    }


    public int getCount() {
        if (UpdateTable.listTable==null)
            return 0;
        else
            return UpdateTable.listTable.size();
    }

    public Object getItem(int position) {
        return UpdateTable.listTable.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Suppresses the deprecation warning for setBackgroundDrawable below.
     */
    @SuppressWarnings("deprecation")
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder;

        // No view to recycle: inflate the row and look up its columns once, storing them in the
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_list_rank, null);

            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.item_name);
            holder.pts = (TextView)convertView.findViewById(R.id.item_pts);
            holder.played=(TextView)convertView.findViewById(R.id.item_j);
            holder.diff=(TextView)convertView.findViewById(R.id.item_diff);
            holder.g=(TextView)convertView.findViewById(R.id.item_g);
            holder.n=(TextView)convertView.findViewById(R.id.item_n);
            holder.d=(TextView)convertView.findViewById(R.id.item_d);
            holder.gp=(TextView)convertView.findViewById(R.id.item_gp);
            holder.gc=(TextView)convertView.findViewById(R.id.item_gc);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (UpdateTable.listTable.size()>position){
            // Rank and name are joined by ". ", so rank 3 gives "3. " followed by the club name.
            holder.name.setText(UpdateTable.listTable.get(position).getRang() + ". " + UpdateTable.listTable.get(position).getNom());
            holder.pts.setText(String.valueOf(UpdateTable.listTable.get(position).getPts()));
            holder.played.setText(String.valueOf(UpdateTable.listTable.get(position).getJ()));
            // Positive differences get a plus sign: 5 shows "+5", while 0 shows "0" and -2 shows
            // "-2".
            holder.diff.setText(UpdateTable.listTable.get(position).getDiff() > 0 ? "+" + String.valueOf(UpdateTable.listTable.get(position).getDiff()) : String.valueOf(UpdateTable.listTable.get(position).getDiff()));
            // the detail columns are not present in every row layout
            if(holder.g!=null) {
                holder.g.setText(String.valueOf(UpdateTable.listTable.get(position).getG()));
                holder.n.setText(String.valueOf(UpdateTable.listTable.get(position).getN()));
                holder.d.setText(String.valueOf(UpdateTable.listTable.get(position).getP()));
                holder.gp.setText(String.valueOf(UpdateTable.listTable.get(position).getBm()));
                holder.gc.setText(String.valueOf(UpdateTable.listTable.get(position).getBe()));
            }
            // Position 0, the first row, takes colorsOdd and position 1 takes colorsEven; a new
            // gradient is built on each bind.
            convertView.setBackgroundDrawable((position%2==0) ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorsOdd) : new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorsEven));
            // Name and points are recolored on every bind, so a recycled row that showed the
            // highlighted club returns to the theme color.
            holder.name.setTextColor(Integer.valueOf("200") == UpdateTable.listTable.get(position).getIdClub() ? Constants.CLUB_COLOR : this.colorText);
            holder.pts.setTextColor(Integer.valueOf("200") == UpdateTable.listTable.get(position).getIdClub() ? Constants.CLUB_COLOR : this.colorText);
        }

        return convertView;
    }


    /**
     * g to gc stay null when the inflated layout lacks those views, which the bind checks before
     * filling them.
     */
    static class ViewHolder {
        TextView name;
        TextView pts;
        TextView played;
        TextView diff;
        TextView g;
        TextView n;
        TextView d;
        TextView gp;
        TextView gc;
    }
}
