/*
 * Keeps a club's match calendar in two static lists shared by every caller: results are matches
 * with a home score, and fixtures are matches without one. The lists are filled either by reading
 * the content provider's match table or by parsing an XML feed over HTTPS. A feed sync replaces
 * both lists, sorts them, records lastUpdate and writes them back to the database on a background
 * thread. Incidents of one match are loaded from the feed or the database on each call and are not
 * cached. needSynchronization compares lastUpdate with timeToUpdate so callers can tell when a
 * sync is due.
 */
package com.raldebex.marseille.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.marseille.R;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.models.Incident;
import com.raldebex.marseille.models.Match;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class for the Update/Synchronization of the matches (calendar, results and fixtures)
 *
 */
public class UpdateMatch {

	/**
	 * Matches with a home score, sorted in the reverse of Match's natural order. This is null
	 * until first loaded and is set back to null after a failed database read. It is replaced as a
	 * whole, never changed in place.
	 */
	private static List<Match> listResults;
	/**
	 * Matches with no home score, sorted in Match's natural order. This follows the same null and
	 * replacement rules as listResults.
	 */
	private static List<Match> listFixtures;
	/**
	 * Interval in milliseconds used by needSynchronization. It is public and mutable, so callers
	 * can change how often a sync is considered due.
	 */
	public static int timeToUpdate = 60000; // 1 min
	/**
	 * Set only by synchronization, after the feed has been parsed. A null value means no sync has
	 * succeeded in this process, which makes a sync due.
	 */
	public static Date lastUpdate;
	public static Match currentMatch;

	/**
	 * Get list of results
	 */
	public static List<Match> getResults() {
		return listResults;
	}

	/**
	 * Get list of fixtures
	 */
	public static List<Match> getFixtures() {
		return listFixtures;
	}

	/**
	 * Get if the synchronization is needed according to the last synchronization time
	 */
	public static boolean needSynchronization(Context context) {

		Date currentDate = new Date();
		
		// Strict comparison: with lastUpdate at 10:00:00.000 and 60000 ms, this returns true only
		// from 10:00:00.001 past 10:01:00.
		return lastUpdate == null || currentDate.getTime() > lastUpdate.getTime() + timeToUpdate;
	}
	
