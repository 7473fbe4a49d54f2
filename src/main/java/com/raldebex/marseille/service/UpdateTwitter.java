package com.raldebex.marseille.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.marseille.R;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.models.Tweet;
import com.raldebex.marseille.utils.Util;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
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
 * Holds the tweets in a static cache shared by the process, in the order the server sends them.
 * getList serves that cache first, then the database, then the web service.
 */
public class UpdateTwitter {

	//Date de la dernière mise à jour
	public static Date lastUpdate = null;
	//Temps d'attente entre les mises à jour
	public static int timeToUpdate = 60000; // 1 min

	/**
	 * Server order is kept; unlike the table, tweets are never sorted.
	 */
	public static List<Tweet> listTweets = null;

	/**
	 * Retourne vrai si une synchronisation des tweets est nécessaire.
	 */
	public static boolean needSynchronization(Context context)
	{
		boolean isOk = true;
		Date now = new Date();
		if(lastUpdate != null)
		{
			// Same rule as UpdateTable: true when never synchronized or when more than
			// timeToUpdate ms have passed.
			if(!(now.getTime() > (lastUpdate.getTime() + timeToUpdate)))
				isOk = false;
		}
		return isOk;
	}

	/**
	 * Retourne la liste des tweets (cache, puis base de données, puis webservice).
	 */
	public static List<Tweet> getList(Context context) throws Exception
	{
		if(listTweets != null)
			return listTweets;
		else
		{
			// An empty database falls through to the web service; a read failure throws instead.
			getFromDatabase(context);
			if(listTweets != null && listTweets.size() > 0)
				return listTweets;

			synchronization(context);
			if(listTweets != null)
				return listTweets;
		}
		return null;
	}

	/**
	 * Remplit la liste des tweets à partir de la base de données.
	 */
	public static void getFromDatabase(Context context) throws Exception
	{
		Log.i("Marseille Foot News", "Get Tweets from DB");
		try{
			Cursor cursor = context.getContentResolver().
					query(DataProvider.URI_TWITTER, DataProvider.projection_twitter,
							null, null, null);

			// Replaced before reading; reset to null if a row fails, so the next getList reads
			// again.
			listTweets = new ArrayList<Tweet>();

			try {
				while (cursor.moveToNext()) {
					String user = cursor.getString(cursor.getColumnIndex("user"));
					String text = cursor.getString(cursor.getColumnIndex("text"));
					// addTweet stores "" for a tweet without date
					String dateString = cursor.getString(cursor.getColumnIndex("date"));
					// The column is read as text first only to tell the empty marker from a stored
					// time in ms.
					Date date = (dateString != null && !dateString.equals(""))
							? new Date(cursor.getLong(cursor.getColumnIndex("date"))) : null;

					listTweets.add(new Tweet(user, text, date));
				}
			} catch (Exception e) {
				listTweets = null;
				e.printStackTrace();
				Log.e("Marseille Foot News",
						"Failed to get the Tweets in the database.");
				throw new Exception(context.getResources().getString(
						R.string.error_synchronize_twitter));
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Marseille Foot News",
					"Failed to get the Tweets in the database.");
			throw new Exception(context.getResources().getString(
					R.string.error_synchronize_twitter));
		}
	}

	/**
	 * Sauvegarde la liste des tweets dans la base de données (dans un thread séparé).
	 */
	public static void saveDatabase(final Context context) throws Exception
	{
		new Thread(new Runnable() {
			public void run() {
				try{
					// Delete then insert: the database holds only the last synchronized list.
					context.getContentResolver().delete(
							DataProvider.URI_TWITTER, null, null);

					// Iterates the list current when the thread runs; getMore swaps in a copy
					// instead of adding to it.
					for(Tweet t : listTweets)
					{
						context.getContentResolver().insert(
								DataProvider.URI_TWITTER, DataProvider.addTweet(t));
					}
				}catch (Exception e) {
					e.printStackTrace();
					Log.e("Marseille Foot News",
							"Failed to save the Tweets in the database.");
				}
			}}).start();
	}

	private static String getText(Element element)
	{
		// Null for a missing element or one with no child, so user, text or date may be null.
		if(element == null || element.getFirstChild() == null)
			return null;
		// Le texte peut être découpé en plusieurs noeuds (entités, CDATA)
		String value = element.getFirstChild().getNodeValue();
		Node child = element.getFirstChild().getNextSibling();
		while (child != null) {
			value += child.getNodeValue();
			child = child.getNextSibling();
		}
		return value;
	}

	private static ArrayList<Tweet> parseData(NodeList eList)
	{
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		for (int i = 0; i < eList.getLength(); i++) {
			Element eElement = (Element) eList.item(i);

			String user = getText((Element)
					eElement.getElementsByTagName("user").item(0));
			String text = getText((Element)
					eElement.getElementsByTagName("text").item(0));
			String dateString = getText((Element)
					eElement.getElementsByTagName("date").item(0));

			Date date = null;
			if(dateString != null && !dateString.equals(""))
				date = new Date(dateString);

			tweets.add(new Tweet(user, text, date));
		}
		return tweets;
	}

	private static ArrayList<Tweet> download(String address) throws Exception
	{
		URL url = new URL(address);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

		// Any status but 200 throws; callers turn it into the Twitter error message.
		if (conn.getResponseCode() != 200)
			throw new Exception("HTTP " + conn.getResponseCode());

		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		InputStream in = conn.getInputStream();

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// Documents with a DOCTYPE are refused; skipped if the parser lacks the feature.
			dbFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
			// feature not supported by this parser
		}
		DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(in);

		NodeList eList = doc.getDocumentElement().getElementsByTagName("tweet");
		if(eList.getLength() > 0)
			tweets = parseData(eList);
		return tweets;
	}

	/**
	 * Synchronise la liste des tweets avec le WebService sur le serveur.
	 */
	public static void synchronization(Context context) throws Exception
	{
		Log.i("Marseille Foot News", "Synchronization of the Tweets");
		try{
			ArrayList<Tweet> listDocument = download("https://forums-server.example/"
					+ "secure/getTweets?api_version=2&"
					+ "club=om&language=" + Util.getLanguage(context));

			// Une réponse vide garde le cache et lastUpdate
			if(listDocument.size() > 0)
			{
				lastUpdate = new Date();
				listTweets = new ArrayList<Tweet>();
				listTweets.addAll(listDocument);
				// Saved after the swap, so the thread stores the new list.
				saveDatabase(context);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.e("Marseille Foot News", "Failed to Synchronize the Tweets");
			throw new Exception(context.getResources().getString
					(R.string.error_synchronize_twitter));
		}
	}

	/**
	 * Ajoute à la liste les tweets suivants, à partir de count (non sauvegardés).
	 */
	public static void getMore(Context context, int count) throws Exception
	{
		Log.i("Marseille Foot News", "More Tweets");
		try{
			// count is sent as min; the result is appended to the current list, not saved, and
			// lastUpdate is unchanged.
			ArrayList<Tweet> listDocument = download("https://forums-server.example/"
					+ "secure/getTweets?api_version=2&"
					+ "club=om&language=" + Util.getLanguage(context)
					+ "&min=" + count);

			if(listDocument.size() > 0)
			{
				// added to a copy: the save thread may still be iterating over the current list
				List<Tweet> listMore = new ArrayList<Tweet>(listTweets);
				listMore.addAll(listDocument);
				listTweets = listMore;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.e("Marseille Foot News", "Failed to add more Tweets");
			throw new Exception(context.getResources().getString
					(R.string.error_synchronize_twitter));
		}
	}
}
