/*
 * Downloads an Atom-style feed page with Jsoup for the app's language and a step number. It turns
 * each entry element into an RssItem holding cleaned title and content text, publication date,
 * alternate link, enclosure image and source site. An entry that fails at any step is skipped, so
 * the returned list may be shorter than the feed, or empty.
 */
package com.raldebex.marseille.parsers;

import android.content.Context;

import com.raldebex.marseille.models.RssItem;
import com.raldebex.marseille.utils.Html2Text;
import com.raldebex.marseille.utils.StringUtils;
import com.raldebex.marseille.utils.Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsParser {
	
	/**
	 * Return the news of the given feed step
	 * @param context
	 *            the context used to get the language
	 * @param etape
	 *            the feed step appended to the feed URL
	 * @return the list of news
	 * @throws IOException
	 */
	public static List<RssItem> getArticles(Context context, int etape) throws IOException {
		List<RssItem> mArticles = new ArrayList<RssItem>();

		// The URL embeds the language code and the step. Jsoup waits up to 5000 ms, and a network
		// failure here reaches the caller as IOException, unlike per-entry errors.
		Document doc = Jsoup.connect("http://feeds.example/selfoss/rss/om-" + Util.getLanguage(context) + "-" + etape + ".xml")
									.userAgent("<Marseille Foot News>")
									.timeout(5000)
									.get();

		Elements items = doc.select("entry");

		RssItem item;
		// read items
		for (Element itemElement : items) {
			// An exception inside one entry is caught below, and only that entry is dropped.
			// Examples are a missing title or content element, or a date that does not parse.
			try {
				Elements titleE = itemElement.select("title");
				// Text goes through CDATA stripping, HTML-to-text conversion and entity
				// unescaping. Newlines and tabs are then removed rather than turned into spaces.
				String title = StringUtils.unescapeHTML(Html2Text.htmlText(Html2Text.stripCDATA(titleE.get(0).text()))).replace("\n", "").replace("\t", "");
				String desc = StringUtils.unescapeHTML(Html2Text.htmlText(itemElement.select("content").get(0).text())).replace("\n", "").replace("\t", "");
				String dateString = itemElement.select("published").text();
				SimpleDateFormat formatter;
				formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'z");
				// The pattern expects a literal Z after the seconds, followed by a time zone
				// token. A string that does not match throws ParseException.
				Date pubDate = formatter.parse(dateString);
				String link = null;
				for (Element el : itemElement.select("link")) {
					// Only the first link with rel="alternate" is kept; later ones are ignored
					// because link is no longer null.
					if(link == null && el.attr("rel").equals("alternate")){
						link = el.attr("href");
					}
				}
				Elements elImg = itemElement.select("enclosure");
				String image = null;
				if(elImg != null && elImg.size() > 0){
					image = elImg.get(0).attr("url");
				}
				String site = "";
				// A second title element, when present, supplies the site name.
				if (titleE.size() > 1 && titleE.get(1) != null){
					site  = StringUtils.unescapeHTML(Html2Text.htmlText(Html2Text.stripCDATA(titleE.get(1).text()))).replace("\n", "").replace("\t", "");
				}
				// fall back to the host of the link
				if(site.equals("")){
					String[] splitURL = link.split("/");
					if(splitURL.length > 2){
						site = splitURL[2];
					}
				}
	
				item = new RssItem();
				item.setTitle(title);
				item.setDescription(desc);
				item.setPubDate(pubDate);
				item.setSite(site);
				item.setLink(link);
				item.setImage(image);
	
				mArticles.add(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mArticles;
	}
}