	/**
	 * Get the list of the Results
	 */
	public static List<Match> getListResults(Context context) {

		// A cached list is returned without checking its age, so the database is read only while
		// the list is null.
		if (listResults != null) {
			return listResults;
		}

		// A failed database read is only printed here, so the caller gets null instead of an
		// exception.
		try {
			getFromDatabase(context);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// getFromDatabase sets both lists to null when a row fails, so in that case this falls
		// through to null.
		if (listResults != null) {
			return listResults;
		}

		return null;
	}
	
	/**
	 * Get the list of the Fixtures
	 */
	public static List<Match> getListFixtures(Context context) {

		// One database read fills both lists, so an earlier call to getListResults usually primes
		// this cache as well.
		if (listFixtures != null) {
			return listFixtures;
		}

		try {
			getFromDatabase(context);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (listFixtures != null) {
			return listFixtures;
		}

		return null;
	}
	
	/**
	 * Get calendar from database
	 */
	public static void getFromDatabase(Context context) throws Exception {
		
		Log.i("Marseille Foot News", "Get Calendar from DB");
		
		try { 

			// Reads the whole match table with no selection and no sort order. The order of the
			// rows does not matter because both lists are sorted below.
			Cursor cursor = context.getContentResolver().query(DataProvider.URI_MATCH, DataProvider.projection_match, null, null, null);
			
			// Both lists are replaced before any row is read. If a row fails, both go back to
			// null.
			listResults = new ArrayList<Match>();
			listFixtures = new ArrayList<Match>();

			try {
				while(cursor.moveToNext()) { 
					
					// getInt gives 0 for SQL NULL, so getString is checked first to keep a missing
					// ref as null rather than 0.
					Integer ref = (cursor.getString(cursor.getColumnIndex("ref")) != null) ? cursor.getInt(cursor.getColumnIndex("ref")): null;
					String journee = (cursor.getString(cursor.getColumnIndex("journee")) != null ) ? cursor.getString(cursor.getColumnIndex("journee")) : null;
					Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
					String clubDomicile = cursor.getString(cursor.getColumnIndex("clubDomicile"));
					String clubExterieur = cursor.getString(cursor.getColumnIndex("clubExterieur"));
					Integer nbButClubDomicile = null;
					Integer nbButClubExterieur = null;
					// Only the home score column is tested. The away score is read only when the
					// home score is present, so a row counts as a result exactly when its home
					// score is non-null.
					if (cursor.getString(cursor.getColumnIndex("nbButClubDomicile")) != null ) {
						nbButClubDomicile = cursor.getInt(cursor.getColumnIndex("nbButClubDomicile"));
						nbButClubExterieur = cursor.getInt(cursor.getColumnIndex("nbButClubExterieur"));
					}
					// For the postponed date, tv and competition, an empty string counts as absent
					// as well as NULL, unlike for ref and journee.
					Date dateMatchReporte = (cursor.getString(cursor.getColumnIndex("dateMatchReporte")) != null && !cursor.getString(cursor.getColumnIndex("dateMatchReporte")).equals("")) ? new Date(cursor.getLong(cursor.getColumnIndex("dateMatchReporte"))) : null;
					String tv = (cursor.getString(cursor.getColumnIndex("tv")) != null && !cursor.getString(cursor.getColumnIndex("tv")).equals("")) ? cursor.getString(cursor.getColumnIndex("tv")):null;
					String competition = (cursor.getString(cursor.getColumnIndex("competition")) != null && !cursor.getString(cursor.getColumnIndex("competition")).equals("")) ? cursor.getString(cursor.getColumnIndex("competition")):null;
					
					Match m = new Match(ref, journee, date, clubDomicile, clubExterieur, nbButClubDomicile, nbButClubExterieur, dateMatchReporte, tv, competition);
					
					// Same split rule as synchronization, so lists loaded from the database and
					// from the feed divide matches the same way.
					if (nbButClubDomicile != null) {
						listResults.add(m);
					}
					else {
						listFixtures.add(m);
					}
				} 

				// Results use the reverse of Match's compareTo and fixtures use its plain order,
				// which matches the sorting done in synchronization.
				Collections.sort(listResults, Collections.reverseOrder());

				Collections.sort(listFixtures);
				
			} catch (Exception e) {

				// Both lists are reset so that neither getter keeps a partial list, and the next
				// getter call reads the database again.
				listResults = null;
				listFixtures = null;
				e.printStackTrace();
				
				Log.e("Marseille Foot News", "Failed to get the Calendar in the database.");
				
				// The caller receives only a localized message; the original exception is printed
				// and logged here.
				throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
				
			} finally {

				// Runs on both success and failure, so the cursor is closed even when the rethrow
				// above happens.
				cursor.close();
			} 
		}
		catch (InterruptedException e) {
			
			e.printStackTrace();
			
			Log.e("Marseille Foot News", "Failed to get the Calendar in the database.");
			
			throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
		}
	}
	
	/**
	 * Save the calendar in the database (results and fixtures)
	 */
	public static void saveDatabase(final Context context) throws Exception {
		
		// The delete and the inserts run on a new thread. saveDatabase returns at once, and any
		// failure is only logged, so the caller never sees it.
		Thread thread = new Thread(new Runnable(){ 
			@Override
			public void run() {
		
				Log.i("Marseille Foot News", "Save Canlendar in the DB");
				
				try {
					// remove old data
					context.getContentResolver().delete(DataProvider.URI_MATCH, null, null);
		
					// The static fields are read when the thread runs, not when saveDatabase is
					// called. Results are inserted before fixtures.
					for(Match m : listResults) {
						ContentValues values = DataProvider.addMatch(m);
						
						context.getContentResolver().insert(DataProvider.URI_MATCH, values);
					}
					
					// This only logs an empty or null fixture list; the loop below still runs.
					if (listFixtures == null || listFixtures.isEmpty()) {
						Log.i("Marseille Foot News", "listFixtures is empty !");
					}
						
					for(Match m : listFixtures) {
						ContentValues values = DataProvider.addMatch(m);
						
						context.getContentResolver().insert(DataProvider.URI_MATCH, values);
					}
				}
				catch (Exception e) {
					Log.e("Marseille Foot News", e.getMessage(), e);
				}
			}
		});

		thread.start();
	 }
	
	/**
	 * Synchronize the calendar with the WS, get the programmed match (calendar), the results and fixtures
	 */
	public static void synchronization(Context context) throws Exception {
		
		Log.i("Marseille Foot News", "Synchronization of the Calendar");

		try { 
		
			HttpsURLConnection urlConnection = (HttpsURLConnection)  new URL("https://match-feed.example/secure/rencontres?clubId=200").openConnection();
			// The timeout covers only the connection phase of this request.
			urlConnection.setConnectTimeout(7000); // timeout 7 sec
			
			// getResponseCode sends the request. A non-200 reply throws here, and the outer catch
			// turns it into the same localized message.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				
				Log.e("Marseille Foot News", "Failed to Synchronize the Calendar");
	        	
	        	throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
	        }
			
			// Parsing goes into local lists first, so a feed or parse error leaves the current
			// static lists untouched.
			List<Match> listResultsTmp = new ArrayList<Match>();
			List<Match> listFixturesTmp = new ArrayList<Match>();
			
			InputStream inputStream = urlConnection.getInputStream();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder builder;
		    Document doc;

		    builder = factory.newDocumentBuilder();
		    doc = builder.parse(inputStream);

		    Element rootElement = doc.getDocumentElement();
		    // getElementsByTagName searches all descendants, so every match element under the root
		    // is collected, not only direct children.
		    NodeList matchList = rootElement.getElementsByTagName("match");

		    if(matchList.getLength() > 0){
		    	
		    	Element e;
		    	
		        for(int i=0; i< matchList.getLength(); i++) {
		        	
		            e = (Element)matchList.item(i);
		            
		         // read match attributes from the XML structure
		            Element ref = (Element)e.getElementsByTagName("ref").item(0);
		            // Each lookup takes the first descendant element with that tag, or null when
		            // there is none.
		            Element journee = (Element)e.getElementsByTagName("journee").item(0);
		            Element date = (Element)e.getElementsByTagName("date").item(0);
		            Element clubDomicile = (Element)e.getElementsByTagName("clubDomicile").item(0);
		            Element clubExterieur = (Element)e.getElementsByTagName("clubExterieur").item(0);
		            Element nbButClubDomicile = (Element)e.getElementsByTagName("nbButClubDomicile").item(0);
		            Element nbButClubExterieur = (Element)e.getElementsByTagName("nbButClubExterieur").item(0);
		            Element dateMatchReporte = (Element)e.getElementsByTagName("dateMatchReporte").item(0);
		            Element tv = (Element)e.getElementsByTagName("tv").item(0);
		            Element competition = (Element)e.getElementsByTagName("competition").item(0);
		            
		         // read the values of the match attributes
		            Integer refValue = (ref != null && ref.getFirstChild() != null) ? Integer.valueOf(ref.getFirstChild().getNodeValue()) : null;
		            // For journee, tv and competition, the literal text "null" counts as absent. A
		            // non-numeric ref or score makes Integer.valueOf throw, which aborts the whole
		            // sync.
		            String journeeValue = (journee != null && journee.getFirstChild() != null && !journee.getFirstChild().getNodeValue().equals("null")) ? journee.getFirstChild().getNodeValue() : null;
		            // date, clubDomicile and clubExterieur are read without null checks, so a
		            // match missing any of them throws and fails the sync. The date text is parsed
		            // by the Date(String) constructor.
		            Date dateValue = new Date(date.getFirstChild().getNodeValue());
		            String clubDomicileValue = clubDomicile.getFirstChild().getNodeValue();
		            String clubExterieurValue = clubExterieur.getFirstChild().getNodeValue();
		            Integer nbButClubDomicileValue = null;
		            Integer nbButClubExterieurValue = null;
		            // As in the database read, the away score is read only when the home score
		            // exists, and that home score decides whether the match is a result.
		            if (nbButClubDomicile !=null && nbButClubDomicile.getFirstChild() != null) {
		            	nbButClubDomicileValue = Integer.valueOf(nbButClubDomicile.getFirstChild().getNodeValue());
		            	nbButClubExterieurValue = Integer.valueOf(nbButClubExterieur.getFirstChild().getNodeValue());
		            }
		            Date dateMatchReporteValue = (dateMatchReporte !=null && dateMatchReporte.getFirstChild() != null) ? new Date(dateMatchReporte.getFirstChild().getNodeValue()) : null;
		            String tvValue = (tv !=null && tv.getFirstChild() != null && !tv.getFirstChild().getNodeValue().equals("null")) ? tv.getFirstChild().getNodeValue() : null;
		            String competitionValue = (competition !=null && competition.getFirstChild() != null && !competition.getFirstChild().getNodeValue().equals("null")) ? competition.getFirstChild().getNodeValue() : null;
		            
		         // create the match and store it in the results or the fixtures
		            Match m = new Match(refValue, journeeValue, dateValue, clubDomicileValue, clubExterieurValue, nbButClubDomicileValue, nbButClubExterieurValue, dateMatchReporteValue, tvValue, competitionValue);
		            
		            // A match with a home score goes to results and any other match goes to
		            // fixtures.
		            if (m.getNbButClubDomicile() != null) {
		            	listResultsTmp.add(m); 
		            }
		            else {
		            	listFixturesTmp.add(m);
		            }
		        }
		    }	   
		    
		 // Update last synchronization date
			UpdateMatch.lastUpdate = new Date();

		    // Update variable with list results
			listResults = new ArrayList<Match>();
			// The fresh lists are built only after every match has parsed and are then sorted the
			// same way getFromDatabase sorts its lists.
			listResults.addAll(listResultsTmp);
			Collections.sort(listResults, Collections.reverseOrder());
			
			 // Update variable with list fixtures
			listFixtures = new ArrayList<Match>();
			listFixtures.addAll(listFixturesTmp);
			Collections.sort(listFixtures);

			// Starts the background save and returns before any rows are written.
			saveDatabase(context);
			
		} catch (Exception e) {

			e.printStackTrace();
			
			Log.e("Marseille Foot News", "Failed to Synchronize the Calendar");
			
			// Every failure, including a non-200 reply and parse errors, reaches the caller as
			// this one localized message.
			throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
		}
	}
	
	/**
	 * Load incidents of a match from the WS
	 */
	public static List<Incident> loadIncidents(Context context, Integer matchRef) throws Exception {
		
		// matchRef is appended to the query as text, so a null reference is sent as the text
		// "null".
		HttpsURLConnection urlConnection = (HttpsURLConnection) new URL("https://match-feed.example/secure/incidents?matchRef="+matchRef).openConnection();
		urlConnection.setConnectTimeout(7000); // timeout 7 sec
	
		// Each call fetches the feed again; incidents are never stored in a field.
		List<Incident> listIncidents = new ArrayList<Incident>();
		
		if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			
			Log.e("Marseille Foot News", "Failed to Synchronize the Calendar");
	    	
	    	// The calendar sync message is reused for incident failures.
	    	throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
	    }

		InputStream inputStream = urlConnection.getInputStream();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
	    Document doc;
	
	    builder = factory.newDocumentBuilder();
	    doc = builder.parse(inputStream);
	
	    Element rootElement = doc.getDocumentElement();
	    // There is no surrounding catch here, so parse and number errors reach the caller as the
	    // original exceptions, unlike in synchronization.
	    NodeList incidentList = rootElement.getElementsByTagName("incident");
	
	    if (incidentList.getLength() > 0){
	    	
	    	Element e;
	    	
	        for (int i = 0; i < incidentList.getLength(); i++) {
	        	
	            e = (Element) incidentList.item(i);

	         // read incident attributes from the XML structure
	            Element type = (Element)e.getElementsByTagName("type").item(0);
	            Element info = (Element)e.getElementsByTagName("info").item(0);
	            Element player = (Element)e.getElementsByTagName("player").item(0);
	            Element playerOut = (Element)e.getElementsByTagName("playerOut").item(0);
	            Element minute = (Element)e.getElementsByTagName("minute").item(0);
	            Element team = (Element)e.getElementsByTagName("team").item(0);
	            
	         // read the values of the incident attributes
	            String typeValue = (type != null && type.getFirstChild() != null && !type.getFirstChild().getNodeValue().equals("null")) ? type.getFirstChild().getNodeValue() : null;
	            String infoValue = (info != null && info.getFirstChild() != null && !info.getFirstChild().getNodeValue().equals("null")) ? info.getFirstChild().getNodeValue() : null;
	            String playerValue = (player != null && player.getFirstChild() != null && !player.getFirstChild().getNodeValue().equals("null")) ? player.getFirstChild().getNodeValue() : null;
	            String playerOutValue =  (playerOut != null && playerOut.getFirstChild() != null && !playerOut.getFirstChild().getNodeValue().equals("null")) ? playerOut.getFirstChild().getNodeValue() : null;
	            // For minute and team, the text "null" counts as absent. Any other non-numeric
	            // text throws NumberFormatException and aborts the load.
	            Integer minuteValue =  (minute != null && minute.getFirstChild() != null && !minute.getFirstChild().getNodeValue().equals("null")) ? Integer.valueOf(minute.getFirstChild().getNodeValue()) : null;
	            Integer teamValue =  (team != null && team.getFirstChild() != null && !team.getFirstChild().getNodeValue().equals("null")) ? Integer.valueOf(team.getFirstChild().getNodeValue()) : null;
	            
	         // create the incident and add it to the list
	            Incident incident = new Incident(matchRef, typeValue, infoValue, playerValue, playerOutValue, minuteValue, teamValue);
	            // Each incident gets the matchRef argument, not a value read from the XML.
	            listIncidents.add(incident);
	        }
	        
	     // Sort the incidents
	        Collections.sort(listIncidents);
	    }	   

		// Returns an empty list, never null, when the feed has no incident elements.
		return listIncidents;
	}

