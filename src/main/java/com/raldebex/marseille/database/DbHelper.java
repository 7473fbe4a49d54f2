/*
 * Defines the SQLite schema for the app's local data as table and column name constants plus one
 * CREATE TABLE statement per table, and a SQLiteOpenHelper that builds all nine tables. The
 * constructor opens a writable database at once, so SQLiteOpenHelper runs onCreate (first use) or
 * onUpgrade (version change) during construction. onUpgrade drops every table and rebuilds it
 * through onCreate, so stored rows do not survive a version change. The opened handle is kept in
 * the public db field, and close() releases it. getCount wraps Cursor.getCount with a -1 result on
 * failure.
 */
package com.raldebex.marseille.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

// Manage the local table database
public class DbHelper extends SQLiteOpenHelper
{
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * they differ, which here wipes every table. Raising it is how a change to any CREATE string
     * below reaches devices that already have the database.
     */
    public static final int DATABASE_VERSION	= 112;
    /**
     * Name of the database file. Changing it leaves the old file in place and starts from an empty
     * database built by onCreate.
     */
    public static final String DATABASE_NAME	= "Marseille Foot_db.db";

    public static final String RSS_TABLE			= "rss";
    public static final String RSS_COLUMN_ID		= "id";
    public static final String RSS_COLUMN_TITLE		= "title";
    public static final String RSS_COLUMN_DESCRIPTION		= "description";
    public static final String RSS_COLUMN_LINK		= "link";
    public static final String RSS_COLUMN_SITE		= "site";
    public static final String RSS_COLUMN_PUBDATE	= "pubDate";
    public static final String RSS_COLUMN_IMAGE		= "image";
    /**
     * id is AUTOINCREMENT, so SQLite assigns ids and never reuses one from a deleted row. pubDate
     * is declared INTEGER, so it sorts numerically rather than as text.
     */
    private static final String CREATE_TABLE_RSS	= "CREATE TABLE " + RSS_TABLE +
    		" ("+RSS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            RSS_COLUMN_TITLE + " TEXT," +
            RSS_COLUMN_DESCRIPTION + " TEXT," +
    		RSS_COLUMN_LINK + " TEXT," +
    		RSS_COLUMN_SITE + " TEXT," +
    		RSS_COLUMN_PUBDATE + " INTEGER," +
    		RSS_COLUMN_IMAGE + " TEXT" +
            ");";

    public static final String RANK_TABLE			= "rank";
    public static final String RANK_COLUMN_ID		= "id";
    public static final String RANK_COLUMN_IDCLUB	    = "idClub";
    public static final String RANK_COLUMN_NOM	    = "nom";
    public static final String RANK_COLUMN_RANG	    = "rang";
    public static final String RANK_COLUMN_PTS	    = "pts";
    public static final String RANK_COLUMN_J	    = "j";
    public static final String RANK_COLUMN_G	    = "g";
    public static final String RANK_COLUMN_N	    = "n";
    public static final String RANK_COLUMN_P	    = "p";
    public static final String RANK_COLUMN_BM	    = "bm";
    public static final String RANK_COLUMN_BE	    = "be";
    public static final String RANK_COLUMN_DIFF	    = "diff";
    /**
     * Ranking rows. Every column except nom is INTEGER, so points, counts and goal figures compare
     * and sort as numbers.
     */
    private static final String CREATE_TABLE_RANK	= "CREATE TABLE " + RANK_TABLE +
            " ("+RANK_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            RANK_COLUMN_IDCLUB + " INTEGER," +
            RANK_COLUMN_NOM + " TEXT," +
            RANK_COLUMN_RANG + " INTEGER," +
            RANK_COLUMN_PTS + " INTEGER," +
            RANK_COLUMN_J + " INTEGER," +
            RANK_COLUMN_G + " INTEGER," +
            RANK_COLUMN_N + " INTEGER," +
            RANK_COLUMN_P + " INTEGER," +
            RANK_COLUMN_BM + " INTEGER," +
            RANK_COLUMN_BE + " INTEGER," +
            RANK_COLUMN_DIFF + " INTEGER" +
            ");";

