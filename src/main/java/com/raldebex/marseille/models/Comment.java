/*
 * Holds one poll comment, set once in the constructor and read through getters. compareTo orders
 * comments by date, so sorting a list puts them in display order.
 */
package com.raldebex.marseille.models;

import java.util.Date;

/**
 * Comment represents a comment posted on a poll.
 */
public class Comment implements Comparable<Comment> {

    /** Class attributes **/
    private String id;
    private String idPoll;
    private String user;
    private String message;
    private Date date;
    private String link;

    /** Constructor **/
    public Comment(String id, String idPoll, String user, String message, Date date, String link) {
        this.id = id;
        this.idPoll = idPoll;
        this.user = user;
        this.message = message;
        this.date = date;
        this.link = link;
    }

    /** Getters **/
    public String getId() {
        return id;
    }

    public String getIdPoll() {
        return idPoll;
    }

    public String getUser() {
        return user;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }

    public String getLink() {
        return link;
    }

    /* Compare two comments depending on their dates, most recent first */
    @Override
    public int compareTo(Comment other) {

        /** Comparing dates **/
        Date a = this.date;
        // Both comments need a non-null date.
        Date b = other.getDate();

        // Dates equal to the millisecond tie at 0; e.g. this at 10:05 and other at 10:00 gives -1,
        // so this comment sorts first.
        if(a.equals(b)) {
            return 0;
        } else if (a.after(b)){
            return -1;
        } else {
            return 1;
        }
    }

}
