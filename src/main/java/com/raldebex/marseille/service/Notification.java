/*
 * Fetches the alert list from the notification server over HTTPS and parses the XML reply into
 * Alert objects. The app version code, club, language and owner are sent as query parameters.
 * Results go into the static listAlerts, which each call replaces with a new list before the
 * request. Readers can therefore see an empty or partly filled list while a call runs or after it
 * fails. The context is also kept in a static field.
 */
package com.raldebex.marseille.service;

import android.content.Context;
import android.util.Log;

import com.raldebex.marseille.models.Alert;
import com.raldebex.marseille.utils.Util;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Notification {

	public static Context context;
	public static List<Alert> listAlerts;

	public static void getAlerts(Context context) {
		Notification.context = context;
		Log.i("Marseille Foot", "check alert");

		listAlerts = new ArrayList<Alert>();

		try {

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// The installed versionCode is read from the package manager. A failure there lands in
			// the generic catch and leaves the list empty.
			pairs.add(new BasicNameValuePair("version", String.valueOf(Notification.context.getPackageManager().getPackageInfo(Notification.context.getPackageName(), 0).versionCode)));
			pairs.add(new BasicNameValuePair("club", "om"));
			pairs.add(new BasicNameValuePair("language", Util.getLanguage(Notification.context)));
			pairs.add(new BasicNameValuePair("appOwner", "topmercato"));
			// The pairs are URL-encoded as UTF-8 form parameters, e.g.
			// version=42&club=om&language=fr&appOwner=topmercato.
			String params = URLEncodedUtils.format(pairs, "UTF-8");
			URL url = new URL("https://alerts.example/secure/notification" + "?" + params);
			Log.d("ALEX", "https://alerts.example/secure/notification" + "?" + params);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			// Only the connect phase is limited to 1000 ms; no read timeout is set here.
			conn.setConnectTimeout(1000);
			// Any status other than 200 leaves listAlerts empty without logging an error.
			if (conn != null && conn.getResponseCode() == 200) {
				InputStream in = conn.getInputStream();
				// Initialisé le parser xml
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// never resolve external entities
				db.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						// Returning an empty source makes every external entity or DTD reference
						// resolve to nothing instead of being fetched.
						return new InputSource(new StringReader(""));
					}
				});
				Document doc = db.parse(in);
				Element docElem = doc.getDocumentElement();
				// Get the alert elements
				NodeList nl = docElem.getElementsByTagName("alert");
				if (nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						Element el = (Element) nl.item(i);
						Element idE = (Element) el.getElementsByTagName("id").item(0);
						Element messageE = (Element) el.getElementsByTagName("message").item(0);
						Element urlE = (Element) el.getElementsByTagName("link").item(0);
						Element dateE = (Element) el.getElementsByTagName("date").item(0);
						// An alert whose id or message has no text throws here. The outer catch
						// then ends the loop, and alerts already added stay in the list.
						String id = idE.getFirstChild().getNodeValue();
						String message = messageE.getFirstChild().getNodeValue();
						// The parser may split the text into several child nodes, for example
						// around entity references or CDATA sections. All sibling values are
						// therefore concatenated into one message.
						if (messageE.getChildNodes().getLength() > 1) {
							Node child = messageE.getFirstChild().getNextSibling();
							while (child != null) {
								message = message + child.getNodeValue();
								child = child.getNextSibling();
							}
						}
						String urlS = null;
						// The link is optional; without it urlS stays null.
						if (urlE != null) {
							urlS = urlE.getFirstChild().getNodeValue();
							if (urlE.getChildNodes().getLength() > 1) {
								Node child = urlE.getFirstChild().getNextSibling();
								while (child != null) {
									urlS = urlS + child.getNodeValue();
									child = child.getNextSibling();
								}
							}
						}
						Date alertDate = null;
						if(dateE != null && dateE.getFirstChild() != null && !dateE.getFirstChild().getNodeValue().equals("")){
							// This uses the legacy Date(String) parser. A format it rejects throws
							// IllegalArgumentException, which ends the loop like other failures.
							alertDate = new Date(dateE.getFirstChild().getNodeValue());
						}
						Alert alert = new Alert(id, alertDate, message, urlS);
						listAlerts.add(alert);
					}
				}
			}
		} catch (SocketTimeoutException ex) {
			Log.e(Notification.class.getName(), ex.getMessage(), ex);
		} catch (Exception ex) {
			Log.e(Notification.class.getName(), ex.getMessage(), ex);
		}
	}
}
