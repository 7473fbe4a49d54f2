/*
 * Holds one ranking row as values set once in the constructor and read back through getters; no
 * setter changes them afterwards.
 */
package com.raldebex.marseille.models;

/**
 * Club represents one line of the league ranking.
 */
public class Club {

    /** Class attributes **/
    private int idClub;
    private String nom;
    private int rang;
    private int pts;
    private int j;
    private int g;
    private int n;
    private int p;
    private int bm;
    private int be;
    /**
     * Stored as given, not computed from the other fields.
     */
    private int diff;

    /** Constructor **/
    public Club(int idClub, String nom, int rang, int pts, int j, int g, int n, int p, int bm, int be, int diff) {
        // The constructor takes the values in field order and does no checks.
        this.idClub = idClub;
        this.nom = nom;
        this.rang = rang;
        this.pts = pts;
        this.j = j;
        this.g = g;
        this.n = n;
        this.p = p;
        this.bm = bm;
        this.be = be;
        this.diff = diff;
    }

    /** Getters **/

    /* An int, so the ranking's comparison with Integer.valueOf("200") compares values */
    public int getIdClub() {
        return idClub;
    }

    public String getNom() {
        return nom;
    }

    public int getRang() {
        return rang;
    }

    public int getPts() {
        return pts;
    }

    public int getJ() {
        return j;
    }

    public int getG() {
        return g;
    }

    public int getN() {
        return n;
    }

    public int getP() {
        return p;
    }

    public int getBm() {
        return bm;
    }

    public int getBe() {
        return be;
    }

    public int getDiff() {
        return diff;
    }

}
