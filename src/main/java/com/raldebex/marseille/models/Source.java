package com.raldebex.marseille.models;

/**
 * Source represents a news site and whether its articles are shown.
 */
public class Source {

    /** Class attributes **/
    private String site;
    private boolean active;

    /** Constructor **/

    /**
     * @param site the site name, also the key of its choice in the preferences
     * @param active the stored choice for the site: "0" is off, anything else ("1", "") is on
     */
    public Source(String site, String active) {
        this.site = site;
        // Only the exact string "0" turns a site off. null counts as on.
        this.active = !"0".equals(active);
    }

    /** Getters and Setters **/
    public String getSite() {
        return site;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}
