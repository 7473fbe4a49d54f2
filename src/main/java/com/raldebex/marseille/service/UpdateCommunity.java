package com.raldebex.marseille.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.AccountsActivity;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.models.Community;
import com.raldebex.marseille.utils.Util;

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
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the community messages in a static in-memory cache shared by the whole process. getList
 * serves that cache first, then the database, then the web service. Every method works on the same
 * static fields, so there is no per-instance state.
 */
public class UpdateCommunity {
	
	//Date de la dernière mise à jour
	public static Date lastUpdate = null;
 	//Timeto d'attente entre les mises à jour
	public static int timeToUpdate = 1000;
	
	/**
	 * A null value means nothing is loaded yet. getFromDatabase replaces the list with a new one
	 * even when no rows are found. moreCommunity replaces it with a copy holding the further
	 * entries, so the list must already be non-null before moreCommunity is called.
	 */
	public static List<Community> listCommunity = null;
	
	/**
	 * Retourne vrai si une synchronisation des communities sur web est nécessaire.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean needSynchronization(Context context)
	{
		boolean isOk = true;
		//Date date du jour
		Date now = new Date();
		// lastUpdate is null until a synchronization has stored a non-empty list, so until then a
		// refresh is always reported as needed.
		if(lastUpdate != null)
		{
			// Refresh is due only once more than timeToUpdate ms (1000 ms by default) have passed
			// since lastUpdate. If lastUpdate was set at t=5000, a call at t=6000 still returns
			// false, and a call at t=6001 returns true.
			if(!(now.getTime() > (lastUpdate.getTime() + timeToUpdate)))
				isOk = false;
		}
		return isOk;
	}
	
	/**
	 * Retourne la liste des communities du forum.<br />
	 * (Retourne la liste des communities en cach si elle n'est pas null)<br />
	 * (Retourne la liste des communities dans la base de données sinon)<br />
	 * (Retourne la liste des communities à partir du webservice sinon)
	 * 
	 * @param context
	 * @return La liste des communities du forum
	 * @throws Exception
	 */
	public static List<Community> getList(Context context) throws Exception
	{
		if(listCommunity != null)
			return listCommunity;
		else
		{
			// getFromDatabase always assigns a new list and throws on failure. An empty table
			// gives an empty list, and then the web service is asked.
			getFromDatabase(context);
			if(listCommunity != null && listCommunity.size() > 0)
				return listCommunity;
			
			// Reached when the database holds no community. synchronization keeps the empty
			// list when the server returns no community entries, and then getList returns it.
			synchronization(context);
			if(listCommunity != null)
				return listCommunity;
		}
		// Callers must handle null, which means neither source produced a list.
		return null;
	}
	
