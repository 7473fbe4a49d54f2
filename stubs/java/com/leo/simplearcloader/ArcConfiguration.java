// Stand-in for com.leo.simplearcloader.ArcConfiguration: stores the loader style and colors it is given.
package com.leo.simplearcloader;

import android.content.Context;

public class ArcConfiguration {

    private final Context context;
    private SimpleArcLoader.STYLE loaderStyle = SimpleArcLoader.STYLE.COMPLETE_ARC;
    private int[] colors;

    public ArcConfiguration(Context context) {
        this.context = context;
    }

    public void setLoaderStyle(SimpleArcLoader.STYLE style) {
        this.loaderStyle = style;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }
}
