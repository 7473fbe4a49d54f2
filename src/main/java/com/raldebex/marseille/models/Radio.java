package com.raldebex.marseille.models;

import android.graphics.drawable.Drawable;

/**
 * Radio class represents a sound stream with its name, link and image,
 * and keeps its listening and loading state.
 *
 */
public class Radio {

    /** Class attributes **/
    private String nom;
    private String lien;
    private Drawable image;
    private boolean enEcoute;
    private boolean loading;

    /** Constructors **/

    /* Empty constructor */
    public Radio(){}

    /* Custom constructor */
    public Radio(String nom, String lien, Drawable image) {
        // A new radio starts neither playing nor loading; the empty constructor leaves every field
        // at its default instead.
        this.nom = nom;
        this.lien = lien;
        this.image = image;
        this.enEcoute = false;
        this.loading = false;
    }

    /** Getters and setters methods **/
    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getLien() {
        return lien;
    }

    public void setLien(String lien) {
        this.lien = lien;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    /**
     * Listening and loading are separate flags that callers must keep in step themselves.
     */
    public boolean isEnEcoute() {
        return enEcoute;
    }

    public void setEnEcoute(boolean enEcoute) {
        this.enEcoute = enEcoute;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
