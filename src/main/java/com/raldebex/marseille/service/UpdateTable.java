/*
 * Keeps the league ranking as a list of clubs in a static cache, sorted by rank. getList returns
 * the cache if it is loaded; otherwise it reads the rank table through the content provider and,
 * if that gives no rows, downloads the ranking XML and turns each club element into a Club. A
 * successful download replaces the cache, stamps lastUpdate and rewrites the stored table on a
 * background thread. needSynchronization compares lastUpdate with timeToUpdate so callers can
 * decide when to call synchronization again.
 */
package com.raldebex.marseille.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.marseille.R;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.models.Club;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the league ranking in a static cache, in rank order. getList serves that cache first,
 * then the database, then the web service.
 */
public class UpdateTable {

	//Date de la dernière mise à jour
	public static Date lastUpdate = null;
	//Temps d'attente entre les mises à jour
	public static int timeToUpdate = 60000; // 1 min

	/**
	 * Null until first loaded, then sorted by rank. Each reload assigns a new list instead of
	 * changing the old one, so lists already handed out by getList stay as they were.
	 */
	public static List<Club> listTable = null;

	/**
	 * Orders clubs by ascending rang: comparing rang 3 with rang 1 returns 2, so rang 1 sorts
	 * first.
	 */
	private static final Comparator<Club> byRank = new Comparator<Club>() {
		public int compare(Club c1, Club c2) {
			return c1.getRang() - c2.getRang();
		}
	};

	/**
	 * Retourne vrai si une synchronisation du classement est nécessaire.
	 */
	public static boolean needSynchronization(Context context)
	{
		// Starts true, so a cache that was never synchronized (lastUpdate null) always needs
		// synchronizing.
		boolean isOk = true;
		Date now = new Date();
		if(lastUpdate != null)
		{
			// A sync is due only strictly after the delay: with timeToUpdate 60000, a check 60000
			// ms after lastUpdate gives false and one at 60001 ms gives true.
			if(!(now.getTime() > (lastUpdate.getTime() + timeToUpdate)))
				isOk = false;
		}
		return isOk;
	}

	/**
	 * Retourne le classement (cache, puis base de données, puis webservice).
	 */
	public static List<Club> getList(Context context) throws Exception
	{
		// A loaded cache is returned even when it is empty, with no database or network access.
		if(listTable != null)
			return listTable;
		else
		{
			getFromDatabase(context);
			// getFromDatabase leaves an empty list when the table has no rows, so only a non-empty
			// list counts as a result.
			if(listTable != null && listTable.size() > 0)
				return listTable;

			// If the server returns no clubs, listTable is still the empty list from the database,
			// and that empty list is returned and stays cached for later calls.
			synchronization(context);
			if(listTable != null)
				return listTable;
		}
		return null;
	}

	/**
	 * Remplit le classement à partir de la base de données.
	 */
	public static void getFromDatabase(Context context) throws Exception
	{
		Log.i("Marseille Foot News", "Get Table from DB");
		try{
			Cursor cursor = context.getContentResolver().
					query(DataProvider.URI_RANK, DataProvider.projection_table,
							null, null, null);

			// The fresh list is assigned before reading, so a failed read must reset it to null
			// (below) to let getList try again later.
			listTable = new ArrayList<Club>();

			try {
				while (cursor.moveToNext()) {
					// addRank stores the club id in "id"
					int idClub = cursor.getInt(cursor.getColumnIndex("id"));
					String nom = cursor.getString(cursor.getColumnIndex("nom"));
					int rang = cursor.getInt(cursor.getColumnIndex("rang"));
					int pts = cursor.getInt(cursor.getColumnIndex("pts"));
					int j = cursor.getInt(cursor.getColumnIndex("j"));
					int g = cursor.getInt(cursor.getColumnIndex("g"));
					int n = cursor.getInt(cursor.getColumnIndex("n"));
					int p = cursor.getInt(cursor.getColumnIndex("p"));
					int bm = cursor.getInt(cursor.getColumnIndex("bm"));
					int be = cursor.getInt(cursor.getColumnIndex("be"));
					int diff = cursor.getInt(cursor.getColumnIndex("diff"));

					listTable.add(new Club(idClub, nom, rang, pts, j, g, n, p, bm, be, diff));
				}
				// The provider query passes no sort order, so the list is sorted here.
				Collections.sort(listTable, byRank);
			} catch (Exception e) {
				listTable = null;
				e.printStackTrace();
				Log.e("Marseille Foot News",
						"Failed to get the Table in the database.");
				// This exception is caught again by the outer catch and rethrown there with the
				// same localized message.
				throw new Exception(context.getResources().getString(
						R.string.error_get_table_database));
			} finally {
				// Runs whether or not reading failed, so the cursor is closed on both paths.
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Marseille Foot News",
					"Failed to get the Table in the database.");
			throw new Exception(context.getResources().getString(
					R.string.error_get_table_database));
		}
	}

