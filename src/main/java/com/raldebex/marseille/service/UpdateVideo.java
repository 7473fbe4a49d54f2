/*
 * Loads the videos of one category. getFromDatabase reads the stored rows for that category and,
 * when there are none, downloads the category's MRSS feed, sorts it newest first and stores it on
 * a background thread. getMore downloads the whole feed again, keeps only items not already in the
 * given list, stores those and returns the merged list sorted newest first. Each feed item becomes
 * a Video with up to six media:content links. The static fields hold the video being played and
 * the playback quality.
 */
package com.raldebex.marseille.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.marseille.R;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.models.CategoryVideo;
import com.raldebex.marseille.models.Video;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Videos by category: stored in the database, fetched from the category's MRSS feed when none
 * are stored. Lists are newest first.
 */
public class UpdateVideo {

	// Vidéo en cours de lecture
	public static Video currentVideo;
	// Qualité de lecture (1 à 6)
	public static int quality = 2;

	/**
	 * Sorts by descending date: with dates of 200 and 100 ms, the 200 video comes first. Every
	 * Video built in this class has a non-null date, which the comparison relies on.
	 */
	private static final Comparator<Video> newestFirst = new Comparator<Video>() {
		public int compare(Video v1, Video v2) {
			return v2.getDate().compareTo(v1.getDate());
		}
	};

	public static void setCurrentVideo(Video video)
	{
		currentVideo = video;
	}