	/**
	 * Remplit la liste des communities à partir de la base de données.<br/>
	 * Envoi une erreur si la récupération a échoué.
	 * 
	 * @param context Le context nécessaire à la récupération de la BDD.
	 * @throws Exception Erreur si la récupération de la BDD a échoué.
	 */
	public static void getFromDatabase(Context context) throws Exception
	{
		Log.i("Marseille Foot News", "Get Community from DB");
   		 //On récupère la liste des communities dans la base de données
		try{
       	 	Cursor cursor = context.getContentResolver().
            		 query(DataProvider.URI_COMMUNITY, DataProvider.projection_community, 
            				 null, null, null);
       	 	
       	 	// The list is assigned before the rows are read. If reading fails, the cache goes
       	 	// back to null and the exception still propagates.
       	 	listCommunity = new ArrayList<Community>();
       	 	
            try {
                 // iterate over cursor return values
                 while (cursor.moveToNext()) {
                	 // 	get data back from the cursor values
					 String id    = (cursor.getString(cursor
                			       .getColumnIndex("id")) != null)
                			       ? cursor.getString(cursor
                			       .getColumnIndex("id")) : null;
					 String user    = (cursor.getString(cursor
                			       .getColumnIndex("user")) != null)
                			       ? cursor.getString(cursor
                			       .getColumnIndex("user")) : null;
					 String message  = (cursor.getString(cursor
               			       .getColumnIndex("message")) != null)
               			       ? cursor.getString(cursor
               			       .getColumnIndex("message")) : null;
					 String link  = (cursor.getString(cursor
               			       .getColumnIndex("link")) != null)
						? cursor.getString(cursor
                		.getColumnIndex("link")) : null;
                   	 // getLong returns 0 for a null column, so a missing date becomes the epoch
                   	 // rather than null.
                   	 Long dateLong   = cursor.getLong(cursor
                               .getColumnIndex("date"));
                    Date date = new Date(dateLong);
                       
                	 //Creation of The Result
                     Community c = new Community(id, user, message, link, date);
                     listCommunity.add(c);
                 }
                 //On réordonne les communities
                 Collections.sort(listCommunity);
            } catch (Exception e) {
                 listCommunity = null;
                 e.printStackTrace();
                 Log.e("Marseille Foot News", 
                		 "Failed to get the Community in the database.");
                 // The inner exception is caught again by the outer handler below, so a read
                 // failure is logged twice. The caller sees only the localized error message.
                 throw new Exception(context.getResources().getString(
                		 R.string.error_get_community_database));
            } finally {
                 // close the cursor on exit
                 cursor.close();
            }
       } catch (Exception e) {
             e.printStackTrace();
             Log.e("Marseille Foot News", 
            		 "Failed to get the Community in the database.");
             throw new Exception(context.getResources().getString(
            		 R.string.error_get_community_database));
       }
	}
	
	/**
	 * Sauvegarde la liste des communities dans la base de données
	 * (dans un thread séparé).
	 * 
	 * @param context Le context nécessaire à l'accès à la BDD.
	 * @throws Exception
	 */
	public static void saveDatabase(final Context context) throws Exception
	{
		// The write runs off the calling thread, so this method returns before the rows are
		// stored, and it never throws for a database error. The table is emptied first and then
		// refilled. If an insert fails partway, the table keeps only the rows inserted before the
		// failure.
		new Thread(new Runnable() {
			public void run() {
		   		 //On remplace les communities dans la base de données
				try{
		       	 	context.getContentResolver().delete(
		       	 			DataProvider.URI_COMMUNITY,null,null);
		       	 	
		       	 	// This reads the static list when the thread runs, not at the moment of the
		       	 	// call. A later reassignment, by synchronization or moreCommunity, can change
		       	 	// what gets saved.
		       	 	for(Community c : listCommunity)
		       	 	{
		       	 		context.getContentResolver().insert(
		       	 				DataProvider.URI_COMMUNITY, DataProvider.addCommunity(c));
		       	 	}
				}catch (Exception e) {
		             e.printStackTrace();
		             Log.e("Marseille Foot News", 
		            		 "Failed to save the Community in the database.");
		       }
			}}).start();
	}
	
