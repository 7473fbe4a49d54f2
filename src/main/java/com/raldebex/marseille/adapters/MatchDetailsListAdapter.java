/*
 * Turns a list of match incidents into rows. Each row is drawn from one of two layouts chosen by
 * team and marked with an icon picked from the incident type and, for cards, its info text. The
 * eight icons are decoded once in the constructor and shared by every row. updateList swaps the
 * list and calls notifyDataSetChanged so the list view requests rows again.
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
import android.widget.TextView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.models.Incident;

import java.util.List;

public class MatchDetailsListAdapter extends BaseAdapter {
	private List<Incident> listIncidents;
	private LayoutInflater mInflater;
	private final Bitmap substitution;
	private final Bitmap yellowCard;
	private final Bitmap redCard;
	private final Bitmap secondYellowCard;
	private final Bitmap goal;
	private final Bitmap blank;
	private final Bitmap ownGoal;
	private final Bitmap penaltyMissed;

	public MatchDetailsListAdapter(Context context, List<Incident> listIncidents) {
		mInflater = LayoutInflater.from(context);
		this.listIncidents = listIncidents;
		this.substitution = BitmapFactory.decodeResource(context.getResources(), R.drawable.match_substitute);
		this.yellowCard = BitmapFactory.decodeResource(context.getResources(), R.drawable.match_yellow_card);
		this.redCard = BitmapFactory.decodeResource(context.getResources(), R.drawable.match_red_card);
		this.secondYellowCard = BitmapFactory.decodeResource(context.getResources(), R.drawable.match_second_yellow_card);
		this.goal = BitmapFactory.decodeResource(context.getResources(), R.drawable.match_goal);
		this.blank = BitmapFactory.decodeResource(context.getResources(), R.drawable.blank);
		this.ownGoal = BitmapFactory.decodeResource(context.getResources(), R.drawable.match_own_goal);
		this.penaltyMissed = BitmapFactory.decodeResource(context.getResources(), R.drawable.match_penalty_failed);
	}
	
	public void updateList(List<Incident> listIncidents) {
		this.listIncidents = listIncidents;
		this.notifyDataSetChanged();
	}
	
	@Override
    public int getCount() {
        // A null list reads as zero rows, so the adapter can be built before any incidents are
        // supplied.
        if(listIncidents==null) {
        	return 0;
        } else {
        	return listIncidents.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return listIncidents.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    
    static class ViewHolder {
		TextView player;
		TextView minute;
        ImageView img;
        TextView playerOut;
    }
    
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {        
        //Avoid crash if the list is updated
        if (listIncidents.size()>i) {
	        // A team value of 1 uses the team1 layout and any other value uses the team2 layout.
	        // Because the layout depends on the incident, a fresh row is inflated on every call
	        // and the passed view is never reused. When i is past the end, the passed view is
	        // returned as given.
	        if (listIncidents.get(i).getTeam()==1) {
	        	view = mInflater.inflate(R.layout.item_list_matchdetails_team1, null);
	        } else {
	        	view = mInflater.inflate(R.layout.item_list_matchdetails_team2, null);
	        }
	        ViewHolder holder = new ViewHolder();
	        holder.player = (TextView) view.findViewById(R.id.player);
	        holder.playerOut = (TextView) view.findViewById(R.id.playerOut);
	        holder.img = (ImageView) view.findViewById(R.id.img_details);
			holder.minute = (TextView) view.findViewById(R.id.minute);
	        view.setTag(holder);
	        setImage(holder.img, listIncidents.get(i).getType(),listIncidents.get(i).getInfo() );
	        // A null player or playerOut hides that text view instead of showing empty text. Since
	        // each row is new, a hidden view never carries over to another incident.
	        if (listIncidents.get(i).getPlayer()!=null) {
	        	holder.player.setText(listIncidents.get(i).getPlayer());
	        } else {
	        	holder.player.setVisibility(View.GONE);
	        }
	        if (listIncidents.get(i).getPlayerOut()!=null) {
	        	holder.playerOut.setText(listIncidents.get(i).getPlayerOut());
	        } else {
	        	holder.playerOut.setVisibility(View.GONE);
	        }
			// The minute gets an apostrophe appended, so 67 shows as 67'. A null minute leaves the
			// layout's text in place.
			if (listIncidents.get(i).getMinute()!=null) {
				holder.minute.setText(listIncidents.get(i).getMinute()+"'");
			}
        }
        return view;
    }
    
    /**
     * Checks run in order and the first match wins. A penalty reuses the goal icon. A Card whose
     * info is not Yellow, Red or 2nd Yellow falls through to the blank icon, as does any unknown
     * type, so every row gets some image.
     */
    private void setImage(ImageView img, String type, String info) {
    	if ("Goal".equals(type)) {
    		img.setImageBitmap(this.goal);
    	} else if ("Own Goal".equals(type)) {
    		img.setImageBitmap(this.ownGoal);
    	} else if ("Penalty".equals(type)) {
    		img.setImageBitmap(this.goal);
    	} else if ("Substitution".equals(type)) {
    		img.setImageBitmap(this.substitution);
    	} else if ("Card".equals(type) && "Yellow".equals(info)) {
    		img.setImageBitmap(this.yellowCard);
    	} else if ("Card".equals(type) && "Red".equals(info)) {
    		img.setImageBitmap(this.redCard);
    	} else if ("Card".equals(type) && "2nd Yellow".equals(info)) {
    		img.setImageBitmap(this.secondYellowCard);
    	} else if ("Penalty Missed".equals(type)) {
    		img.setImageBitmap(this.penaltyMissed);
    	} else {
    		img.setImageBitmap(this.blank);
    	}
    }
}
