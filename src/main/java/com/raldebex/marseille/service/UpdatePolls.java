/*
 * Keeps a sorted list of polls in static fields. The list is loaded from a content provider,
 * refreshed from an HTTPS endpoint that returns XML, and written back to the provider on a
 * background thread. getList tries memory first, then the local database, then the network.
 * synchronization and morePolls both parse the reply through parseData: the first replaces the
 * cache and its timestamp, and the second appends a further page. addPoll, addVote and addAbuse
 * send a GET request with the session cookie and turn the first line of the reply into a message
 * for the caller. Every network call here blocks the calling thread, so these methods must run off
 * the Android main thread.
 */
package com.raldebex.marseille.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.AccountsActivity;
import com.raldebex.marseille.database.DataProvider;
import com.raldebex.marseille.models.Poll;
import com.raldebex.marseille.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cette classe contient les méthodes permettant la mise à jour de la liste des sondages et des votes.
 *
 */
public class UpdatePolls {

    /**
     * Poll cache shared by every method here. Null means it is not loaded yet, while an empty
     * non-null list counts as loaded for getList.
     */
    public static List<Poll> listPoll;
    /**
     * Time of the last network refresh that returned at least one poll. Only synchronization sets
     * it, so a failed or empty refresh leaves needSynchronization returning true.
     */
    public static Date lastUpdate;
    /**
     * Refresh interval in milliseconds: 10000 is 10 seconds.
     */
    public static int timeToUpdate = 10000;

    public static boolean needSynchronization(Context context) {
        Date currentDate = new Date();
        // True when no refresh has happened yet or strictly more than timeToUpdate ms have passed.
        // With lastUpdate at 1000 and an interval of 10000, a check at 11000 gives false and one
        // at 11001 gives true.
        return ((UpdatePolls.lastUpdate == null) || (currentDate.getTime() > UpdatePolls.lastUpdate.getTime() + UpdatePolls.timeToUpdate)) ? true : false;
    }

    public static List<Poll> getList(Context context) throws Exception {

        // Any cached list, even an empty one, is returned without touching the database or the
        // network.
        if(listPoll != null) return listPoll;

        getFromDatabase(context);
        // An empty database result falls through to the network, so an empty poll table still
        // leads to a fetch.
        if(listPoll != null && listPoll.size() > 0) return listPoll;

        // Exceptions from synchronization reach the caller. If the server sends no polls, the
        // empty list left by getFromDatabase is what gets returned.
        synchronization(context);
        if(listPoll != null) return listPoll;

        return null;
    }

    /**
     * Rebuilds listPoll from every row of the poll table and sorts it by Poll's natural order. On
     * a read failure the cache is set back to null and a localized exception is thrown, and the
     * cursor is closed in every case.
     */
    public static void getFromDatabase(Context context) throws Exception {

        Log.i("Marseille Foot News", "Get Poll from DB");
        try {
            Cursor cursor = context.getContentResolver().query(DataProvider.URI_POLL, DataProvider.projection_poll, null, null, null);

            // The cache is replaced before the loop, so other readers can see a partly filled list
            // while rows are read.
            listPoll = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {

                    String id = (cursor.getString(cursor.getColumnIndex("id")) != null) ? cursor.getString(cursor.getColumnIndex("id")) : null;

                    String user = (cursor.getString(cursor.getColumnIndex("user")) != null) ? cursor.getString(cursor.getColumnIndex("user")) : null;

                    String title = (cursor.getString(cursor.getColumnIndex("title")) != null) ? cursor.getString(cursor.getColumnIndex("title")) : null;

                    Long date = cursor.getLong(cursor.getColumnIndex("date"));
                    Date dateValue = new Date(date);

                    Long lastComment = cursor.getLong(cursor.getColumnIndex("lastComment"));
                    Date lastCommentValue = new Date(lastComment);

                    // The column is tested as a string first so that a NULL value gives a null
                    // Integer instead of the 0 that getInt would return.
                    Integer iLikeNum = (cursor.getString(cursor.getColumnIndex("iLikeNum")) != null) ? cursor.getInt(cursor.getColumnIndex("iLikeNum")) : null;

                    Integer iDislikeNum = (cursor.getString(cursor.getColumnIndex("iDislikeNum")) != null) ? cursor.getInt(cursor.getColumnIndex("iDislikeNum")) : null;

                    Integer iDontcareNum = (cursor.getString(cursor.getColumnIndex("iDontcareNum")) != null) ? cursor.getInt(cursor.getColumnIndex("iDontcareNum")) : null;

                    Integer nbComments = (cursor.getString(cursor.getColumnIndex("nbComments")) != null) ? cursor.getInt(cursor.getColumnIndex("nbComments")) : null;

                    Poll poll = new Poll(id, user, title, dateValue, lastCommentValue, iLikeNum, iDislikeNum, iDontcareNum, nbComments);
                    listPoll.add(poll);
                }

                Collections.sort(listPoll);

            } catch (Exception e) {
                listPoll = null;
                e.printStackTrace();
                Log.e("Marseille Foot News", "Failed to get the Poll in the database.");
                throw new Exception(context.getResources().getString(R.string.error_get_polls_database));
            } finally {
                cursor.close();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Marseille Foot News", "Failed to get the Poll in the database.");
            throw new Exception(context.getResources().getString(R.string.error_get_polls_database));
        }
    }