	/**
	 * Builds one Community per community element. The id, user and message child elements must
	 * exist and have at least one child node, or a NullPointerException ends the whole parse. The
	 * date and link elements are optional.
	 */
	private static ArrayList<Community> parseData(NodeList eList)
	{
		ArrayList<Community> listCommunity = new ArrayList<Community>();
		for (int i = 0; i < eList.getLength(); i++) {
	 
			Node nNode = eList.item(i);
		 
            Element eElement = (Element) nNode;
            Element eElementId = (Element) 
            		eElement.getElementsByTagName("id").item(0);
            Element eElementUser = (Element) 
            		eElement.getElementsByTagName("user").item(0);
            Element eElementMessage = (Element) 
            		eElement.getElementsByTagName("message").item(0);
            Element eElementDate = (Element) 
            		eElement.getElementsByTagName("date").item(0);
            Element eElementImage = null;
			if(eElement.getElementsByTagName("link") != null)
		      eElementImage = (Element) 
		    		eElement.getElementsByTagName("link").item(0);
	        
            Element eElementVerifiedUser = (Element) 
            		eElement.getElementsByTagName("verifiedUser").item(0);
	        
	        String id = eElementId.getFirstChild().
	     			getNodeValue();
	        String user = eElementUser.getFirstChild().
	     			getNodeValue();
	        // A text value can be split across several DOM nodes, for example by entities or CDATA
	        // sections. All siblings are joined so the value is not cut at the first node.
	        if(eElementUser.getChildNodes().getLength() > 1)
	        {
	        	Node child = eElementUser.getFirstChild();
	        	child = child.getNextSibling();  
	        	while (child != null) {
	        		user += child.getNodeValue();
	        		child = child.getNextSibling();
	        	}
	        }
	        
	        String message = eElementMessage.getFirstChild().
	     			getNodeValue();
	        if(eElementMessage.getChildNodes().getLength() > 1)
	        {
	        	Node child = eElementMessage.getFirstChild();
	        	child = child.getNextSibling();  
	        	while (child != null) {
	        		message += child.getNodeValue();
	        		child = child.getNextSibling();
	        	}
	        }
	        Date date = null;
			if(eElementDate != null)
			{
				// An empty date element gives a null date instead of a parse error.
				if(eElementDate.getFirstChild() != null && 
	        			!eElementDate.getFirstChild().getNodeValue().equals(""))
	        	{
	        		// This uses the deprecated Date(String) constructor, which parses loosely. A
	        		// malformed value throws and makes the whole synchronization fail.
	        		date = new Date(eElementDate.getFirstChild().
	        			getNodeValue());
	        	}
			}
	        // The "link" element is kept as the Community image link. It stays null when the
	        // element is absent or empty.
	        String image = null;
	        if(eElementImage != null && eElementImage.getFirstChild() != null)
			{
				image = eElementImage.getFirstChild().
						getNodeValue();
		        if(eElementImage.getChildNodes().getLength() > 1)
		        {
		        	Node child = eElementImage.getFirstChild();
		        	child = child.getNextSibling();  
		        	while (child != null) {
		        		image += child.getNodeValue();
		        		child = child.getNextSibling();
		        	}
		        }
	        }
	        
	        Community c = new Community(id, user, message, image, date);		    		    		
		    listCommunity.add(c);
		}
		return listCommunity;
	}
	
