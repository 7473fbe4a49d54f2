/*
 * Exposes nine SQLite tables (rss, community, match, poll, poll_comment, rank, twitter, incident,
 * video) through one content authority, and builds the ContentValues rows that callers insert into
 * them. Each operation first resolves the Uri to a numeric code with the shared static UriMatcher,
 * then picks the table from that code. For an item Uri, it also turns the trailing number into a
 * where clause. After each insert, delete or update, resolver observers of the given Uri are
 * notified, and each query cursor is registered on its Uri so it can hear those changes. The
 * static add* methods map a model object's getters onto the column names listed in the public
 * projection arrays.
 */
package com.raldebex.marseille.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.raldebex.marseille.models.Club;
import com.raldebex.marseille.models.Comment;
import com.raldebex.marseille.models.Community;
import com.raldebex.marseille.models.Incident;
import com.raldebex.marseille.models.Match;
import com.raldebex.marseille.models.Poll;
import com.raldebex.marseille.models.RssItem;
import com.raldebex.marseille.models.Tweet;
import com.raldebex.marseille.models.Video;

/**
 * Every method that touches the database uses the helper created in onCreate; the static members
 * are usable without an instance.
 */
public class DataProvider extends ContentProvider {
	// all Uris should be in the form:
	// content://[AUTHORITY]/[PATH]/[ID]
	// = content://authority/path/id

	private static final String AUTHORITY = "com.raldebex.marseille.database";

	/**
	 * Each table gets the same four members: a path segment, a code for the whole table, a code
	 * for a numbered Uri under it, and a public Uri for the whole table. The codes are unique
	 * across all tables, so a single switch can tell both the table and the Uri form apart.
	 */
	private static final String RSS_PATH = "rss";
	private static final int RSS = 1;
	private static final int RSS_ID = 2;
	public static final Uri URI_RSS = Uri.parse("content://" + AUTHORITY + "/" + RSS_PATH);

	private static final String COMMUNITY_PATH = "community";
	private static final int COMMUNITIES = 3;
	private static final int COMMUNITY_ID = 4;
	public static final Uri URI_COMMUNITY = Uri.parse("content://" + AUTHORITY + "/" + COMMUNITY_PATH);

	private static final String MATCH_PATH = "match";
	private static final int MATCH = 5;
	private static final int MATCH_ID = 6;
	public static final Uri URI_MATCH = Uri.parse("content://" + AUTHORITY + "/" + MATCH_PATH);
	
	private static final String POLL_PATH = "poll";
	private static final int POLL = 7;
	private static final int POLL_ID = 8;
	public static final Uri URI_POLL = Uri.parse("content://" + AUTHORITY + "/" + POLL_PATH);
	
	/**
	 * For this path, the number in an item Uri selects rows by their idPoll column, not by id, so
	 * one Uri can address every comment of a poll.
	 */
	private static final String POLLCOMMENT_PATH = "pollcomment";
	private static final int POLLCOMMENT = 9;
	private static final int POLLCOMMENT_ID = 10;
	public static final Uri URI_POLLCOMMENT = Uri.parse("content://" + AUTHORITY + "/" + POLLCOMMENT_PATH);
	
	private static final String RANK_PATH = "rank";
	private static final int RANK = 11;
	private static final int RANK_ID = 12;
	public static final Uri URI_RANK = Uri.parse("content://" + AUTHORITY + "/" + RANK_PATH);
	
	/**
	 * The path is "twitter", and its item code is TWEET_ID; both are used as they stand in each
	 * switch below.
	 */
	private static final String TWITTER_PATH = "twitter";
	private static final int TWITTER = 13;
	private static final int TWEET_ID = 14;
	public static final Uri URI_TWITTER = Uri.parse("content://" + AUTHORITY + "/" + TWITTER_PATH);
	