    /**
     * Writes the cache back on a new thread and returns at once, so the caller cannot wait for the
     * result. Failures are only logged.
     */
    public static void saveDatabase(final Context context) throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("Marseille Foot News", "Save Poll in the DB");
                try {
                    // All stored polls are deleted first, so the table then holds only what the
                    // loop below inserts, or fewer rows if an insert throws.
                    context.getContentResolver().delete(DataProvider.URI_POLL, null, null);

                    // listPoll is read when the thread runs, not when saveDatabase was called, so
                    // a list swapped in meanwhile is the one saved.
                    for (Poll c : listPoll) {
                        context.getContentResolver().insert(DataProvider.URI_POLL, DataProvider.addPoll(c));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Marseille Foot News", "Failed to save the Poll in the database.");
                }
            }
        }).start();
    }

    /**
     * Turns each poll element into a Poll, in document order. id, user, title and the four counts
     * must be present with text, or a NullPointerException or NumberFormatException escapes to the
     * caller. Both dates are optional.
     */
    private static ArrayList<Poll> parseData(NodeList items) {

        Element item, idElement;
        ArrayList<Poll> listPoll = new ArrayList<Poll>();

        for (int i = 0; i < items.getLength(); i++) {
            item = (Element) items.item(i);

            // Only the first descendant with each tag name is used.
            idElement = (Element) item.getElementsByTagName("id").item(0);
            Element userElement = (Element) item.getElementsByTagName("user").item(0);
            Element titleElement = (Element) item.getElementsByTagName("title").item(0);
            Element dateElement = (Element) item.getElementsByTagName("date").item(0);
            Element lastCommentElement = (Element) item.getElementsByTagName("lastComment").item(0);
            Element iLikeNumElement = (Element) item.getElementsByTagName("iLikeNum").item(0);
            Element iDislikeNumElement = (Element) item.getElementsByTagName("iDislikeNum").item(0);
            Element iDontcareNumElement = (Element) item.getElementsByTagName("iDontcareNum").item(0);
            Element nbCommentsElement = (Element) item.getElementsByTagName("nbComments").item(0);

            String id = idElement.getFirstChild().getNodeValue();

            String user = userElement.getFirstChild().getNodeValue();
            // Text split over several child nodes is joined back together. For example, "Foo "
            // followed by a CDATA section "bar" gives "Foo bar".
            if(userElement.getChildNodes().getLength() > 1) {
                Node nodenext = userElement.getFirstChild().getNextSibling();
                while(nodenext != null) {
                    user = user + nodenext.getNodeValue();
                    nodenext = nodenext.getNextSibling();
                }
            }

            String title = titleElement.getFirstChild().getNodeValue();
            if(titleElement.getChildNodes().getLength() > 1) {
                Node nodenext = titleElement.getFirstChild().getNextSibling();
                while(nodenext != null) {
                    title = title + nodenext.getNodeValue();
                    nodenext = nodenext.getNextSibling();
                }
            }

            Date date = null;
            // A missing element, an element with no child, or an empty text leaves the date null.
            if ((dateElement != null) && (dateElement.getFirstChild() != null) && !dateElement.getFirstChild().getNodeValue().equals("")) {
                // Parsed by the deprecated Date(String) constructor, which follows Date.parse
                // rules and throws IllegalArgumentException on text it cannot read.
                date = new Date(dateElement.getFirstChild().getNodeValue());
            }
            Date lastComment = null;
            if ((lastCommentElement != null) && (lastCommentElement.getFirstChild() != null) && !lastCommentElement.getFirstChild().getNodeValue().equals("")) {
                lastComment = new Date(lastCommentElement.getFirstChild().getNodeValue());
            }
            // Integer.valueOf rejects blank or non-numeric text with a NumberFormatException.
            int iLikeNum = Integer.valueOf(iLikeNumElement.getFirstChild().getNodeValue());
            int iDislikeNum = Integer.valueOf(iDislikeNumElement.getFirstChild().getNodeValue());
            int iDontcareNum = Integer.valueOf(iDontcareNumElement.getFirstChild().getNodeValue());
            int nbComments = Integer.valueOf(nbCommentsElement.getFirstChild().getNodeValue());

            Poll poll = new Poll(id, user, title, date, lastComment, iLikeNum, iDislikeNum, iDontcareNum, nbComments);

            listPoll.add(poll);
        }

        return listPoll;
    }

    /**
     * Méthode permettant de synchroniser la liste de sondages stockée localement avec celle de l'application RaldeBex
     */
    public static void synchronization(Context context) throws Exception {

        // Fetches the full poll list for the user's language. The cache is replaced only when the
        // reply holds at least one poll; lastUpdate is then stamped and the database save is
        // started. Any failure, including a non-200 status, ends in one exception with a localized
        // message, and the original error is only printed.
        Log.i("Marseille Foot News", "Synchronization of the Polls");

        InputStream is = null;
        URL url = null;
        HttpsURLConnection urlConnection = null;
        try {
            url = new URL("https://polls-api.example/secure/getPolls?api_version=2&club=om&language=" + Util.getLanguage(context));

            // The cast requires an https URL. The connection is made by getResponseCode, on the
            // calling thread.
            urlConnection = (HttpsURLConnection) url.openConnection();

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                ArrayList<Poll> listPolls = new ArrayList<Poll>();
                is = urlConnection.getInputStream();
                DocumentBuilder build = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = build.parse(is);
                Element rootElement = doc.getDocumentElement();
                // getElementsByTagName searches all descendants of the root, not only its direct
                // children.
                NodeList items = rootElement.getElementsByTagName("poll");

                if (items.getLength() > 0)
                    listPolls = parseData(items);

                // An empty reply keeps the old cache and lastUpdate, so the next
                // needSynchronization check still asks for a refresh.
                if(listPolls != null && listPolls.size() > 0) {

                    lastUpdate = new Date();
                    listPoll = new ArrayList<Poll>();
                    listPoll.addAll(listPolls);
                    Collections.sort(listPoll);

                    saveDatabase(context);
                }
            } else {
                Log.e("Marseille Foot News", "Failed to Synchronize the Polls");
                throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));
            }

        } catch(Exception e) {
            Log.e("Marseille Foot News", "Failed to Synchronize the Polls");
            e.printStackTrace();
            throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));
        }

    }

    /**
     * Requests a further page, sending nb as the min parameter, and appends that page after the
     * existing polls. The page is sorted on its own, so the combined list is not re-sorted as a
     * whole. lastUpdate and the database are left unchanged. listPoll must already be non-null,
     * because copying a null list fails and surfaces as the localized error.
     */
    public static void morePolls(Context context, int nb) throws Exception {

        Log.i("Marseille Foot News", "MorePolls");

        InputStream is = null;
        URL url = null;
        HttpsURLConnection urlConnection = null;
        try {
            url = new URL("https://polls-api.example/secure/getPolls?api_version=2&club=om&language=" + Util.getLanguage(context) + "&min=" + nb);

            urlConnection = (HttpsURLConnection) url.openConnection();

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                ArrayList<Poll> listPolls = new ArrayList<Poll>();
                is = urlConnection.getInputStream();
                DocumentBuilder build = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = build.parse(is);
                Element rootElement = doc.getDocumentElement();
                NodeList items = rootElement.getElementsByTagName("poll");

                if (items.getLength() > 0)
                    listPolls = parseData(items);

                // As in synchronization, an empty page leaves the cache as it was.
                if(listPolls != null && listPolls.size() > 0) {

                    Collections.sort(listPolls);
                    // added to a copy: the save thread may still be iterating over the current list
                    List<Poll> listMore = new ArrayList<Poll>(listPoll);
                    listMore.addAll(listPolls);
                    listPoll = listMore;
                }

            } else {
                Log.e("Marseille Foot News", "Failed to add more Polls");
                throw new Exception(context.getResources().getString(R.string.error_add_more_polls));
            }

        } catch(Exception e) {
            Log.e("Marseille Foot News", "Failed to add more Polls");
            throw new Exception(context.getResources().getString(R.string.error_add_more_polls));
        }
    }

    /**
     * Creates a poll on the server and returns "" on success, a localized error message, or
     * "unknown" after opening the accounts screen. Errors are never thrown to the caller.
     */
    public static String addPoll(Context context, String title, String device) {

        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Null arguments are sent as empty values rather than left out.
            if (title != null) {
                params.add(new BasicNameValuePair("title", title));
            } else {
                params.add(new BasicNameValuePair("title", ""));
            }
            if (device != null) {
                params.add(new BasicNameValuePair("device", device));
            } else {
                params.add(new BasicNameValuePair("device", ""));
            }
            params.add(new BasicNameValuePair("club", "om"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));

            // Joins the pairs as name=value separated by &, form-encoded in UTF-8. For example,
            // title "Who wins?" and device "x" give
            // title=Who+wins%3F&device=x&club=om&language=....
            String paramString = URLEncodedUtils.format(params, "UTF-8");

            HttpGet httpGet = new HttpGet("https://polls-api.example/secure/addPoll?" + paramString);
            httpGet.setHeader("Cookie", Util.getCookie(context));
            HttpResponse response = httpclient.execute(httpGet);
            // Only the first line of the body is read. On an empty body readLine returns null,
            // contains then throws, and the catch reports a save error.
            String server_response = new BufferedReader(new InputStreamReader(response.getEntity().getContent())).readLine();

            // The checks run in this order, so a line containing both "banish" and "failed"
            // reports the ban. Any line matching none of them counts as success.
            if(server_response.contains("banish")) return context.getResources().getString(R.string.error_banish);
            else if (server_response.contains("user unknown") || server_response.contains("not logged in")) {
                context.startActivity(new Intent(context, AccountsActivity.class));
                return "unknown";
            } else if (server_response.contains("failed")) return context.getResources().getString(R.string.error_save);
            else return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any network or parsing error is reported as the generic save error.
            return context.getResources().getString(R.string.error_save);
        }
    }

    /**
     * Sends a vote with the same request, cookie and reply handling as addPoll. The score goes as
     * its decimal text: pollId "42" and score 1 give pollId=42&score=1&club=om&language=....
     */
    public static String addVote(Context context, String pollId, Integer score) {

        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (pollId != null) {
                params.add(new BasicNameValuePair("pollId", pollId));
            } else {
                params.add(new BasicNameValuePair("pollId", ""));
            }
            if (score != null) {
                params.add(new BasicNameValuePair("score", score.toString()));
            } else {
                params.add(new BasicNameValuePair("score", ""));
            }
            params.add(new BasicNameValuePair("club", "om"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));

            String paramString = URLEncodedUtils.format(params, "UTF-8");

            HttpGet httpGet = new HttpGet("https://polls-api.example/secure/addVote?" + paramString);
            httpGet.setHeader("Cookie", Util.getCookie(context));
            HttpResponse response = httpclient.execute(httpGet);
            String server_response = new BufferedReader(new InputStreamReader(response.getEntity().getContent())).readLine();

            if(server_response.contains("banish")) return context.getResources().getString(R.string.error_banish);
            else if (server_response.contains("user unknown") || server_response.contains("not logged in")) {
                context.startActivity(new Intent(context, AccountsActivity.class));
                return "unknown";
            } else if (server_response.contains("failed")) return context.getResources().getString(R.string.error_save);
            else return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
    }

    /**
     * Reports a poll for abuse, sending only pollId, club and language, and maps the reply the
     * same way as addPoll.
     */
    public static String addAbuse(Context context, String pollId) {

        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (pollId != null) {
                params.add(new BasicNameValuePair("pollId", pollId));
            } else {
                params.add(new BasicNameValuePair("pollId", ""));
            }
            params.add(new BasicNameValuePair("club", "om"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));

            String paramString = URLEncodedUtils.format(params, "UTF-8");

            HttpGet httpGet = new HttpGet("https://polls-api.example/secure/addAbusePoll?" + paramString);
            httpGet.setHeader("Cookie", Util.getCookie(context));
            HttpResponse response = httpclient.execute(httpGet);
            String server_response = new BufferedReader(new InputStreamReader(response.getEntity().getContent())).readLine();

            if(server_response.contains("banish")) return context.getResources().getString(R.string.error_banish);
            else if (server_response.contains("user unknown") || server_response.contains("not logged in")) {
                context.startActivity(new Intent(context, AccountsActivity.class));
                return "unknown";
            } else if (server_response.contains("failed")) return context.getResources().getString(R.string.error_save);
            else return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
    }

}
