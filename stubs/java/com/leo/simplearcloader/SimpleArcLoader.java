// Stand-in for com.leo.simplearcloader.SimpleArcLoader: only its STYLE enum, with the constant the app uses.
package com.leo.simplearcloader;

public class SimpleArcLoader {

    public enum STYLE {
        COMPLETE_ARC
    }
}
