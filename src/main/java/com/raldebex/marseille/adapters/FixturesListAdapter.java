/*
 * Builds schedule rows for a list of matches: home and away clubs, a competition logo, kick-off
 * hour, date, a TV channel logo and, for French users, a betting button on the first three rows.
 * Every logo is decoded into a bitmap once in the constructor and shared by all rows. The hour and
 * date formats are chosen once from the app language. getView inflates a new row on each call and
 * fills it through setCompetition and setChannel, which map the match's competition and channel
 * text to a bitmap. updateList replaces the list and asks the list view to redraw.
 */
package com.raldebex.marseille.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.models.Match;
import com.raldebex.marseille.utils.Util;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class FixturesListAdapter extends BaseAdapter {
	/**
	 * Package-private and replaced wholesale by updateList; getView reads it on every call.
	 */
	List<Match> listFixtures;
	private final SimpleDateFormat hourFormat;
	private final SimpleDateFormat simpleDateFormat;
	/**
	 * Kept for the language check, the preferences lookup and starting the intent from the bet
	 * button.
	 */
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Empty image shown in place of a channel logo from the fourth row on.
	 */
	private final Bitmap blank;
	private final Bitmap logoLigue1;
	private final Bitmap logoChampionsLeague;
	private final Bitmap logoEuropaLeague;
	private final Bitmap logoCoupeDeFrance;
	private final Bitmap logoCoupedeLaLigue;
	private final Bitmap logoFriendly;
	private final Bitmap logoLiga;
	private final Bitmap logoCopaDelRey;
	private final Bitmap logoPremierLeague;
	private final Bitmap logoFACup;
	private final Bitmap logoCarlingCup;
	private final Bitmap logoSerieA;
	private final Bitmap logoCopaItalia;
	private final Bitmap logoBundesliga;
	private final Bitmap logoCanalPlus;
	private final Bitmap logoTF1;
	private final Bitmap logoFootPlus;
	private final Bitmap logoOrangeSport;
	private final Bitmap logoFrance2;
	private final Bitmap logoFrance3;
	private final Bitmap logoEurosport;
	private final Bitmap logoM6;
	private final Bitmap logoW9;
	private final Bitmap logoCanalPlusSport;
	
	/**
	 * Replaces the list reference and notifies observers so the list view asks for rows again. A
	 * null list shows zero rows.
	 */
	public void updateList(List<Match> listFixtures) {
		this.listFixtures = listFixtures;
		this.notifyDataSetChanged();
	}
	
	public FixturesListAdapter(Context context, List<Match> listFixtures) {
		this.context = context;
		mInflater = LayoutInflater.from(this.context);
		// Sets the list through the same path that later updates use.
		updateList(listFixtures);
        // Uses Spanish day and month names for "esp" and the device default locale otherwise.
        // Unlike the hour format, the date pattern includes the year.
        if (Util.getLanguage(this.context).equals("esp")) {
        	hourFormat = new SimpleDateFormat("HH:mm", new Locale("es", "ES"));
        	simpleDateFormat = new SimpleDateFormat("E d MMM yyyy", new Locale("es", "ES"));
        } else {
        	hourFormat = new SimpleDateFormat("HH:mm");
        	simpleDateFormat = new SimpleDateFormat("E d MMM yyyy");
        }
        // Each bitmap is decoded once per adapter, so rows only reference shared bitmaps instead
        // of decoding one per row.
        this.blank = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.blank);
        this.logoLigue1 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_ligue1);
        this.logoChampionsLeague = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_ligue_des_champions);
        this.logoEuropaLeague = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_uefa);
        this.logoCoupeDeFrance = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_coupe_france);
        this.logoCoupedeLaLigue = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_coupe_ligue);
        this.logoFriendly = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_handshake);
        this.logoLiga = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_liga);
        this.logoCopaDelRey = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_copa_del_rey);
        this.logoPremierLeague = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_premier_league);
        this.logoFACup = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_fa_cup);
        this.logoCarlingCup = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_league_cup);
        this.logoSerieA = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_seriea);
        this.logoCopaItalia = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_timcup);
        this.logoBundesliga = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_bundesliga);
        this.logoCanalPlus = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_canalplus);
        this.logoTF1 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_tf1);
        this.logoFootPlus = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_footplus);
        this.logoOrangeSport = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_orangesport);
        this.logoFrance2 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_france2);
        this.logoFrance3 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_france3);
        this.logoEurosport = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_eurosport);
        this.logoM6 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_m6);
        this.logoW9 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_w9);
        this.logoCanalPlusSport = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo_canalplus_sport);
	}
	
    @Override
    public int getCount() {
        // A null list counts as zero rows.
        if(listFixtures==null) {
        	return 0;
        } else {
        	return listFixtures.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return listFixtures.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    
    static class ViewHolder {
        TextView clubHome;
        TextView clubAway;
        ImageView competition;
        TextView hour;
        TextView dash;
        ImageView imgTv;
        TextView date;
        Button bet;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the passed view is ignored. Nothing set on an
        // earlier row, such as a visible bet button or a logo, carries into this one. The holder
        // is still stored as the tag.
        View v = mInflater.inflate(R.layout.item_list_schedule, null);

        ViewHolder holder = new ViewHolder();
        holder.clubHome = (TextView) v.findViewById(R.id.item_calendar_clubHome);
        holder.clubAway = (TextView) v.findViewById(R.id.item_calendar_clubAway);
        holder.competition = (ImageView) v.findViewById(R.id.cal_competition);
        holder.hour = (TextView) v.findViewById(R.id.item_calendar_hour);
        holder.dash = (TextView) v.findViewById(R.id.dash);
        holder.imgTv = (ImageView) v.findViewById(R.id.item_calendar_img_tv);
        holder.date = (TextView) v.findViewById(R.id.item_calendar_date);
        holder.bet = (Button) v.findViewById(R.id.bet);
        v.setTag(holder);
        
        //Avoid crash if the list is updated
        if (listFixtures.size()>i) {
        	holder.clubHome.setText(listFixtures.get(i).getClubDomicile());
		    holder.clubAway.setText(listFixtures.get(i).getClubExterieur());
		    setCompetition(holder.competition, listFixtures.get(i).getCompetition());
		    // A kick-off that formats to 01:00 or 02:00 is shown as 21:00; any other time is shown
		    // as formatted, so 20:45 stays 20:45. The date line below is formatted from the same
		    // value and is not adjusted.
		    if (this.hourFormat.format(listFixtures.get(i).getDate()).equals("01:00") 
		    		|| this.hourFormat.format(listFixtures.get(i).getDate()).equals("02:00")) {
		    	holder.hour.setText("21:00");
		    } else {
		    	holder.hour.setText(this.hourFormat.format(listFixtures.get(i).getDate()));
		    }
		    // Passes the position so setChannel shows the channel logo only on the first three
		    // rows.
		    setChannel(holder.imgTv, holder.dash, listFixtures.get(i).getTv(), i);
		    holder.date.setText(this.simpleDateFormat.format(listFixtures.get(i).getDate()));
		    // Display or not the betting button
		    if (Util.getLanguage(context).equals("fra") && i<3) {
		    	// Reached only when the language is "fra" and the row is among the first three;
		    	// otherwise the button keeps its layout visibility. The link is read from the
		    	// app's private preferences under linkBet, defaulting to an empty string, and is
		    	// made final for the click listener.
		    	final String link = context.getSharedPreferences("Marseille RaldeBexPrefsFile", Context.MODE_PRIVATE)
				        .getString("linkBet", "");
		    	// A non-empty link shows the button, and a click opens the link with an
		    	// ACTION_VIEW intent started from the stored context. An empty link hides the
		    	// button.
		    	if (link!=null && !link.equals("")) {
		    		holder.bet.setVisibility(View.VISIBLE);
		    		holder.bet.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                	Intent intent = new Intent(Intent.ACTION_VIEW); 
		                	intent.setData(Uri.parse(link));
		                	context.startActivity(intent);
		                }
		            });
		    	} else {    		
		    		holder.bet.setVisibility(View.GONE);
		    	}
		    }
        }
        
        return v;
    }
    
    /**
     * Tests substrings in order and stops at the first hit. A name containing Ligue 1 gets the
     * Ligue 1 logo even if it also contains a later keyword such as Liga. A name matching no
     * keyword leaves the image view as the freshly inflated layout set it.
     */
    private void setCompetition(ImageView imgComp, String competition) {
    	if (competition.contains("Ligue 1")) {
    		imgComp.setImageBitmap(this.logoLigue1);
    	} else if (competition.contains("Ligue des Champions")) {
    		imgComp.setImageBitmap(this.logoChampionsLeague);
    	} else if (competition.contains("Europa League")) {
    		imgComp.setImageBitmap(this.logoEuropaLeague);
    	} else if (competition.contains("Coupe de France")) {
    		imgComp.setImageBitmap(this.logoCoupeDeFrance);
    	} else if (competition.contains("Coupe de la Ligue")) {
    		imgComp.setImageBitmap(this.logoCoupedeLaLigue);
    	} else if (competition.contains("Amical")) {
    		imgComp.setImageBitmap(this.logoFriendly);
    	} else if (competition.contains("Premier League")) {
    		imgComp.setImageBitmap(this.logoPremierLeague);
    	} else if (competition.contains("FA Cup")) {
    		imgComp.setImageBitmap(this.logoFACup);
    	} else if (competition.contains("Carling Cup")) {
    		imgComp.setImageBitmap(this.logoCarlingCup);
    	} else if (competition.contains("Liga")) {
    		imgComp.setImageBitmap(this.logoLiga);
    	} else if (competition.contains("Copa del Rey")) {
    		imgComp.setImageBitmap(this.logoCopaDelRey);
    	} else if (competition.contains("Serie A")) {
    		imgComp.setImageBitmap(this.logoSerieA);
    	} else if (competition.contains("Copa Italia")) {
    		imgComp.setImageBitmap(this.logoCopaItalia);
    	} else if (competition.contains("Bundesliga")) {
    		imgComp.setImageBitmap(this.logoBundesliga);
    	}
    }
    
    /**
     * Compares the channel for exact equality, so Canal + and Canal + Sport are told apart. A
     * known channel shows its logo when rank is below 3 and the blank bitmap from rank 3 on. An
     * unknown or null channel leaves the image unchanged.
     */
    private void setChannel(ImageView imgTv, TextView dash, String channel, int rank) {
    	if ("Canal +".equals(channel)) {
    		imgTv.setImageBitmap(rank<3?this.logoCanalPlus:this.blank);
    	} else if ("Foot +".equals(channel)){
    		imgTv.setImageBitmap(rank<3?this.logoFootPlus:this.blank);
    	} else if ("Orange Sport".equals(channel)) {
    		imgTv.setImageBitmap(rank<3?this.logoOrangeSport:this.blank);
    	} else if ("TF1".equals(channel)) {
    		imgTv.setImageBitmap(rank<3?this.logoTF1:this.blank);
    	} else if ("France 2".equals(channel)) {
    		imgTv.setImageBitmap(rank<3?this.logoFrance2:this.blank);
    	} else if ("France 3".equals(channel)) {
    		imgTv.setImageBitmap(rank<3?this.logoFrance3:this.blank);
    	} else if ("Eurosport".equals(channel)) {
    		imgTv.setImageBitmap(rank<3?this.logoEurosport:this.blank);
    	} else if ("M6".equals(channel)) {
    		imgTv.setImageBitmap(rank<3?this.logoM6:this.blank);
    	} else if ("W9".equals(channel)) {
    		imgTv.setImageBitmap(rank<3?this.logoW9:this.blank);
    	} else if ("Canal + Sport".equals(channel)) {
    		imgTv.setImageBitmap(rank<3?this.logoCanalPlusSport:this.blank);
    	} 

    }
}