    public static final String MATCH_TABLE			= "match";
    public static final String MATCH_COLUMN_ID		= "id";
    public static final String MATCH_COLUMN_REF		= "ref";
    public static final String MATCH_COLUMN_JOURNEE	    = "journee";
    public static final String MATCH_COLUMN_DATE	    = "date";
    public static final String MATCH_COLUMN_TEAMHOME	    = "clubDomicile";
    public static final String MATCH_COLUMN_TEAMAWAY	    = "clubExterieur";
    public static final String MATCH_COLUMN_NBGOALTEAMHOME  = "nbButClubDomicile";
    public static final String MATCH_COLUMN_NBGOALTEAMAWAY  = "nbButClubExterieur";
    public static final String MATCH_COLUMN_DATEMATCHREPORTE= "dateMatchReporte";
    public static final String MATCH_COLUMN_TV	    = "tv";
    public static final String MATCH_COLUMN_COMPETITION  = "competition";
    /**
     * Each match has two identifiers: id, assigned locally by AUTOINCREMENT, and ref, a separate
     * INTEGER column that the insert supplies. Both date and dateMatchReporte are INTEGER columns.
     */
    private static final String CREATE_TABLE_MATCH	= "CREATE TABLE " + MATCH_TABLE +
            " ("+MATCH_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            MATCH_COLUMN_REF + " INTEGER," +
            MATCH_COLUMN_JOURNEE + " INTEGER," +
            MATCH_COLUMN_DATE + " INTEGER," +
            MATCH_COLUMN_TEAMHOME + " TEXT," +
            MATCH_COLUMN_TEAMAWAY + " TEXT," +
            MATCH_COLUMN_NBGOALTEAMHOME + " INTEGER," +
            MATCH_COLUMN_NBGOALTEAMAWAY + " INTEGER," +
            MATCH_COLUMN_DATEMATCHREPORTE + " INTEGER," +
            MATCH_COLUMN_TV + " TEXT," +
            MATCH_COLUMN_COMPETITION + " TEXT"+
            ");";

    public static final String COMMUNITY_TABLE			= "community";
    public static final String COMMUNITY_COLUMN_ID		= "id";
    public static final String COMMUNITY_COLUMN_USER	= "user";
    public static final String COMMUNITY_COLUMN_MESSAGE	    = "message";
    public static final String COMMUNITY_COLUMN_LINK	    = "link";
    public static final String COMMUNITY_COLUMN_DATE	    = "date";
    /**
     * id is INTEGER PRIMARY KEY without AUTOINCREMENT, so inserts may supply their own id.
     * Inserting an id that already exists fails on the primary key.
     */
    private static final String CREATE_TABLE_COMMUNITY	= "CREATE TABLE " + COMMUNITY_TABLE +
            " ("+COMMUNITY_COLUMN_ID + " INTEGER PRIMARY KEY," +
            COMMUNITY_COLUMN_USER + " TEXT," +
            COMMUNITY_COLUMN_MESSAGE + " TEXT," +
            COMMUNITY_COLUMN_LINK + " TEXT," +
            COMMUNITY_COLUMN_DATE + " INTEGER"+
            ");";

    public static final String TWITTER_TABLE = "twitter";
    public static final String TWITTER_COLUMN_ID = "id";
    public static final String TWITTER_COLUMN_USER   = "user";
    public static final String TWITTER_COLUMN_TEXT    = "text";
    public static final String TWITTER_COLUMN_DATE   = "date";
    /**
     * Unlike community, ids here are assigned by AUTOINCREMENT.
     */
    private static final String CREATE_TABLE_TWITTER = "CREATE TABLE " + TWITTER_TABLE +
            " ("+TWITTER_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            TWITTER_COLUMN_USER + " TEXT," +
            TWITTER_COLUMN_TEXT + " TEXT," +
            TWITTER_COLUMN_DATE + " INTEGER"+
            ");";
    
