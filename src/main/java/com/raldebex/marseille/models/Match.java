/*
 * Holds one fixture between two clubs: a ref, a journee label, a date, the Integer counts
 * nbButClubDomicile and nbButClubExterieur, a dateMatchReporte date, a tv string and a competition
 * name. The constructor sets every field at once, and each field has a getter and a setter.
 * compareTo orders fixtures by date, so a list of them can be sorted chronologically.
 */
package com.raldebex.marseille.models;

import java.util.Date;

/**
 * @overview
 * Match class represents a game between a home club and an away club.
 *
 */
public class Match implements Comparable<Match> {

    /** Class attributes **/
    private Integer ref;
    private String journee;
    private Date date;
    private String clubDomicile;
    private String clubExterieur;
    private Integer nbButClubDomicile;
    private Integer nbButClubExterieur;
    private Date dateMatchReporte;
    private String tv;
    private String competition;

    /** Constructor **/
    public Match(Integer ref, String journee, Date date, String clubDomicile, String clubExterieur,
                 Integer nbButClubDomicile, Integer nbButClubExterieur, Date dateMatchReporte, String tv,
                 String competition) {
        // Arguments are stored as given. The Date arguments stay the caller's own objects, so
        // changing one later through the caller's reference also moves this match in any ordering.
        this.ref = ref;
        this.journee = journee;
        this.date = date;
        this.clubDomicile = clubDomicile;
        this.clubExterieur = clubExterieur;
        this.nbButClubDomicile = nbButClubDomicile;
        this.nbButClubExterieur = nbButClubExterieur;
        this.dateMatchReporte = dateMatchReporte;
        this.tv = tv;
        this.competition = competition;
    }

    /** Getters and Setters **/
    public Integer getRef() {
        return ref;
    }

    public void setRef(Integer ref) {
        this.ref = ref;
    }

    public String getJournee() {
        return journee;
    }

    public void setJournee(String journee) {
        this.journee = journee;
    }

    /**
     * Returns the stored Date object itself, which compareTo relies on. Altering it in place
     * changes this match's sort position.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getClubDomicile() {
        return clubDomicile;
    }

    public void setClubDomicile(String clubDomicile) {
        this.clubDomicile = clubDomicile;
    }

    public String getClubExterieur() {
        return clubExterieur;
    }

    public void setClubExterieur(String clubExterieur) {
        this.clubExterieur = clubExterieur;
    }

    public Integer getNbButClubDomicile() {
        return nbButClubDomicile;
    }

    public void setNbButClubDomicile(Integer nbButClubDomicile) {
        this.nbButClubDomicile = nbButClubDomicile;
    }

    public Integer getNbButClubExterieur() {
        return nbButClubExterieur;
    }

    public void setNbButClubExterieur(Integer nbButClubExterieur) {
        this.nbButClubExterieur = nbButClubExterieur;
    }

    public Date getDateMatchReporte() {
        return dateMatchReporte;
    }

    public void setDateMatchReporte(Date dateMatchReporte) {
        this.dateMatchReporte = dateMatchReporte;
    }

    public String getTv() {
        return tv;
    }

    public void setTv(String tv) {
        this.tv = tv;
    }

    public String getCompetition() {
        return competition;
    }

    public void setCompetition(String competition) {
        this.competition = competition;
    }

    /* Compare two matches depending on their dates */
    @Override
    public int compareTo(Match other) {

        /** Comparing dates **/
        Date a = this.date;
        // Only date decides the order; dateMatchReporte is ignored, so a match that also has that
        // second date still sorts by its first. Both dates must be non-null, because equals and
        // after are called on this match's date and after reads the other one.
        Date b = other.getDate();

        if(a.equals(b)) {
            return 0;
        } else if (a.after(b)){
            return 1;
        } else {
            return -1;
        }
    }

}