	/**
	 * Synchronise la liste des communities avec le
	 * WebService sur le serveur.<br />
	 * Envoi une erreur si la synchronisation a échoué (Exception)
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void synchronization(Context context) throws Exception
	{
		Log.i("Marseille Foot News", "Synchronization of the Community");
		 
		try{
			//Get the XML from the Webserver
	        URL url = new URL("https://forums-server.example/"
		        		+ "secure/getCommunity?api_version=2&"
		        		+ "club=om&language=" + Util.getLanguage(context));
	        HttpsURLConnection conn = 
	        		(HttpsURLConnection) url.openConnection();
			
			// Any status other than 200, including redirects, is treated as a failure.
			if (conn.getResponseCode()!= 200)
			{
				Log.e("Marseille Foot News", 
						"Failed to Synchronize the Community");
				throw new Exception(context.getResources().
						getString(R.string.error_synchronize_community));
			}
				
			ArrayList<Community> listDocument = 
					new ArrayList<Community>();
			InputStream in = conn.getInputStream();
			
			//On récupère le document XML
	        DocumentBuilderFactory dbFactory = 
	        		DocumentBuilderFactory.newInstance();
	        // DOCTYPE declarations are refused when the parser supports this feature. Otherwise
	        // the parser's default behaviour applies.
	        try {
	        	dbFactory.setFeature(
	        			"http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException ignored) {
	        	// feature not supported by this parser
	        }
	        DocumentBuilder docBuilder = 
	        		dbFactory.newDocumentBuilder();
	        Document doc = docBuilder.parse (in);
	        
	        //Récupération des entry
	        NodeList eList = doc.getDocumentElement().
	        		getElementsByTagName("community");
	        	 
			if(eList.getLength() > 0)
			{
			   //Parser d'un fichier xml
			   listDocument = parseData(eList);
			}
			
			// An empty server answer keeps both the current cache and lastUpdate, so
			// needSynchronization keeps returning true.
			if(listDocument != null && listDocument.size() > 0)
			{
				// The cache is replaced with a new list rather than cleared in place. This is
				// because saveDatabase's thread may still be iterating over the previous list.
				lastUpdate = new Date();
				listCommunity = new ArrayList<Community>();
				listCommunity.addAll(listDocument);
				Collections.sort(listCommunity);
				//On sauvegarde la Community
				saveDatabase(context);
			}
        }catch(Exception e)
        {
        	e.printStackTrace();
        	Log.e("Marseille Foot News", "Failed to Synchronize the Community");
        	// Every failure, including the 200 check above, is re-wrapped here with the same
        	// localized message, so the original cause reaches the log only.
        	throw new Exception(context.getResources().getString
        			(R.string.error_synchronize_community));
        }
	}
		 
	/**
	 * min is passed to the server to request further entries. The new entries are sorted among
	 * themselves and then appended after the existing ones, so the combined list is not sorted
	 * again. The result is not saved to the database.
	 */
	public static void moreCommunity(Context context, 
			int min) throws Exception
	{
		Log.i("Marseille Foot News", "More Communities");
		try {
			//Get the XML from the Webserver
	        URL url = new URL("https://forums-server.example/"
		        		+ "secure/getCommunity"
		        		+ "?api_version=2"
		        		+ "&club=om&language=" + 
		        		Util.getLanguage(context)
		        		+ "&min=" + min);
	        HttpsURLConnection conn = (HttpsURLConnection) 
	        		url.openConnection();
			if (conn.getResponseCode()!= 200)
			 {
				Log.e("Marseille Foot News", 
						"Failed to add more communities");
			 	throw new Exception(context.getResources().
			 			getString(R.string.error_add_more_community));
			 }
				
			ArrayList<Community> listCommunities = 
					new ArrayList<Community>();
			InputStream in = conn.getInputStream();
			//On récupère le document XML
            DocumentBuilderFactory dbFactory = 
            		DocumentBuilderFactory.newInstance();
            try {
            	dbFactory.setFeature(
            			"http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            	// feature not supported by this parser
            }
            DocumentBuilder docBuilder = 
            		dbFactory.newDocumentBuilder();
            Document doc = docBuilder.parse (in);
            //Récupération des entry
            NodeList eList = doc.getDocumentElement().
            		getElementsByTagName("community");
            if(eList.getLength() > 0)
            	listCommunities = parseData(eList);
            
            if(listCommunities != null && listCommunities.size() > 0)
			{
				Collections.sort(listCommunities);
			 	// Throws a NullPointerException if the cache was never loaded. This is reported as
			 	// the generic "add more" error. The entries are added to a copy, so the list that
			 	// saveDatabase's thread may be iterating over is left as it is.
			 	List<Community> listMore = new ArrayList<Community>(listCommunity);
			 	listMore.addAll(listCommunities);
			 	listCommunity = listMore;
			}            
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Marseille Foot News", 
				"Failed to add more communities");
	        throw new Exception(context.getResources().
	        		getString(R.string.error_add_more_community));
	    }
	}
	