	/**
	 * As with pollcomment, the number in an item Uri is compared with idMatch, so it addresses
	 * every incident of one match.
	 */
	private static final String INCIDENT_PATH = "incident";
	private static final int INCIDENT = 15;
	private static final int INCIDENT_ID = 16;
	public static final Uri URI_INCIDENT = Uri.parse("content://" + AUTHORITY + "/" + INCIDENT_PATH);
	
	private static final String VIDEO_PATH = "video";
	private static final int VIDEO = 17;
	private static final int VIDEO_ID = 18;
	public static final Uri URI_VIDEO = Uri.parse("content://" + AUTHORITY + "/" + VIDEO_PATH);

	// this tells the ContentProvider what kind of Uri is passed
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Before any addURI call the matcher returns NO_MATCH (-1) for every Uri, and each switch
		// below sends that to its default case, which throws IllegalArgumentException.
		sURIMatcher.addURI(AUTHORITY, RSS_PATH, RSS);
		// The "#" wildcard accepts only a run of digits, so "rss/abc" and "rss/5/x" match nothing;
		// getLastPathSegment in an item case is therefore always numeric.
		sURIMatcher.addURI(AUTHORITY, RSS_PATH + "/#", RSS_ID);
		sURIMatcher.addURI(AUTHORITY, COMMUNITY_PATH, COMMUNITIES);
		sURIMatcher.addURI(AUTHORITY, COMMUNITY_PATH + "/#", COMMUNITY_ID);
		sURIMatcher.addURI(AUTHORITY, MATCH_PATH, MATCH);
		sURIMatcher.addURI(AUTHORITY, MATCH_PATH + "/#", MATCH_ID);
		sURIMatcher.addURI(AUTHORITY, POLL_PATH, POLL);
		sURIMatcher.addURI(AUTHORITY, POLL_PATH + "/#", POLL_ID);
		sURIMatcher.addURI(AUTHORITY, POLLCOMMENT_PATH, POLLCOMMENT);
		sURIMatcher.addURI(AUTHORITY, POLLCOMMENT_PATH + "/#", POLLCOMMENT_ID);
		sURIMatcher.addURI(AUTHORITY, RANK_PATH, RANK);
		sURIMatcher.addURI(AUTHORITY, RANK_PATH + "/#", RANK_ID);
		sURIMatcher.addURI(AUTHORITY, TWITTER_PATH, TWITTER);
		sURIMatcher.addURI(AUTHORITY, TWITTER_PATH + "/#", TWEET_ID);
		sURIMatcher.addURI(AUTHORITY, INCIDENT_PATH, INCIDENT);
		sURIMatcher.addURI(AUTHORITY, INCIDENT_PATH + "/#", INCIDENT_ID);
		sURIMatcher.addURI(AUTHORITY, VIDEO_PATH, VIDEO);
		sURIMatcher.addURI(AUTHORITY, VIDEO_PATH + "/#", VIDEO_ID);
	}

	/**
	 * The projection arrays are column lists for callers to pass to query; each matches the keys
	 * that the add* method for the same table puts, plus the id column.
	 */
	public static String[] projection_rss= { 
		"id",
		"title", 
		"description", 
		"link", 
		"site", 
		"pubDate",
		"image" 
	};
	
	public static String[] projection_community= { 
		"id",
		"user", 
		"message", 
		"link", 
		"date" 
	};
	
	public static String[] projection_match= { 
		"id",
		"ref", 
		"journee", 
		"date", 
		"clubDomicile", 
		"clubExterieur",
		"nbButClubDomicile",
		"nbButClubExterieur",
		"dateMatchReporte",
		"tv",
		"competition" 
	};
	
	public static String[] projection_incident= { 
		"id",
		"idMatch", 
		"type", 
		"info", 
		"player", 
		"playerOut",
		"minute",
		"team"
	};
	
	/**
	 * iLikeNum, iDislikeNum, iDontcareNum and nbComments are copied from the Poll as given; the
	 * provider computes no counts.
	 */
	public static String[] projection_poll= { 
		"id",
		"user", 
		"title", 
		"date", 
		"lastComment", 
		"iLikeNum",
		"iDislikeNum",
		"iDontcareNum",
		"nbComments"
	};
	
	public static String[] projection_pollcomment= { 
		"id",
		"idPoll", 
		"user", 
		"message", 
		"date", 
		"link"
	};
	
	/**
	 * Its columns are those written by addRank, except idClub, which addRank never puts.
	 */
	public static String[] projection_table= {
		"id",
		"idClub",
		"nom",
		"rang",
		"pts",
		"j",
		"g",
		"n",
		"p",
		"bm",
		"be",
		"diff"
	};
	
	public static String[] projection_twitter= { 
		"id",
		"user",
		"text", 
		"date" 
	};
	
	public static String[] projection_video= { 
		"id",
		"title",
		"description",
		"date",
		"thumbnail",
		"category",
		"link1",
		"link2",
		"link3",
		"link4",
		"link5",
		"link6"
	};

	/**
	 * Assigned once in onCreate. Every CRUD method asks it for a writable database, query
	 * included.
	 */
	private DbHelper database;

	public DataProvider() {
	}

	/**
	 * The framework runs onCreate before it sends any query, insert, update or delete, which is
	 * what lets those methods use the database field without a null check.
	 */
	@Override
	public boolean onCreate() {
		database = new DbHelper(getContext());
		return false;
	}

	/**
	 * No MIME type is reported for any Uri, whether list or item.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The Uri sets the table and, for item forms, an extra where clause; the caller's projection,
	 * selection, args and sort order are passed on unchanged. SQLiteQueryBuilder ANDs the appended
	 * where clause with the selection. For example, a query on rss/5 with selection "site = ?"
	 * selects rows where id = 5 and site matches the argument.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		
		// a query returns a Cursor

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// An unmatched Uri throws before any database is opened.
		switch (sURIMatcher.match(uri)) {
		
		case RSS:
			queryBuilder.setTables("rss");
			break;
		case RSS_ID:
			queryBuilder.setTables("rss");
			// The digits from the Uri go straight into the clause, so rss/5 gives "id = 5".
			queryBuilder.appendWhere("id = "
					+ uri.getLastPathSegment());
			break;

		case COMMUNITIES:
			queryBuilder.setTables("community");
			break;
		case COMMUNITY_ID:
			queryBuilder.setTables("community");
			queryBuilder.appendWhere("id = "
					+ uri.getLastPathSegment());
			break;
			
		case MATCH:
			queryBuilder.setTables("match");
			break;
		case MATCH_ID:
			queryBuilder.setTables("match");
			queryBuilder.appendWhere("id = "
					+ uri.getLastPathSegment());
			break;
			
		case POLL:
			queryBuilder.setTables("poll");
			break;
		case POLL_ID:
			queryBuilder.setTables("poll");
			queryBuilder.appendWhere("id = "
					+ uri.getLastPathSegment());
			break;
		case POLLCOMMENT:
			queryBuilder.setTables("poll_comment");
			break;
		// Here the number is the parent poll, so pollcomment/3 returns every comment with idPoll =
		// 3, not one row.
		case POLLCOMMENT_ID:
			queryBuilder.setTables("poll_comment");
			queryBuilder.appendWhere("idPoll = "
					+ uri.getLastPathSegment());
			break;
			
		case RANK:
			queryBuilder.setTables("rank");
			break;
		case RANK_ID:
			queryBuilder.setTables("rank");
			queryBuilder.appendWhere("id = "
					+ uri.getLastPathSegment());
			break;
			
		case TWITTER:
			queryBuilder.setTables("twitter");
			break;
		case TWEET_ID:
			queryBuilder.setTables("twitter");
			queryBuilder.appendWhere("id = "
					+ uri.getLastPathSegment());
			break;
			
		case INCIDENT:
			queryBuilder.setTables("incident");
			break;
		case INCIDENT_ID:
			queryBuilder.setTables("incident");
			// incident/12 returns all incidents with idMatch = 12; addIncident fills that column
			// from the incident's match ref.
			queryBuilder.appendWhere("idMatch = "
					+ uri.getLastPathSegment());
			break;
			
		case VIDEO:
			queryBuilder.setTables("video");
			break;
		case VIDEO_ID:
			queryBuilder.setTables("video");
			queryBuilder.appendWhere("id = "
					+ uri.getLastPathSegment());
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Group-by and having are always null, so callers can only filter and sort.
		Cursor cursor = queryBuilder.query(database.getWritableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting
		// notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;

	}

	/**
	 * Only the nine whole-table Uris are accepted here; an item Uri such as rss/5 falls to default
	 * and throws. values go to SQLiteDatabase.insert as given, so they must already use the
	 * table's column names, as the add* builders produce.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// insert a new dataset
		long id = 0;
		
		// The writable database is opened before the switch, so an unknown Uri still opens it
		// before the exception is thrown.
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		
		switch (uriType) {
		case RSS:
			id = sqlDB.insert("rss", null, values);
			break;
		case COMMUNITIES:
			id = sqlDB.insert("community", null, values);
			break;
		case MATCH:
			id = sqlDB.insert("match", null, values);
			break;
		case POLL:
			id = sqlDB.insert("poll", null, values);
			break;
		case POLLCOMMENT:
			id = sqlDB.insert("poll_comment", null, values);
			break;
		case RANK:
			id = sqlDB.insert("rank", null, values);
			break;
		case TWITTER:
			id = sqlDB.insert("twitter", null, values);
			break;
		case INCIDENT:
			id = sqlDB.insert("incident", null, values);
			break;
		case VIDEO:
			id = sqlDB.insert("video", null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// Observers of the table Uri are told to reload after every insert, including one that
		// returned -1; a failed insert gives no row Uri.
		getContext().getContentResolver().notifyChange(uri, null);
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Returns the count from SQLiteDatabase.delete. For a list Uri, the caller's selection is used
	 * as given, and a null selection removes every row of that table. For an item Uri, the numeric
	 * segment is always applied, and any selection can only narrow the match further.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int rowsDeleted = 0; 
		
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		String id;
		
		switch (uriType) {
		case RSS:
			// Null or empty selection here means no where clause, so the whole rss table is
			// cleared.
			rowsDeleted = sqlDB.delete("rss", selection, selectionArgs);
			break;
		case RSS_ID:
			id = uri.getLastPathSegment();
			// With no selection, selectionArgs are dropped and null is passed, because the id
			// clause has no placeholders.
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete("rss",
						"id = " + id, null);
			} else {
				// The caller's selection is wrapped in parentheses so that an OR inside it cannot
				// escape the id test. For example, rss/5 with "a = ? or b = ?" becomes "id = 5 and
				// (a = ? or b = ?)".
				rowsDeleted = sqlDB.delete("rss",
						"id = " + id 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;
			
		
		case COMMUNITIES:
			rowsDeleted = sqlDB.delete("community", selection, selectionArgs);
			break;
		case COMMUNITY_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete("community",
						"id = " + id, null);
			} else {
				rowsDeleted = sqlDB.delete("community",
						"id = " + id 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;
			
			
		case MATCH:
			rowsDeleted = sqlDB.delete("match", selection, selectionArgs);
			break;
		case MATCH_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete("match",
						"id = " + id, null);
			} else {
				rowsDeleted = sqlDB.delete("match",
						"id = " + id 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;
			
			
		case POLL:
			rowsDeleted = sqlDB.delete("poll", selection, selectionArgs);
			break;
		case POLL_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete("poll",
						"id = " + id, null);
			} else {
				rowsDeleted = sqlDB.delete("poll",
						"id = " + id 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;
			
			
		case POLLCOMMENT:
			rowsDeleted = sqlDB.delete("poll_comment", selection, selectionArgs);
			break;
		case POLLCOMMENT_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				// As in query, the number here is the poll id, so every comment of that poll is
				// deleted.
				rowsDeleted = sqlDB.delete("poll_comment",
						"idPoll = " + id, null);
			} else {
				rowsDeleted = sqlDB.delete("poll_comment",
						"idPoll = " + id 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;
			
		case RANK:
			rowsDeleted = sqlDB.delete("rank", selection, selectionArgs);
			break;
		case RANK_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete("rank",
						"id = " + id, null);
			} else {
				rowsDeleted = sqlDB.delete("rank",
						"id = " + id 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;
			
		case TWITTER:
			rowsDeleted = sqlDB.delete("twitter", selection, selectionArgs);
			break;
		case TWEET_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete("twitter",
						"id = " + id, null);
			} else {
				rowsDeleted = sqlDB.delete("twitter",
						"id = " + id 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;
			
			
		case INCIDENT:
			rowsDeleted = sqlDB.delete("incident", selection, selectionArgs);
			break;
		case INCIDENT_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				// This deletes all incidents of match N, not the row whose id is N.
				rowsDeleted = sqlDB.delete("incident",
						"idMatch = " + id, null);
			} else {
				rowsDeleted = sqlDB.delete("incident",
						"idMatch = " + id 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;
			
			
		case VIDEO:
			rowsDeleted = sqlDB.delete("video", selection, selectionArgs);
			break;
		case VIDEO_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete("video",
						"id = " + id, null);
			} else {
				rowsDeleted = sqlDB.delete("video",
						"id = " + id 
						+ " and (" + selection + ")",
						selectionArgs);
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers are notified even when no row was deleted; the notified Uri is the one passed
		// in, item form included.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	/**
	 * This mirrors delete: list Uris use the caller's selection alone, and item Uris AND the
	 * numeric segment with it. values must name real columns, and the returned count is whatever
	 * SQLiteDatabase.update reports.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int rowsUpdated = 0;
		
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		String id;
		
		switch (uriType) {
		case RSS:
			// A null selection updates every row in rss with the given values.
			rowsUpdated = sqlDB.update("rss", values,
					selection, selectionArgs);
			break;
		case RSS_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("rss",
						values,
						"id = " + id, 
						null);
			} else {
				// Combined the same way as in delete: "id = N and (selection)", with the caller's
				// args filling only the placeholders in selection.
				rowsUpdated = sqlDB.update("rss",
						values,
						"id = " + id 
						+ " and ("
						+ selection + ")", 
						selectionArgs);
			}
			break;
			
		case COMMUNITIES:
			rowsUpdated = sqlDB.update("community", values,
					selection, selectionArgs);
			break;
		case COMMUNITY_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("community",
						values,
						"id = " + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update("community",
						values,
						"id = " + id 
						+ " and ("
						+ selection + ")", 
						selectionArgs);
			}
			break;
			
		case MATCH:
			rowsUpdated = sqlDB.update("match", values,
					selection, selectionArgs);
			break;
		case MATCH_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("match",
						values,
						"id = " + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update("match",
						values,
						"id = " + id 
						+ " and ("
						+ selection + ")", 
						selectionArgs);
			}
			break;
			
		case POLL:
			rowsUpdated = sqlDB.update("poll", values,
					selection, selectionArgs);
			break;
		case POLL_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("poll",
						values,
						"id = " + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update("poll",
						values,
						"id = " + id 
						+ " and ("
						+ selection + ")", 
						selectionArgs);
			}
			break;
			
		case POLLCOMMENT:
			rowsUpdated = sqlDB.update("poll_comment", values,
					selection, selectionArgs);
			break;
		case POLLCOMMENT_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				// As in query and delete, the number in the Uri is the poll's id.
				rowsUpdated = sqlDB.update("poll_comment",
						values,
						"idPoll = " + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update("poll_comment",
						values,
						"idPoll = " + id 
						+ " and ("
						+ selection + ")", 
						selectionArgs);
			}
			break;
			
		case RANK:
			rowsUpdated = sqlDB.update("rank", values,
					selection, selectionArgs);
			break;
		case RANK_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("rank",
						values,
						"id = " + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update("rank",
						values,
						"id = " + id 
						+ " and ("
						+ selection + ")", 
						selectionArgs);
			}
			break;
			
		case TWITTER:
			rowsUpdated = sqlDB.update("twitter", values,
					selection, selectionArgs);
			break;
		case TWEET_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("twitter",
						values,
						"id = " + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update("twitter",
						values,
						"id = " + id 
						+ " and ("
						+ selection + ")", 
						selectionArgs);
			}
			break;
			
		case INCIDENT:
			rowsUpdated = sqlDB.update("incident", values,
					selection, selectionArgs);
			break;
		case INCIDENT_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				// As in query and delete, the number in the Uri is the match id.
				rowsUpdated = sqlDB.update("incident",
						values,
						"idMatch = " + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update("incident",
						values,
						"idMatch = " + id 
						+ " and ("
						+ selection + ")", 
						selectionArgs);
			}
			break;
			
		case VIDEO:
			rowsUpdated = sqlDB.update("video", values,
					selection, selectionArgs);
			break;
		
		case VIDEO_ID:
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("video",
						values,
						"id = " + id, 
						null);
			} else {
				rowsUpdated = sqlDB.update("video",
						values,
						"id = " + id 
						+ " and ("
						+ selection + ")", 
						selectionArgs);
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// The notification goes out even when zero rows changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}
	
	/**
	 * Builds an rss row with no id key, so the id column is not taken from the RssItem. Title,
	 * description, link and site are put as returned, including null.
	 */
	public static ContentValues addRss(RssItem rss) {
		ContentValues values = new ContentValues();
		values.put("title", rss.getTitle());
		values.put("description", rss.getDescription());
		values.put("link", rss.getLink());
		values.put("site", rss.getSite());
		// The stored date is the epoch-millisecond value from getTime(). When there is no date, an
		// empty string is stored, so the column can hold either a number or "".
		if (rss.getPubDate() != null) {
			values.put("pubDate",rss.getPubDate().getTime());
		}
		else {
			values.put("pubDate","");
		}
		if (rss.getImage() != null){
			values.put("image", rss.getImage());
		}
		else{
			values.put("image", "");
		}

		return values;
	}
	
	/**
	 * Unlike addRss, this copies the model's own id into the id column. link falls back to "" when
	 * null.
	 */
	public static ContentValues addCommunity(Community comm) {
		ContentValues values = new ContentValues();
		values.put("id", comm.getId());
		values.put("user", comm.getUser());
		values.put("message", comm.getMessage());
		if (comm.getLink() != null) {
			values.put("link", comm.getLink());
		} 
		else {
			values.put("link", "");
		}
		// The date is not null-checked here, so the Community passed in must carry a date.
		values.put("date", comm.getDate().getTime());
		return values;
	}
	
	/**
	 * No id is put. A date is required, since getTime() is called on it without a check, but the
	 * postponed-match date may be absent and is then stored as "".
	 */
	public static ContentValues addMatch(Match m) {
		ContentValues values = new ContentValues();
		values.put("ref", m.getRef());
		values.put("journee", m.getJournee());
		values.put("date", m.getDate().getTime());
		values.put("clubDomicile", m.getClubDomicile());
		values.put("clubExterieur", m.getClubExterieur());
		values.put("nbButClubDomicile", m.getNbButClubDomicile());
		values.put("nbButClubExterieur", m.getNbButClubExterieur());
		if (m.getDateMatchReporte() != null){
			values.put("dateMatchReporte", m.getDateMatchReporte().getTime());
		}
		else{
			values.put("dateMatchReporte", "");
		}
		values.put("tv", m.getTv());
		values.put("competition", m.getCompetition());
		return values;
	}
	
	/**
	 * Both date and lastComment have getTime() called without a null check, so a Poll must carry
	 * both; the model's id is stored as the row id.
	 */
	public static ContentValues addPoll(Poll poll) {
		ContentValues values = new ContentValues();
		values.put("id", poll.getId());
		values.put("user", poll.getUser());
		values.put("title", poll.getTitle());
		values.put("date", poll.getDate().getTime());
		values.put("lastComment", poll.getLastComment().getTime());
		values.put("iLikeNum", poll.getiLikeNum());
		values.put("iDislikeNum", poll.getiDislikeNum());
		values.put("iDontcareNum", poll.getiDontcareNum());
		values.put("nbComments", poll.getNbComments());
		return values;
	}
	
	/**
	 * Writes idPoll, the column that pollcomment item Uris filter on; link is put as returned,
	 * with no "" fallback.
	 */
	public static ContentValues addPollComment(Comment comment) {
		ContentValues values = new ContentValues();
		values.put("id", comment.getId());
		values.put("idPoll", comment.getIdPoll());
		values.put("user", comment.getUser());
		values.put("message", comment.getMessage());
		values.put("date", comment.getDate().getTime());
		values.put("link", comment.getLink());
		return values;
	}
	
	/**
	 * The club's idClub value goes into the id column, so for rank/N, N is the club id. The idClub
	 * column listed in projection_table stays unset by this builder.
	 */
	public static ContentValues addRank(Club club) {
		ContentValues values = new ContentValues();
		values.put("id", club.getIdClub());
		values.put("nom", club.getNom());
		values.put("rang", club.getRang());
		values.put("pts", club.getPts());
		values.put("j", club.getJ());
		values.put("g", club.getG());
		values.put("n", club.getN());
		values.put("p", club.getP());
		values.put("bm", club.getBm());
		values.put("be", club.getBe());
		values.put("diff", club.getDiff());
		return values;
	}
	
	/**
	 * No id key is written. A missing tweet date becomes "" instead of a millisecond value.
	 */
	public static ContentValues addTweet (Tweet tweet){
		ContentValues values = new ContentValues();
		values.put("user", tweet.getUser());
		values.put("text", tweet.getText());
		if (tweet.getDate()!=null){
			values.put("date", tweet.getDate().getTime());
		}
		else{
			values.put("date", "");
		}
		return values;
	}
	
	/**
	 * getMatchRef fills idMatch, which links the incident to the match number used by incident/N
	 * Uris.
	 */
	public static ContentValues addIncident (Incident incident){
		ContentValues values = new ContentValues();
		values.put("idMatch", incident.getMatchRef());
		values.put("type", incident.getType());
		values.put("info", incident.getInfo());
		values.put("player", incident.getPlayer());
		values.put("playerOut", incident.getPlayerOut());
		values.put("minute", incident.getMinute());
		values.put("team", incident.getTeam());
		return values;
	}
	
	/**
	 * The date must be present, because getTime() is called without a check. All six link columns
	 * are always written, and a null link is put as null.
	 */
	public static ContentValues addVideo (Video video){
		ContentValues values = new ContentValues();
		
		values.put("title", video.getTitle());
		values.put("description", video.getDescription());
		values.put("date", video.getDate().getTime());
		values.put("thumbnail", video.getThumbnail());
		values.put("category", video.getCategory());
		
		values.put("link1", video.getLink1());
		values.put("link2", video.getLink2());
		values.put("link3", video.getLink3());
		values.put("link4", video.getLink4());
		values.put("link5", video.getLink5());
		values.put("link6", video.getLink6());
		
		return values;
	}
	
	
}