	/**
	 * Sauvegarde le classement dans la base de données (dans un thread séparé).
	 */
	public static void saveDatabase(final Context context) throws Exception
	{
		// Returns before any row is written, so the database may not be updated yet when this
		// method returns.
		new Thread(new Runnable() {
			public void run() {
				try{
					// Deleting all rows first makes the stored table hold exactly the clubs
					// inserted below, in list order.
					context.getContentResolver().delete(
							DataProvider.URI_RANK, null, null);

					// Reads listTable when the thread runs, not when saveDatabase was called.
					for(Club c : listTable)
					{
						context.getContentResolver().insert(
								DataProvider.URI_RANK, DataProvider.addRank(c));
					}
				}catch (Exception e) {
					// Failures are only logged; no exception reaches the caller.
					e.printStackTrace();
					Log.e("Marseille Foot News",
							"Failed to save the Table in the database.");
				}
			}}).start();
	}

	private static String getValue(Element eElement, String tag)
	{
		// Takes the first descendant with that tag and the value of its first child node; a
		// missing tag or an empty element throws, which fails the whole synchronization.
		Element child = (Element) eElement.getElementsByTagName(tag).item(0);
		return child.getFirstChild().getNodeValue();
	}

	private static int getInt(Element eElement, String tag)
	{
		// Trims before parsing, so a value such as " 12 " gives 12; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(getValue(eElement, tag).trim());
	}

	private static ArrayList<Club> parseData(NodeList eList)
	{
		ArrayList<Club> clubs = new ArrayList<Club>();
		for (int i = 0; i < eList.getLength(); i++) {
			Element eElement = (Element) eList.item(i);

			// Clubs are built in document order; the list is sorted only later, in
			// synchronization.
			Club c = new Club(getInt(eElement, "idClub"),
					getValue(eElement, "nom"),
					getInt(eElement, "rang"),
					getInt(eElement, "pts"),
					getInt(eElement, "j"),
					getInt(eElement, "g"),
					getInt(eElement, "n"),
					getInt(eElement, "p"),
					getInt(eElement, "bm"),
					getInt(eElement, "be"),
					getInt(eElement, "diff"));
			clubs.add(c);
		}
		return clubs;
	}

	/**
	 * Synchronise le classement avec le WebService sur le serveur.
	 */
	public static void synchronization(Context context) throws Exception
	{
		Log.i("Marseille Foot News", "Synchronization of the Table");
		try{
			URL url = new URL("https://match-feed.example/"
					+ "secure/classement?clubId=200");
			HttpsURLConnection conn =
					(HttpsURLConnection) url.openConnection();

			// Any status other than 200 counts as a failure, and the body is not read.
			if (conn.getResponseCode() != 200)
			{
				Log.e("Marseille Foot News", "Failed to Synchronize the Table");
				throw new Exception(context.getResources().
						getString(R.string.error_synchronize_table));
			}

			ArrayList<Club> listDocument = new ArrayList<Club>();
			InputStream in = conn.getInputStream();

			DocumentBuilderFactory dbFactory =
					DocumentBuilderFactory.newInstance();
			try {
				// Rejecting any DOCTYPE keeps the parser from loading external entities or
				// expanding entity declarations; a parser without this feature parses with its
				// defaults.
				dbFactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser
			}
			DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(in);

			NodeList eList = doc.getDocumentElement().getElementsByTagName("club");
			if(eList.getLength() > 0)
				listDocument = parseData(eList);

			// Une réponse vide garde le cache et lastUpdate
			if(listDocument.size() > 0)
			{
				// lastUpdate is stamped only when clubs arrived, so needSynchronization stays true
				// after an empty reply.
				lastUpdate = new Date();
				// A new list copied from the parsed one replaces the cache, so lists handed out
				// earlier are not modified.
				listTable = new ArrayList<Club>();
				listTable.addAll(listDocument);
				Collections.sort(listTable, byRank);
				// Called after the sort, so the table is stored in rank order.
				saveDatabase(context);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.e("Marseille Foot News", "Failed to Synchronize the Table");
			// Every failure above, including a non-200 status, leaves the cache and lastUpdate as
			// they were and surfaces as the same localized message.
			throw new Exception(context.getResources().getString
					(R.string.error_synchronize_table));
		}
	}
}