	/**
	 * Get the incidents of a match from the database
	 */
	public static List<Incident> getIncidentsFromDatabase(Context context, Integer matchRef) throws Exception {
		
		Log.i("Marseille Foot News", "Get Incidents from DB");
		
		try { 
			
			// The match reference becomes the last path segment; for example, ref 42 gives
			// URI_INCIDENT followed by "/42".
			Uri uri = Uri.parse(DataProvider.URI_INCIDENT + "/" + matchRef);

			Cursor cursor = context.getContentResolver().query(uri, DataProvider.projection_incident, null, null, null);

			List<Incident> listIncidents = new ArrayList<Incident>();
			
			try {
				while(cursor.moveToNext()) { 
					
					String type = (cursor.getString(cursor.getColumnIndex("type")) != null) ? cursor.getString(cursor.getColumnIndex("type")): null;
					String info = (cursor.getString(cursor.getColumnIndex("info")) != null) ? cursor.getString(cursor.getColumnIndex("info")): null;
					String player = (cursor.getString(cursor.getColumnIndex("player")) != null) ? cursor.getString(cursor.getColumnIndex("player")): null;
					String playerOut = (cursor.getString(cursor.getColumnIndex("playerOut")) != null) ? cursor.getString(cursor.getColumnIndex("playerOut")): null;
					// getString is checked first so that SQL NULL minute and team stay null
					// instead of becoming 0 through getInt.
					Integer minute = (cursor.getString(cursor.getColumnIndex("minute")) != null) ? cursor.getInt(cursor.getColumnIndex("minute")): null;
					Integer team = (cursor.getString(cursor.getColumnIndex("team")) != null) ? cursor.getInt(cursor.getColumnIndex("team")): null;

					Incident incident = new Incident(matchRef, type, info, player, playerOut, minute, team);
					
					listIncidents.add(incident);
				} 

				// Uses Incident's natural order, the same as loadIncidents, so both sources return
				// incidents in the same order.
				Collections.sort(listIncidents);
				
			} catch (Exception e) {

				e.printStackTrace();
				
				Log.e("Marseille Foot News", "Failed to get the Incidents in the database.");
				
				// A failed incident read reports the calendar database message.
				throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
				
			} finally {

				cursor.close();
			} 
			
			// The finally block has closed the cursor by the time this list is returned.
			return listIncidents;
		}
		catch (InterruptedException e) {
			
			e.printStackTrace();
			
			Log.e("Marseille Foot News", "Failed to get the Incidents in the database.");
			
			throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
		}
	}
}
