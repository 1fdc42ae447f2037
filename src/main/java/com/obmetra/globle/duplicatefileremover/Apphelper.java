/*
 * Holds static values shared across the app: a title, an activity name, the img selector, a color
 * with r, g and b parts, three file type strings and loader drawables.
 */
package com.obmetra.globle.duplicatefileremover;

public class Apphelper {
    static String titlename;
    static String Activityname;
    static int img;
    static String color;
    static int r, g, b;

    static String filetype1;
    static String filetype2;
    static String filetype3;
    static int loaderimge;
    static int[] loaderimg = {R.drawable.pictures, R.drawable.videoplay, R.drawable.customerservice, R.drawable.doc};

}
