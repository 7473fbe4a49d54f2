/*
 * Turns a list of matches into result rows showing home club, away club, score, a competition logo
 * and a formatted date. The list is replaced through updateList, which also tells the list view to
 * redraw. All logos and the date format are built once in the constructor and shared by every row.
 * Rows are recycled through a ViewHolder kept in the view tag, so each bind overwrites every field
 * it shows.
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
import com.raldebex.marseille.models.Match;
import com.raldebex.marseille.utils.Util;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ResultsListAdapter extends BaseAdapter {
    /**
     * Current matches, replaced as a whole by updateList and read by position in getView.
     */
    List<Match> listResults;
    private LayoutInflater mInflater;
    private final Bitmap logoLigue1;
    private final Bitmap logoChampionsLeague;
    private final Bitmap logoEuropaLeague;
    private final Bitmap logoCoupeDeFrance;
    private final Bitmap logoCoupedeLaLigue;
    private final Bitmap logoFriendly;
    private final Bitmap logoPremierLeague;
    private final Bitmap logoFACup;
    private final Bitmap logoCarlingCup;
    private final Bitmap logoLiga;
    private final Bitmap logoCopaDelRey;
    private final Bitmap blank;
    private final Bitmap logoSerieA;
    private final Bitmap logoCopaItalia;
    private final Bitmap logoBundesliga;
    /**
     * Chosen in the constructor from the app language and used for every row date: abbreviated
     * weekday, day of month, abbreviated month, four-digit year.
     */
    private final SimpleDateFormat simpleDateFormat;

    /**
     * Swaps in the new list reference and notifies observers, so the next layout pass rereads
     * getCount and getView; a null list shows as empty.
     */
    public void updateList(List<Match> resultsList){
        this.listResults = resultsList;
        this.notifyDataSetChanged();
    }

    public ResultsListAdapter(Context context, List<Match> listResults) {
        mInflater = LayoutInflater.from(context);
        // No view observes the adapter yet, so the notification here has no effect and the call
        // just stores the list.
        updateList(listResults);

        // Language "esp" formats weekday and month names in Spanish; any other value uses the
        // device default locale.
        if(Util.getLanguage(context).equals("esp"))
            simpleDateFormat=new SimpleDateFormat("E d MMM yyyy",new Locale("es", "ES"));
        else
            simpleDateFormat=new SimpleDateFormat("E d MMM yyyy");

        // Each competition bitmap is decoded once here rather than per row, and the same instance
        // is set on every row of that competition.
        logoLigue1=BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_ligue1);
        logoChampionsLeague = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_ligue_des_champions);
        logoEuropaLeague = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_uefa);
        logoCoupeDeFrance = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_coupe_france);
        logoCoupedeLaLigue = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_coupe_ligue);
        logoFriendly= BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_handshake);
        logoPremierLeague = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_premier_league);
        logoFACup=BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_fa_cup);
        logoCarlingCup=BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_league_cup);
        logoLiga=BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_liga);
        logoCopaDelRey=BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_copa_del_rey);
        // Fallback image for a competition name that matches no known logo.
        blank=BitmapFactory.decodeResource(context.getResources(), R.drawable.blank);
        logoSerieA = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_seriea);
        logoCopaItalia=BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_timcup);
        logoBundesliga = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_bundesliga);
    }

    public int getCount() {
        if (listResults == null)
            return 0;
        else
            return listResults.size();
    }

    public Object getItem(int position) {
        return listResults.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder;

        // No view to recycle: inflate the row and look its child views up once, storing them in
        // the tag so later binds skip findViewById.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.item_list_results, null);

            holder = new ViewHolder();

            holder.clubHome = (TextView) convertView.findViewById(R.id.item_clubHome);
            holder.clubAway = (TextView) convertView.findViewById(R.id.item_clubAway);
            holder.score = (TextView) convertView.findViewById(R.id.item_score);
            holder.competition = (ImageView) convertView.findViewById(R.id.res_competition);
            holder.date = (TextView) convertView.findViewById(R.id.item_results_date);
            convertView.setTag(holder);

        } else {
            // Recycled row: reuse the looked-up views; the fields are set again below, so the
            // earlier match's values are replaced.
            holder = (ViewHolder) convertView.getTag();
        }

        // A position past the end of the list is skipped.
        if (listResults.size() > position) {
            holder.clubHome.setText(listResults.get(position).getClubDomicile());
            holder.clubAway.setText(listResults.get(position).getClubExterieur());
            // Builds the score as home goals, a spaced dash, then away goals, so 2 and 1 give "2 -
            // 1".
            holder.score.setText(listResults.get(position).getNbButClubDomicile() + " - " + listResults.get(position).getNbButClubExterieur());
            setCompetition(holder.competition, listResults.get(position).getCompetition());
            holder.date.setText(simpleDateFormat.format(listResults.get(position).getDate()));

        }
        return convertView;
    }

    /**
     * Picks the logo by substring, first match wins, so order matters: "Coupe de la Ligue" must
     * stay after "Ligue 1", and "Liga" is tested before "Copa del Rey". A name that matches none
     * gets the blank image, so a recycled row drops its previous logo. A null name throws.
     */
    private void setCompetition(ImageView competition,String nomCompetition){
        // The tests are case-sensitive substring checks, so a name written "ligue 1" matches none
        // and falls through to the blank image.
        if(nomCompetition.contains("Ligue 1"))
            competition.setImageBitmap(logoLigue1);
        else if(nomCompetition.contains("Ligue des Champions"))
            competition.setImageBitmap(logoChampionsLeague);
        else if(nomCompetition.contains("Europa League"))
            competition.setImageBitmap(logoEuropaLeague);
        else if(nomCompetition.contains("Coupe de France"))
            competition.setImageBitmap(logoCoupeDeFrance);
        else if(nomCompetition.contains("Coupe de la Ligue"))
            competition.setImageBitmap(logoCoupedeLaLigue);
        else if(nomCompetition.contains("Amical"))
            competition.setImageBitmap(logoFriendly);
        else if(nomCompetition.contains("Premier League"))
            competition.setImageBitmap(logoPremierLeague);
        else if(nomCompetition.contains("FA Cup"))
            competition.setImageBitmap(logoFACup);
        else if(nomCompetition.contains("Carling Cup"))
            competition.setImageBitmap(logoCarlingCup);
        else if(nomCompetition.contains("Liga"))
            competition.setImageBitmap(logoLiga);
        else if(nomCompetition.contains("Copa del Rey"))
            competition.setImageBitmap(logoCopaDelRey);
        else if(nomCompetition.contains("Serie A"))
            competition.setImageBitmap(logoSerieA);
        else if(nomCompetition.contains("Copa Italia"))
            competition.setImageBitmap(logoCopaItalia);
        else if(nomCompetition.contains("Bundesliga"))
            competition.setImageBitmap(logoBundesliga);
        else
            competition.setImageBitmap(blank);
    }

    /**
     * Child views of one result row, found once per inflated view and reused while that view is
     * recycled.
     */
    static class ViewHolder {
        TextView clubHome;
        TextView clubAway;
        ImageView competition;
        TextView score;
        TextView date;
    }
}
