package com.raldebex.marseille.constants;

/**
 * App-wide constants.
 */
public class Constants {

    /** The club's blue, used to highlight the club in the ranking **/
    public static final int CLUB_COLOR = 0xFF2FAEE0;
}
