/*
 * Holds a label string resource, an icon resource and a section number, none of which changes
 * after construction, and loads the icon from the Resources it is given.
 */
package com.raldebex.marseille.directory;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

public class DirectoryEntry
{
    private int stringID;
    private int imgID;
    private int titleID;

    public DirectoryEntry(int stringID, int imgID, int titleID)
    {
        this.stringID = stringID;
        this.imgID = imgID;
        this.titleID = titleID;
    }

    public int getTitleID() { return titleID; }
    public int getStringID() { return stringID; }
    public int getImgID() { return imgID; }

    public Drawable getDrawable(Resources res) { return res.getDrawable(imgID); }
    /**
     * Decodes a new Bitmap on every call; nothing is cached.
     */
    public Bitmap getBitmap(Resources res) { return BitmapFactory.decodeResource(res, imgID); }
}
