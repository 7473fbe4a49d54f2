package com.raldebex.marseille.models;

import java.util.Date;

/**
 * Alert represents a message sent by the alerts server, with an optional link to open.
 */
public class Alert {

    /** Class attributes **/
    private String message;
    private String url;

    /** Constructor: the server sends an id and a date with each alert; only the message and link are shown **/
    public Alert(String id, Date date, String message, String url) {
        this.message = message;
        // A null url means the alert has no link, and its dialog then gets no open button.
        this.url = url;
    }

    /** Getters **/
    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

}
