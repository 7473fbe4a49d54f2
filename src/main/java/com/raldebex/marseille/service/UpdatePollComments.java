/*
 * Keeps each poll's comments in a static map, filling it from a local content provider or from an
 * HTTPS server that returns XML, and sends new comments and abuse reports to that server. getList
 * checks the map first, then reads the database through getFromDatabase, then asks the server
 * through synchronization. synchronization and morePollComments sort the result, replace the map
 * entry and call saveDatabase. saveDatabase rewrites the poll's rows on a background thread from
 * whatever list the map holds when that thread runs. addPollComment and addAbuse send GET requests
 * carrying the stored cookie and turn the first line of the reply into a message string.
 */
package com.raldebex.marseille.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.AccountsActivity;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.models.Comment;
import com.raldebex.marseille.utils.Util;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatePollComments { 

	/**
	 * Set only when a server fetch yields at least one comment; while it is null,
	 * needSynchronization returns true.
	 */
	public static Date lastUpdate;
	/**
	 * Refresh window used by needSynchronization.
	 */
	public static int timeToUpdate = 1000;		// In milliseconds
	/**
	 * Overwritten by every entry point; getFromDatabase uses it as the map key for the rows it
	 * reads.
	 */
	public static String currentPollId;
	/**
	 * Keyed by poll id: a missing key means the poll is not loaded, and an empty list means the
	 * database read found no rows.
	 */
	public static Map <String, List<Comment>> commentsByPoll = new HashMap<String, List<Comment>>(); 
	
	/**
	 * Compares the current time with lastUpdate plus the window, for example lastUpdate at 10,000
	 * ms gives false at 11,000 ms and true at 11,001 ms.
	 */
	public static boolean needSynchronization(Context context) 
	{
		Date currentDate = new Date();
		// If the time is too long the database will be updated
		if (lastUpdate == null || currentDate.getTime() > (lastUpdate.getTime() + timeToUpdate))
			return true;
		else
			return false;
	}
	
	/**
	 * When the server also returns nothing, the empty list left by the database read stays cached
	 * and is returned.
	 */
	public static List<Comment> getList(Context context, String pollId) throws Exception 
	{
		currentPollId = pollId;
		
		// A cached empty list also returns here, so later calls for a poll with no comments go
		// neither to the database nor to the server.
		if (commentsByPoll.get(currentPollId) != null)
			return commentsByPoll.get(currentPollId);
		
		UpdatePollComments.getFromDatabase(context, currentPollId);
		// The database read fills the cache entry even when no rows exist, so an empty list goes
		// on to the server.
		if (commentsByPoll.get(currentPollId) != null && commentsByPoll.get(currentPollId).size() > 0)
			return commentsByPoll.get(currentPollId);
		
		// Network or parse failures surface here as an exception carrying the localized
		// synchronization error.
		UpdatePollComments.synchronization(context, currentPollId);
		if (commentsByPoll.get(currentPollId) != null)
			return commentsByPoll.get(currentPollId);
		
		return null;
	}

	@SuppressWarnings("finally")
	public static void getFromDatabase(Context context, String pollId) throws Exception 
	{
		Log.i("Marseille Foot News", "Get Poll Comments from DB");
		
		currentPollId = pollId;

		// Get the comments from the local database 
		Uri uri = null;
		try {
			// The poll id becomes the last path segment; the query passes no selection, so any
			// filtering by poll comes from this URI.
			uri = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Marseille Foot News", "Failed to get the Poll comments in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_poll_comments_database));
		}
		Cursor cursor = context.getContentResolver().query(uri,
										DataProvider.projection_pollcomment,
										null, // all the news | selection
										null, // no selectionArgs
										null); // no sort by
		
		// The entry is replaced before reading; a cursor failure part way removes it again.
		commentsByPoll.put(currentPollId, new ArrayList<Comment>());
			
		try {
			while (cursor.moveToNext())
			{
				String id 		= cursor.getString(cursor.getColumnIndex("id")) != null ? 
								  cursor.getString(cursor.getColumnIndex("id")) : null;
				String idPoll = cursor.getString(cursor.getColumnIndex("idPoll")) != null ? 
								  cursor.getString(cursor.getColumnIndex("idPoll")) : null;
				String user 	= cursor.getString(cursor.getColumnIndex("user")) != null ? 
								  cursor.getString(cursor.getColumnIndex("user")) : null;
				String message 	= cursor.getString(cursor.getColumnIndex("message")) != null ? 
								  cursor.getString(cursor.getColumnIndex("message")) : null;
				// The date column holds milliseconds since the epoch.
				Long dateMS 	= cursor.getLong(cursor.getColumnIndex("date"));
				Date date 		= new Date(dateMS);
				String link 	= cursor.getString(cursor.getColumnIndex("link")) != null ? 
								  cursor.getString(cursor.getColumnIndex("link")) : null;
			
				Comment comment = new Comment (id, idPoll, user, message, date, link);

				commentsByPoll.get(currentPollId).add(comment);
			}
			// Sorting uses Comment's own compareTo, so the list order is whatever Comment defines.
			Collections.sort(commentsByPoll.get(currentPollId));
		} catch (Exception e) {
			// Removing the half-filled entry makes the next getList read the database again
			// instead of returning a partial list.
			commentsByPoll.remove(currentPollId);
			e.printStackTrace();
			Log.e("Marseille Foot News", "Failed to get the Poll comments in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_poll_comments_database));				
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns at once. The thread deletes all of the poll's rows, then inserts one row per comment
	 * in the map entry as it stands when the thread runs. If that entry is absent then, the loop's
	 * NullPointerException is caught and logged after the delete, and the poll has no rows.
	 */
	public static void saveDatabase(final Context context, final String pollId) throws Exception 
	{
		// Save the comment in the database
		new Thread(new Runnable() {
			public void run() {
				
				Log.i("Marseille Foot News", "Save Poll Comments in the DB");

				try {
					// Delete previous comments
					Uri uri = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId);
					// Deleting first keeps the inserts that follow from adding to rows saved
					// earlier.
					context.getContentResolver().delete(uri, null, null);
					for (Comment comment : commentsByPoll.get(pollId)) {
						context.getContentResolver().insert(DataProvider.URI_POLLCOMMENT, 
								  					DataProvider.addPollComment(comment));
					}
		    	    
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Marseille Foot News", "Failed to save the Poll comment in the database.");
				} 	
			}
		}).start();
	}
	
	/**
	 * Reads the first id, user, message, date and link child of each comment element. A comment
	 * without an id, user or message text node throws a NullPointerException, which the calling
	 * method turns into its own error. Text that the parser splits into several sibling nodes is
	 * rejoined by walking those siblings.
	 */
	private static ArrayList<Comment> parseData(NodeList nl, String pollId) {
		ArrayList<Comment> pollcomments = new ArrayList<Comment>();
        
		// When having a list of : <comment> ... </comment>
		for (int i=0; i<nl.getLength(); i++)
		{
			Element item = (Element)nl.item(i);
	        Element idElement = (Element)item.getElementsByTagName("id").item(0);
	        Element userElement = (Element)item.getElementsByTagName("user").item(0);
	        Element messageElement = (Element)item.getElementsByTagName("message").item(0);
	        Element dateElement = (Element)item.getElementsByTagName("date").item(0);
	        // getElementsByTagName returns an empty list rather than null, so item(0) yields null
	        // when there is no link, and the check below handles that.
	        Element linkElement = item.getElementsByTagName("link") != null ? 
        			  (Element)item.getElementsByTagName("link").item(0) : null;
		        
	        String id 	   = idElement.getFirstChild().getNodeValue();
			String user    = userElement.getFirstChild().getNodeValue();
			if (userElement.getChildNodes().getLength() > 1) {
				Node nextNode = userElement.getFirstChild().getNextSibling();
				while (nextNode != null) {
					user = user + nextNode.getNodeValue();
					nextNode = nextNode.getNextSibling();
				}
			}
			String message = messageElement.getFirstChild().getNodeValue();
			if (messageElement.getChildNodes().getLength() > 1) {
				Node nextNode = messageElement.getFirstChild().getNextSibling();
				while (nextNode != null) {
					message = message + nextNode.getNodeValue();
					nextNode = nextNode.getNextSibling();
				}
			}
			// The date string goes through the Date(String) constructor, which follows Date.parse
			// rules; a missing or empty date leaves null.
			Date date      = null;
			if (dateElement != null && dateElement.getFirstChild() != null && 
					!dateElement.getFirstChild().getNodeValue().equals(""))
				date = new Date(dateElement.getFirstChild().getNodeValue());
			String link = null;
			if (linkElement != null && linkElement.getFirstChild() != null) {
				link = linkElement.getFirstChild().getNodeValue();
				if (linkElement.getChildNodes().getLength() > 1) {
					Node nextNode = linkElement.getFirstChild().getNextSibling();
					while (nextNode != null) {
						link = link + nextNode.getNodeValue();
						nextNode = nextNode.getNextSibling();
					}
				}
			}
			
			Comment comment = new Comment (id, pollId, user, message, date, link);			
			pollcomments.add(comment);
		}
		return pollcomments;
	}
	
	/**
	 * Fetches the poll's comments from the server. A non-empty result replaces the cached list,
	 * and the rows are then saved in the background. An empty result leaves the map, lastUpdate
	 * and the database unchanged.
	 */
	public static void synchronization(Context context, String pollId) throws Exception
	{
		Log.i("Marseille Foot News", "Synchronization of the Poll Comments");

		currentPollId = pollId;
		
		try {
			URL url = new URL("https://sport-forums.appspot.com/secure/getPollComments?api_version=2&club=om&language="+Util.getLanguage(context)+"&pollId=" + pollId);
			// Create a ssl Connection  
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();  
			// Getting the response code   
			int responsecode = conn.getResponseCode(); 
			
			// This exception is caught by the outer catch, which throws a new one with the same
			// message.
			if (responsecode != 200) {
				Log.e("Marseille Foot News", "Failed to Synchronize the Poll comments");
				throw new Exception(context.getResources().getString(R.string.error_synchronize_poll_comments));
			}
			
			ArrayList<Comment> pollcomments = new ArrayList<Comment>();
			{
				InputStream is = conn.getInputStream();
				
				DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder dbbuilder = dbfactory.newDocumentBuilder();
		        Document doc = dbbuilder.parse(is);
		        Element docEl = doc.getDocumentElement();
		        NodeList nl = docEl.getElementsByTagName("comment");
		        if (nl != null && nl.getLength() > 0)
		            pollcomments = parseData(nl, pollId);
		        
			    // Only a non-empty result replaces the cache, so an answer with no comment
			    // elements keeps the list already held.
			    if (pollcomments != null && pollcomments.size() > 0) {
			    	
			    	// New date for the last update
					lastUpdate = new Date();
					
					ArrayList <Comment> newList = new ArrayList <Comment>();
					newList.addAll(pollcomments);
					Collections.sort(newList);
					commentsByPoll.put(pollId, newList);
					// Called after put because the save thread reads the list from the map, not
					// from this method.
					saveDatabase(context, pollId);
			    }
		    }
		} catch(Exception e) {
			Log.e("Marseille Foot News", "Failed to Synchronize the Poll comments");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_poll_comments));
		}	
	}
	
	/**
	 * Asks the server for further comments, passing min as a query parameter, and appends them to
	 * the cached list before sorting. Nothing is de-duplicated, so a comment that is returned
	 * again appears twice in the list and in the saved rows.
	 */
	public static void morePollComments(Context context, String pollId, int min) throws Exception 
	{
		Log.i("Marseille Foot News", "More Poll Comments");

		currentPollId = pollId;
		
		try {
			URL url = new URL("https://sport-forums.appspot.com/secure/getPollComments?api_version=2&club=om&language="+Util.getLanguage(context)+"&pollId=" + pollId + "&min=" + min);
			// Create a ssl Connection  
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();  
			// getting the response code   
			int responsecode = conn.getResponseCode(); 
			
			if (responsecode != 200) {
				Log.e("Marseille Foot News", "Failed to add more poll comments");
				throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
			}
			
			ArrayList<Comment> pollcomments = new ArrayList<Comment>();
			
			{
				InputStream is = conn.getInputStream();
				
				DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder dbbuilder = dbfactory.newDocumentBuilder();
		        Document doc = dbbuilder.parse(is);
		        Element docEl = doc.getDocumentElement();
		        NodeList nl = docEl.getElementsByTagName("comment");
		        if (nl != null && nl.getLength() > 0)
		            pollcomments = parseData(nl, pollId);
		        
			    if (pollcomments != null && pollcomments.size() > 0) {
			    	
			    	// New date for the last update
					lastUpdate = new Date();
		    	    
		    	    // An existing non-empty list is copied, so a list that an earlier save thread
		    	    // may still be iterating is not modified.
		    	    List <Comment> newList;
		    	    // An existing non-empty list is copied, so the list that saveDatabase's thread
		    	    // may be iterating over is left as it is.
		    	    if (commentsByPoll.get(pollId) == null || commentsByPoll.get(pollId).isEmpty())
		    	    	newList = new ArrayList <Comment>();
		    	    else 
		    	    	newList = new ArrayList <Comment>(commentsByPoll.get(pollId));
					newList.addAll(pollcomments);
					Collections.sort(newList);
					commentsByPoll.put(pollId, newList);
					saveDatabase(context, pollId);
			    }
		    }
		} catch(Exception e) {
			Log.e("Marseille Foot News", "Failed to add more poll comments");
			throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
		}
	}

	/**
	 * Sends the comment as URL-encoded UTF-8 query parameters, with null arguments sent as empty
	 * strings, plus the club and language. Only the first line of the reply is read. The result is
	 * the ban message, "unknown" after opening AccountsActivity, the save-error message, or an
	 * empty string when no keyword matches. Any exception, including a reply with no first line,
	 * gives the save-error message.
	 */
	public static String addPollComment(Context context, String pollId, String message, String link, String device) 
	{
		try 
		{
	        String str_response = "";
	        
	        DefaultHttpClient httpClient = new DefaultHttpClient();
			// specifying the URL
			String URL = "https://sport-forums.appspot.com/secure/addPollComment?";
			// adding the parameters 
			List params = new ArrayList();
			if (pollId != null) params.add(new BasicNameValuePair("pollId", pollId));
			else params.add(new BasicNameValuePair("pollId", ""));	
			if (message != null) params.add(new BasicNameValuePair("message", message));
			else params.add(new BasicNameValuePair("message", ""));
			if (link != null) params.add(new BasicNameValuePair("link", link));
			else params.add(new BasicNameValuePair("link", ""));
			if (device != null) params.add(new BasicNameValuePair("device", device));
			else params.add(new BasicNameValuePair("device", ""));		
			params.add(new BasicNameValuePair("club", "om"));
			params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			// URLEncodedUtils.format joins name=value pairs with ampersands after the question
			// mark already in the URL.
			String paramString = URLEncodedUtils.format(params, "UTF-8");
			URL += paramString;
	        
	        HttpGet httpGet = new HttpGet(URL);
	        // The session cookie from Util identifies the user; without a valid one the server's
	        // reply leads to the branch that opens AccountsActivity.
	        httpGet.setHeader("Cookie", Util.getCookie(context));
            // calling the Get request
	        HttpResponse response;
	        response = httpClient.execute(httpGet);
	        HttpEntity httpEntity = null;
	        httpEntity = response.getEntity();
	        
            InputStream is = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            str_response = reader.readLine();
            // The checks run in order, so a line containing both "banish" and "failed" yields the
            // ban message.
            if (str_response.contains("banish")) 
            	return context.getResources().getString(R.string.error_banish);
            else if (str_response.contains("user unknown") || str_response.contains("not logged in"))
            {
       			Intent intent = new Intent(context, AccountsActivity.class);
    			context.startActivity(intent);
    			// Callers can tell this sentinel apart from the localized error strings and from
    			// the empty success value.
    			return "unknown";
            }
            else if (str_response.contains("failed"))
            	return context.getResources().getString(R.string.error_save);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
        // An empty string means the first reply line contained none of the checked keywords.
        return "";
	}

	/**
	 * Reports a comment as abusive, with a null id sent as an empty string, and reads the reply
	 * exactly as addPollComment does, with the same return values.
	 */
	public static String addAbuse(Context context, String pollcommentId) 
	{
		try 
		{
	        String str_response = "";
	        
	        DefaultHttpClient httpClient = new DefaultHttpClient();
			// specifying the URL
			String URL = "https://sport-forums.appspot.com/secure/addAbusePollComment?";
			// adding the parameters 
			List params = new ArrayList();
			if (pollcommentId != null) params.add(new BasicNameValuePair("pollCommentId", pollcommentId));
			else params.add(new BasicNameValuePair("pollCommentId", ""));
			params.add(new BasicNameValuePair("club", "om"));
			params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			String paramString = URLEncodedUtils.format(params, "UTF-8");
			URL += paramString;
	        
	        HttpGet httpGet = new HttpGet(URL);
	        httpGet.setHeader("Cookie", Util.getCookie(context));
            // calling the Get request
	        HttpResponse response;
	        response = httpClient.execute(httpGet);
	        HttpEntity httpEntity = null;
	        httpEntity = response.getEntity();
	        
            InputStream is = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            // Only the first line of the reply is examined; a reply with no lines makes contains
            // throw, and the catch returns the save-error message.
            str_response = reader.readLine();
            if (str_response.contains("banish")) 
            	return context.getResources().getString(R.string.error_banish);
            else if (str_response.contains("user unknown") || str_response.contains("not logged in"))
            {
       			Intent intent = new Intent(context, AccountsActivity.class);
    			context.startActivity(intent);
    			return "unknown";
            }
            else if (str_response.contains("failed"))
            	return context.getResources().getString(R.string.error_save);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
        // Success value, returned when the reply line matched none of the keywords.
        return "";
	}
}
