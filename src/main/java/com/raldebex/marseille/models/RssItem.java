package com.raldebex.marseille.models;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * RssItem represents one news article of the feeds: its title, text, publication date,
 * link, source site and image.
 */
public class RssItem implements Comparable<RssItem> {

    /** Class attributes **/
    private String title;
    private String description;
    /**
     * The empty constructor leaves pubDate null. It must be set before getDisplayDate or
     * compareTo, which both throw on null.
     */
    private Date pubDate;
    private String link;
    private String site;
    private String image;

    /** Constructors **/

    /* Empty constructor */
    public RssItem(){}

    /* Custom constructor */
    public RssItem(String title, String description, Date pubDate, String link, String site, String image) {
        this.title = title;
        this.description = description;
        this.pubDate = pubDate;
        this.link = link;
        this.site = site;
        this.image = image;
    }

    /** Getters and Setters **/
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /* The publication date as shown in the lists, e.g. "12/12/2026 20:45" */
    public String getDisplayDate() {
        // A new formatter is made on each call, using the default time zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(pubDate);
    }

    /* Compare two articles depending on their publication dates, most recent first */
    @Override
    public int compareTo(RssItem other) {

        /** Comparing dates **/
        Date a = this.pubDate;
        Date b = other.getPubDate();

        // Newest first. Equal dates give 0, so a stable sort keeps their incoming order.
        if(a.equals(b)) {
            return 0;
        } else if (a.after(b)){
            return -1;
        } else {
            return 1;
        }
    }

}