    public static final String POLL_TABLE			= "poll";
    public static final String POLL_COLUMN_ID		= "id";
    public static final String POLL_COLUMN_USER	= "user";
    public static final String POLL_COLUMN_TITLE	    = "title";
    public static final String POLL_COLUMN_DATE	    = "date";
    public static final String POLL_COLUMN_LASTCOMMENT	    = "lastComment";
    public static final String POLL_COLUMN_ILIKENUM	    = "iLikeNum";
    public static final String POLL_COLUMN_IDISLIKENUM 	= "iDislikeNum";
    public static final String POLL_COLUMN_IDONTCARENUM	= "iDontcareNum";
    public static final String POLL_COLUMN_NBCOMMENTS 	= "nbComments";
    /**
     * id comes from the insert (no AUTOINCREMENT). The three vote counts and nbComments are plain
     * INTEGER columns with no defaults, so they stay NULL unless an insert sets them.
     */
    private static final String CREATE_TABLE_POLL	= "CREATE TABLE " + POLL_TABLE +
            " ("+POLL_COLUMN_ID + " INTEGER PRIMARY KEY," +
            POLL_COLUMN_USER + " TEXT," +
            POLL_COLUMN_TITLE + " TEXT," +
            POLL_COLUMN_DATE + " INTEGER," +
            POLL_COLUMN_LASTCOMMENT + " INTEGER," +
            POLL_COLUMN_ILIKENUM + " INTEGER," +
            POLL_COLUMN_IDISLIKENUM + " INTEGER," +
            POLL_COLUMN_IDONTCARENUM + " INTEGER," +
            POLL_COLUMN_NBCOMMENTS + " INTEGER"+
            ");";

    public static final String POLL_COMMENT_TABLE			= "poll_comment";
    public static final String POLLCOMMENT_COLUMN_ID		= "id";
    public static final String POLLCOMMENT_COLUMN_IDPOLL		= "idPoll";
    public static final String POLLCOMMENT_COLUMN_USER	= "user";
    public static final String POLLCOMMENT_COLUMN_MESSAGE	    = "message";
    public static final String POLLCOMMENT_COLUMN_LINK	    = "link";
    public static final String POLLCOMMENT_COLUMN_DATE	    = "date";
    /**
     * idPoll matches a poll row by value only. No foreign key is declared, so SQLite neither
     * checks that the poll exists nor removes comments when their poll is deleted.
     */
    private static final String CREATE_TABLE_POLL_COMMENT	= "CREATE TABLE " + POLL_COMMENT_TABLE +
            " ("+POLLCOMMENT_COLUMN_ID + " INTEGER PRIMARY KEY," +
            POLLCOMMENT_COLUMN_IDPOLL + " INTEGER," +
            POLLCOMMENT_COLUMN_USER + " TEXT," +
            POLLCOMMENT_COLUMN_MESSAGE + " TEXT," +
            POLLCOMMENT_COLUMN_DATE + " INTEGER," +
            POLLCOMMENT_COLUMN_LINK + " TEXT" +
            ");";

    public static final String INCIDENT_TABLE		= "incident";
    public static final String INCIDENT_COLUMN_ID		= "id";
    public static final String INCIDENT_COLUMN_IDMATCH		= "idMatch";
    public static final String INCIDENT_COLUMN_TYPE	= "type";
    public static final String INCIDENT_COLUMN_INFO	    = "info";
    public static final String INCIDENT_COLUMN_PLAYER	    = "player";
    public static final String INCIDENT_COLUMN_PLAYEROUT	    = "playerOut";
    public static final String INCIDENT_COLUMN_MINUTE	    = "minute";
    public static final String INCIDENT_COLUMN_TEAM	    = "team";
    /**
     * idMatch matches a match row by value only. team is INTEGER, not text, unlike the team
     * columns in the match table.
     */
    private static final String CREATE_TABLE_INCIDENT	= "CREATE TABLE " + INCIDENT_TABLE +
            " ("+INCIDENT_COLUMN_ID + " INTEGER PRIMARY KEY," +
            INCIDENT_COLUMN_IDMATCH + " INTEGER," +
            INCIDENT_COLUMN_TYPE + " TEXT," +
            INCIDENT_COLUMN_INFO + " TEXT," +
            INCIDENT_COLUMN_PLAYER + " TEXT," +
            INCIDENT_COLUMN_PLAYEROUT + " TEXT," +
            INCIDENT_COLUMN_MINUTE + " INTEGER," +
            INCIDENT_COLUMN_TEAM + " INTEGER"+
            ");";

