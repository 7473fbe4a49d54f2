package com.raldebex.marseille.directory;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.raldebex.marseille.R;

/**
 * Keeps the entries in a static cache that is filled on first use and shared across contexts.
 */
public class Directory
{
    private static DirectoryEntry[] mEntries;

    public static int getEntryCount(Context context)
    {
        if (mEntries == null)
            return getEntries(context).length;
        else
            return mEntries.length;
    }

    public static DirectoryEntry getEntry(Context context, int position)
    {
        if (mEntries == null)
            return getEntries(context)[position];
        else
            return mEntries[position];
    }

    /**
     * Always builds a new array and replaces the cache. The array is empty, so getEntry throws
     * ArrayIndexOutOfBoundsException for any position.
     */
    public static DirectoryEntry[] getEntries(Context context)
    {
        TypedValue outValue = new TypedValue();

        TypedArray ta = context.obtainStyledAttributes(outValue.resourceId,
                new int[] { R.attr.menuListTabletIconColorIsBlack });

        // The attribute value is read but its result is not used.
        ta.getBoolean(0, false);

        mEntries = new DirectoryEntry[] {
        };
        return mEntries;
    }
}