	public static String addCommunity(Context context, 
			String message, String imageUrl, String device)
	{
		try {
			DefaultHttpClient httpClient = 
					new DefaultHttpClient();
			
			//Creation of a list of the values to pass in the query
			List<BasicNameValuePair> pairs = 
					new ArrayList<BasicNameValuePair>();
			// A null argument is sent as an empty parameter, so the server always receives every
			// key.
			if(message != null){
				pairs.add(new BasicNameValuePair("message", message));
			}
			else{
				pairs.add(new BasicNameValuePair("message", ""));	
			}
			if(imageUrl != null){
				pairs.add(new BasicNameValuePair("link", imageUrl));
			}
			else{
				pairs.add(new BasicNameValuePair("link", ""));	
			}
			if(device != null){
				pairs.add(new BasicNameValuePair("device", device));
			}
			else{
				pairs.add(new BasicNameValuePair("device", ""));	
			}
			pairs.add(new BasicNameValuePair("club", "om"));
			pairs.add(new BasicNameValuePair("language", 
					Util.getLanguage(context)));
			
			 //Encoding query string values
		    String queryString = URLEncodedUtils.format(pairs, "UTF-8");
			String send = "https://forums-server.example/"
			        		+ "secure/addCommunity?" + queryString;
			
			HttpGet verificationCall = new HttpGet(send);
			verificationCall.setHeader("Cookie", Util.getCookie(context));
			HttpResponse httpResponse = 
					httpClient.execute(verificationCall);
			
			BufferedReader reader = 
					new BufferedReader(new InputStreamReader(
							httpResponse.getEntity().getContent()));
			
			// Only the first line of the body is examined. A response with no body gives null
			// here, which becomes a NullPointerException and is reported as error_save.
			String response = reader.readLine();
			// The order of these checks matters: a response containing both "banish" and "failed"
			// is reported as a ban.
			if(response.contains("banish"))
			{
				return context.getResources().
						getString(R.string.error_banish);
			}
			else if((response.contains("user unknown")) 
					|| response.contains("not logged in"))
			{
				// Opening the activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
				// which is not set here.
				Intent accounts = new Intent(context, AccountsActivity.class);				
				context.startActivity(accounts);
				return "unknown";
			}
			else if(response.
					contains("failed"))
			{
				return context.getResources().
						getString(R.string.error_save);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().
					getString(R.string.error_save);
		}
		// An empty string means success. "unknown" means the login screen was opened. Any other
		// value is a localized error message to show to the user.
		return "";
	}
	
	/**
	 * Reports a message as abusive. It uses the same request and response rules as addCommunity:
	 * an empty string means success, "unknown" means a login is needed, and any other value is an
	 * error message.
	 */
	public static String addAbuse(Context context, 
			String messageId, String device)
	{
		try {
			DefaultHttpClient httpClient = 
					new DefaultHttpClient();
			
			//Creation of a list of the values to pass in the query
			List<BasicNameValuePair> pairs = 
					new ArrayList<BasicNameValuePair>();
			if(messageId != null){
				pairs.add(new BasicNameValuePair("messageId", messageId));
			}
			else{
				pairs.add(new BasicNameValuePair("messageId", ""));	
			}
			if(device != null){
				pairs.add(new BasicNameValuePair("device", device));
			}
			else{
				pairs.add(new BasicNameValuePair("device", ""));	
			}
			pairs.add(new BasicNameValuePair("club", "om"));
			pairs.add(new BasicNameValuePair("language", 
					Util.getLanguage(context)));
			
			 //Encoding query string values
		    String queryString = URLEncodedUtils.format(pairs, "UTF-8");
			String send = "https://forums-server.example/"
			        		+ "secure/addAbuse?" + queryString;
			
			HttpGet verificationCall = new HttpGet(send);
			verificationCall.setHeader("Cookie", Util.getCookie(context));
			HttpResponse httpResponse = 
					httpClient.execute(verificationCall);
			
			BufferedReader reader = 
					new BufferedReader(new InputStreamReader(
							httpResponse.getEntity().getContent()));
			
			String response = reader.readLine();
			if(response.contains("banish"))
			{
				return context.getResources().
						getString(R.string.error_banish);
			}
			else if((response.contains("user unknown")) 
					|| response.contains("not logged in"))
			{
				Intent accounts = new Intent(context, AccountsActivity.class);				
				context.startActivity(accounts);
				return "unknown";
			}
			else if(response.
					contains("failed"))
			{
				return context.getResources().
						getString(R.string.error_save);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().
					getString(R.string.error_save);
		}
		return "";
	}
}