    public static final String TABLE_VIDEO = "video";
    public static final String VIDEO_COLUMN_ID = "id";
    public static final String VIDEO_COLUMN_TITLE = "title";
    public static final String VIDEO_COLUMN_DESCRIPTION   = "description";
    public static final String VIDEO_COLUMN_DATE   = "date";
    public static final String VIDEO_COLUMN_THUMBNAIL    = "thumbnail";
    public static final String VIDEO_COLUMN_CATEGORY   = "category";
    public static final String VIDEO_COLUMN_LINK1    = "link1";
    public static final String VIDEO_COLUMN_LINK2   = "link2";
    public static final String VIDEO_COLUMN_LINK3    = "link3";
    public static final String VIDEO_COLUMN_LINK4   = "link4";
    public static final String VIDEO_COLUMN_LINK5    = "link5";
    public static final String VIDEO_COLUMN_LINK6    = "link6";
    /**
     * This CREATE string is public, while the other eight are private. It is still executed only
     * from onCreate.
     */
    public static final String CREATE_TABLE_VIDEO = "CREATE TABLE " + TABLE_VIDEO +
            " ("+VIDEO_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            VIDEO_COLUMN_TITLE + " TEXT," +
            VIDEO_COLUMN_DESCRIPTION + " TEXT," +
            VIDEO_COLUMN_DATE + " INTEGER," +
            VIDEO_COLUMN_THUMBNAIL + " TEXT," +
            VIDEO_COLUMN_CATEGORY + " TEXT," +
            VIDEO_COLUMN_LINK1 + " TEXT," +
            VIDEO_COLUMN_LINK2 + " TEXT," +
            VIDEO_COLUMN_LINK3 + " TEXT," +
            VIDEO_COLUMN_LINK4 + " TEXT," +
            VIDEO_COLUMN_LINK5 + " TEXT," +
            VIDEO_COLUMN_LINK6 + " TEXT"+
            ");";

	/**
	 * Writable handle opened in the constructor and shared by every user of this helper. It is
	 * closed in close().
	 */
	public SQLiteDatabase db;
	
	/**
	 * Protected, so only subclasses or classes in this package can construct it. Calling
	 * getWritableDatabase here does any schema creation or upgrade on the calling thread, as part
	 * of construction.
	 */
	protected DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		db = getWritableDatabase();
	}

    @Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("Marseille Foot News", "DatabaseHelper onCreate called");
        db.execSQL(CREATE_TABLE_RSS);
        db.execSQL(CREATE_TABLE_RANK);
        db.execSQL(CREATE_TABLE_MATCH);
        db.execSQL(CREATE_TABLE_COMMUNITY);
        db.execSQL(CREATE_TABLE_TWITTER);
        db.execSQL(CREATE_TABLE_POLL);
        db.execSQL(CREATE_TABLE_POLL_COMMENT);
        db.execSQL(CREATE_TABLE_INCIDENT);
        db.execSQL(CREATE_TABLE_VIDEO);
	}

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("Marseille Foot News", "database upgrade requested, ignored.");

		db.execSQL("DROP TABLE IF EXISTS " + RSS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + RANK_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + MATCH_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + COMMUNITY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TWITTER_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + POLL_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + POLL_COMMENT_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + INCIDENT_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO);
 

		// create new tables
		onCreate(db);
	}

    @Override
    public synchronized void close() {
        db.close();
        super.close();
    }

    /**
     * Returns the row count, or -1 when the cursor throws; a null cursor, for example, gives -1
     * through the caught NullPointerException. This lets callers tell a failure from a cursor with
     * 0 rows.
     */
    public int getCount(Cursor c) {
        try {
            return c.getCount();
        }catch (Exception e) {
            Log.e("Marseille Foot News", "database exception: " + e);
        }

        return -1;
    }
}
