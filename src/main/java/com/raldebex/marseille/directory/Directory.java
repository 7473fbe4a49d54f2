/*
 * Keeps the fixed list of menu sections as DirectoryEntry objects in a static cache. getEntryCount
 * and getEntry build the cache through getEntries on first use and read from it afterwards.
 */
package com.raldebex.marseille.directory;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.raldebex.marseille.R;

public class Directory
{
    /**
     * Shared by all callers and null until getEntries first runs. Each later call to getEntries
     * replaces it with a new array.
     */
    private static DirectoryEntry[] mEntries;

    public static int getEntryCount(Context context)
    {
        if (mEntries == null)
            return getEntries(context).length;
        else
            return mEntries.length;
    }

    /**
     * position must be 0 to 10; anything else throws ArrayIndexOutOfBoundsException. Position
     * equals section number only up to 8: section numbers skip 9, so position 9 holds section 10
     * and position 10 holds section 11.
     */
    public static DirectoryEntry getEntry(Context context, int position)
    {
        if (mEntries == null)
            return getEntries(context)[position];
        else
            return mEntries[position];
    }

    /**
     * Always builds a new array and replaces the cache: one entry per section of the menu, the
     * title id naming the section (see ContentActivity.getSection).
     */
    public static DirectoryEntry[] getEntries(Context context)
    {
        TypedValue outValue = new TypedValue();

        TypedArray ta = context.obtainStyledAttributes(outValue.resourceId,
                new int[] { R.attr.menuListTabletIconColorIsBlack });

        ta.getBoolean(0, false);
        // A TypedArray must be recycled once read.
        ta.recycle();

        // Array order is menu order. The third argument is the section number; no entry uses 9.
        mEntries = new DirectoryEntry[] {
                new DirectoryEntry(R.string.section_news, R.drawable.ic_section_news, 0),
                new DirectoryEntry(R.string.section_calendar, R.drawable.ic_section_calendar, 1),
                new DirectoryEntry(R.string.section_ranking, R.drawable.ic_section_ranking, 2),
                new DirectoryEntry(R.string.section_forum, R.drawable.ic_section_forum, 3),
                new DirectoryEntry(R.string.section_polls, R.drawable.ic_section_polls, 4),
                new DirectoryEntry(R.string.section_twitter, R.drawable.ic_section_twitter, 5),
                new DirectoryEntry(R.string.section_radio, R.drawable.ic_section_radio, 6),
                new DirectoryEntry(R.string.Videos, R.drawable.ic_section_videos, 7),
                new DirectoryEntry(R.string.section_webtv, R.drawable.ic_section_webtv, 8),
                new DirectoryEntry(R.string.section_pronostics, R.drawable.ic_section_pronostics, 10),
                new DirectoryEntry(R.string.section_policy, R.drawable.ic_section_policy, 11)
        };
        return mEntries;
    }
}