	/**
	 * Retourne les vidéos de la catégorie stockées en base ; si aucune, les récupère du flux
	 * de la catégorie et les sauvegarde.
	 */
	public static List<Video> getFromDatabase(Context context, String category) throws Exception
	{
		Log.i("Marseille Foot News", "Get Videos from DB: " + category);
		List<Video> listVideos = new ArrayList<Video>();
		try{
			// Returns only rows whose category column equals category; the value is bound through
			// the ? placeholder rather than pasted into the SQL.
			Cursor cursor = context.getContentResolver().
					query(DataProvider.URI_VIDEO, DataProvider.projection_video,
							"category = ?", new String[] { category }, null);
			try {
				while (cursor.moveToNext()) {
					// The date column holds epoch milliseconds, which are turned back into a Date.
					Video v = new Video(
							cursor.getString(cursor.getColumnIndex("title")),
							cursor.getString(cursor.getColumnIndex("description")),
							new Date(cursor.getLong(cursor.getColumnIndex("date"))),
							cursor.getString(cursor.getColumnIndex("thumbnail")),
							cursor.getString(cursor.getColumnIndex("category")),
							cursor.getString(cursor.getColumnIndex("link1")),
							cursor.getString(cursor.getColumnIndex("link2")),
							cursor.getString(cursor.getColumnIndex("link3")),
							cursor.getString(cursor.getColumnIndex("link4")),
							cursor.getString(cursor.getColumnIndex("link5")),
							cursor.getString(cursor.getColumnIndex("link6")));
					listVideos.add(v);
				}
			} finally {
				// Closes the cursor even if building a Video throws.
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Marseille Foot News", "Failed to get the Videos in the database.");
			throw new Exception(context.getResources().getString(
					R.string.error_get_videos_database));
		}

		// When nothing is stored for the category, the feed is fetched; that call throws on
		// failure, so an unreachable feed surfaces as an exception rather than as an empty list.
		if(listVideos.size() == 0)
		{
			listVideos = synchronization(context, category);
			Collections.sort(listVideos, newestFirst);
			// Inserts run in the background, so the list is returned before the rows are stored;
			// nothing is deleted first.
			saveDatabase(context, listVideos);
		}
		else
			Collections.sort(listVideos, newestFirst);
		return listVideos;
	}

	/**
	 * Récupère à nouveau le flux et retourne la liste courante complétée des nouvelles vidéos,
	 * qui sont aussi sauvegardées.
	 */
	public static List<Video> getMore(Context context, List<Video> current, String category) throws Exception
	{
		// Works on a copy, so the caller's list is not changed.
		List<Video> listVideos = new ArrayList<Video>(current);
		List<Video> newVideos = new ArrayList<Video>();
		// listVideos grows as items are added, so an item that appears twice in the feed is also
		// kept only once.
		for(Video v : synchronization(context, category))
		{
			if(!contains(listVideos, v))
			{
				listVideos.add(v);
				newVideos.add(v);
			}
		}
		// Only the new videos are inserted, so rows already stored are not added again; when there
		// are none, the thread inserts nothing.
		saveDatabase(context, newVideos);
		Collections.sort(listVideos, newestFirst);
		return listVideos;
	}

	// Même lien, ou même titre et même date
	private static boolean contains(List<Video> list, Video video)
	{
		for(Video v : list)
		{
			// A match on link1 is checked first; for example, an item whose link1 changed but
			// whose title and date are unchanged still counts as present.
			if(v.getLink1() != null && v.getLink1().equals(video.getLink1()))
				return true;
			if(v.getTitle() != null && v.getTitle().equals(video.getTitle())
					&& v.getDate().equals(video.getDate()))
				return true;
		}
		return false;
	}

	/**
	 * Ajoute les vidéos dans la base de données (dans un thread séparé).
	 */
	private static void saveDatabase(final Context context, final List<Video> videos)
	{
		new Thread(new Runnable() {
			public void run() {
				try{
					// Each video is inserted separately; an exception stops the remaining inserts
					// and is only logged.
					for(Video v : videos)
					{
						context.getContentResolver().insert(
								DataProvider.URI_VIDEO, DataProvider.addVideo(v));
					}
				}catch (Exception e) {
					e.printStackTrace();
					Log.e("Marseille Foot News", "Failed to save the Videos in the database.");
				}
			}}).start();
	}

	private static String getText(Element parent, String tag)
	{
		Element e = (Element) parent.getElementsByTagName(tag).item(0);
		// getTextContent joins all the text below the element, so text split by entities or CDATA
		// comes back whole; a missing tag gives null.
		return e != null ? e.getTextContent() : null;
	}

	/**
	 * Lit le flux MRSS de la catégorie.
	 */
	private static List<Video> synchronization(Context context, String category) throws Exception
	{
		Log.i("Marseille Foot News", "Synchronization of the Videos: " + category);
		try{
			// The feed address is looked up by category in the map given by CategoryVideo.
			URL url = new URL(new CategoryVideo(context).getLinkByCategory().get(category));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// A non-200 status throws here and is rewrapped by the catch below.
			if (conn.getResponseCode() != 200)
				throw new Exception("HTTP " + conn.getResponseCode());

			InputStream in = conn.getInputStream();
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				// Rejecting any DOCTYPE keeps the parser from loading external entities or
				// expanding entity declarations; a parser without the feature keeps its defaults.
				dbFactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser
			}
			DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
			// Sans espaces de noms : les balises se nomment "media:thumbnail", "media:content"
			Document doc = docBuilder.parse(in);

			// The English locale lets day and month names such as Mon and Jan parse whatever the
			// device language is; a new formatter is made on each call because SimpleDateFormat is
			// not thread-safe.
			SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			List<Video> videos = new ArrayList<Video>();
			NodeList items = doc.getDocumentElement().getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);

				Element thumbnail = (Element) item.getElementsByTagName("media:thumbnail").item(0);
				NodeList contents = item.getElementsByTagName("media:content");
				// Up to six media:content url attributes fill link1 to link6 in feed order; fewer
				// leave the rest null, any beyond six are dropped, and a content element without
				// url gives an empty string.
				String[] links = new String[6];
				for (int k = 0; k < contents.getLength() && k < 6; k++)
					links[k] = ((Element) contents.item(k)).getAttribute("url");

				// pubDate is trimmed and must match the RFC 822 pattern; a missing or malformed
				// pubDate throws and fails the whole feed.
				videos.add(new Video(
						getText(item, "title"),
						getText(item, "description"),
						rfc822.parse(getText(item, "pubDate").trim()),
						thumbnail != null ? thumbnail.getAttribute("url") : null,
						category,
						links[0], links[1], links[2], links[3], links[4], links[5]));
			}
			// Returned in feed order; the callers sort it.
			return videos;
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.e("Marseille Foot News", "Failed to Synchronize the Videos");
			// Every failure, including the parse errors above, becomes the same localized message.
			throw new Exception(context.getResources().getString
					(R.string.error_synchronize_videos));
		}
	}
}
