/*
 * Holds one tweet's user, text and date, set once in the constructor and only read through
 * getters.
 */
package com.raldebex.marseille.models;

import java.util.Date;

/**
 * Tweet
 */
public class Tweet {

    /** Class attributes **/
    private String user;
    private String text;
    private Date date;

    /** Constructor **/
    public Tweet(String user, String text, Date date) {
        this.user = user;
        this.text = text;
        this.date = date;
    }

    /** Getters **/
    public String getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

}
