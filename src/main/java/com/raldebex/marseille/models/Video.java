package com.raldebex.marseille.models;

import java.util.Date;

/**
 * Video represents a video of a category feed, with its links for up to six qualities
 * (link1 the lowest, link6 the highest).
 */
public class Video {

    /** Class attributes **/
    private String title;
    private String description;
    private Date date;
    private String thumbnail;
    private String category;
    private String link1;
    private String link2;
    private String link3;
    private String link4;
    private String link5;
    private String link6;

    /** Constructor **/
    public Video(String title, String description, Date date, String thumbnail, String category,
                 String link1, String link2, String link3, String link4, String link5, String link6) {
        // Links are kept as given; any of them may be null, and getHtmlLink skips the null ones.
        this.title = title;
        this.description = description;
        this.date = date;
        this.thumbnail = thumbnail;
        this.category = category;
        this.link1 = link1;
        this.link2 = link2;
        this.link3 = link3;
        this.link4 = link4;
        this.link5 = link5;
        this.link6 = link6;
    }

    /** Getters **/
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getCategory() {
        return category;
    }

    public String getLink1() {
        return link1;
    }

    public String getLink2() {
        return link2;
    }

    public String getLink3() {
        return link3;
    }

    public String getLink4() {
        return link4;
    }

    public String getLink5() {
        return link5;
    }

    public String getLink6() {
        return link6;
    }

    /**
     * The link of the given quality (1 to 6); when the video has none for that quality,
     * the best lower quality it has. Null when there is none at or below it.
     */
    public String getHtmlLink(int quality) {
        // Counts down from the requested quality, so quality 4 with only link1 and link2 set gives
        // link2. Above 6 the first steps match no case and fall through to link6; 0 or below
        // returns null at once.
        for (int q = quality; q >= 1; q--) {
            String link = null;
            switch (q) {
                case 1: link = link1; break;
                case 2: link = link2; break;
                case 3: link = link3; break;
                case 4: link = link4; break;
                case 5: link = link5; break;
                case 6: link = link6; break;
            }
            // Only null counts as missing; an empty string is returned as the link.
            if (link != null) {
                return link;
            }
        }
        return null;
    }

}
