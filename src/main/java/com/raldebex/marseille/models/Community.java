package com.raldebex.marseille.models;

import java.util.Date;

/**
 * Community represents a message of the supporters' forum.
 */
public class Community implements Comparable<Community> {

    /** Class attributes **/
    private String id;
    private String user;
    private String message;
    private String link;
    private Date date;

    /** Constructor **/
    public Community(String id, String user, String message, String link, Date date) {
        // Only the date takes part in ordering. Two messages with the same date compare equal
        // whatever their text.
        this.id = id;
        this.user = user;
        this.message = message;
        this.link = link;
        this.date = date;
    }

    /** Getters **/
    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public Date getDate() {
        return date;
    }

    /* Compare two messages depending on their dates, most recent first */
    @Override
    public int compareTo(Community other) {

        /** Comparing dates **/
        Date a = this.date;
        Date b = other.getDate();

        // Newest first, with equal dates giving 0. A null date on either side throws.
        if(a.equals(b)) {
            return 0;
        } else if (a.after(b)){
            return -1;
        } else {
            return 1;
        }
    }

}
