/*
 * Holds one poll with its id, user, title, creation date, the date of its latest comment, three
 * vote counters and a comment count. compareTo orders polls so that a sort shows the most recently
 * commented poll first.
 */
package com.raldebex.marseille.models;

import java.util.Date;

/**
 * Poll
 */
public class Poll implements Comparable<Poll> {

    /** Class attributes **/
    private String id;
    private String user;
    private String title;
    private Date date;
    private Date lastComment;
    private Integer iLikeNum;
    private Integer iDislikeNum;
    private Integer iDontcareNum;
    private Integer nbComments;

    /**
     * All nine values are stored as given, with no checks, so any counter may be null.
     */
    public Poll(String id, String user, String title, Date date, Date lastComment, Integer iLikeNum, Integer iDislikeNum, Integer iDontcareNum, Integer nbComments) {
        this.id = id;
        this.user = user;
        this.title = title;
        this.date = date;
        this.lastComment = lastComment;
        this.iLikeNum = iLikeNum;
        this.iDislikeNum = iDislikeNum;
        this.iDontcareNum = iDontcareNum;
        this.nbComments = nbComments;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) { this.date = date; }

    public Date getLastComment() {
        return lastComment;
    }

    public void setLastComment(Date lastComment) {
        this.lastComment = lastComment;
    }

    public Integer getiLikeNum() {
        return iLikeNum;
    }

    public void setiLikeNum(Integer iLikeNum) {
        this.iLikeNum = iLikeNum;
    }

    public Integer getiDislikeNum() {
        return iDislikeNum;
    }

    public void setiDislikeNum(Integer iDislikeNum) {
        this.iDislikeNum = iDislikeNum;
    }

    public Integer getiDontcareNum() {
        return iDontcareNum;
    }

    public void setiDontcareNum(Integer iDontcareNum) {
        this.iDontcareNum = iDontcareNum;
    }

    public Integer getNbComments() {
        return nbComments;
    }

    public void setNbComments(Integer nbComments) {
        this.nbComments = nbComments;
    }

    /* Compare two polls depending on their last comment dates, most recent first */
    @Override
    public int compareTo(Poll other) {

        /** Comparing dates **/
        Date a = this.lastComment;
        // Only lastComment decides the order; the creation date is ignored. Both lastComment
        // values must be non-null, because equals and after are called on them.
        Date b = other.getLastComment();

        if(a.equals(b)) {
            return 0;
        } else if (a.after(b)){
            // The signs are the reverse of Match: a poll last commented one hour after another
            // gives -1 and sorts ahead of it. Collections.sort therefore yields the newest
            // activity first.
            return -1;
        } else {
            return 1;
        }
    }

}
