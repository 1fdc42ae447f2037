package com.obmetra.globle.duplicatefileremover;

public class WorldGlobalHelper {
    /** Google's published test interstitial ad unit. */
    static String admob_interstial_ad_unit = "ca-app-pub-3940256099942544/1033173712";
}
