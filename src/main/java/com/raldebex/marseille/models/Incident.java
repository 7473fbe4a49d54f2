/*
 * Holds one game event, tied to a game by matchRef, with its type, info text, player and playerOut
 * names, a minute and a team number. compareTo orders events by minute, so sorting a list of them
 * puts them in timeline order.
 */
package com.raldebex.marseille.models;

/**
 * Incident
 */
public class Incident implements Comparable<Incident> {

    /** Class attributes **/
    private Integer matchRef;
    private String type;
    private String info;
    private String player;
    private String playerOut;
    private Integer minute;
    private Integer team;

    /** Constructors **/
    public Incident(){}

    /**
     * Values are stored as given, with no checks. compareTo needs a non-null minute on both sides,
     * because it unboxes them for the greater-than test.
     */
    public Incident(Integer matchRef, String type, String info, String player, String playerOut, Integer minute, Integer team) {
        this.matchRef = matchRef;
        this.type = type;
        this.info = info;
        this.player = player;
        this.playerOut = playerOut;
        this.minute = minute;
        this.team = team;
    }

    /** Getters and Setters **/
    public Integer getMatchRef() {
        return matchRef;
    }

    public void setMatchRef(Integer matchRef) {
        this.matchRef = matchRef;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getPlayer() {
        return player;
    }

    public void setPlayer(String player) {
        this.player = player;
    }

    public String getPlayerOut() {
        return playerOut;
    }

    public void setPlayerOut(String playerOut) {
        this.playerOut = playerOut;
    }

    public Integer getMinute() {
        return minute;
    }

    public void setMinute(Integer minute) {
        this.minute = minute;
    }

    public Integer getTeam() {
        return team;
    }

    public void setTeam(Integer team) {
        this.team = team;
    }

    /* Compare two incidents depending on their minute into the game */
    @Override
    public int compareTo(Incident other) {

        /** Comparing minutes **/
        Integer a = this.minute;
        // The order is ascending by minute: comparing an event at minute 12 against one at minute
        // 45 gives -1, so sorting puts the 12th-minute event first. The other fields play no part
        // in the order.
        Integer b = other.getMinute();

        if(a==b) {
            return 0;
        } else if (a>b){
            return 1;
        } else {
            return -1;
        }
    }
}
