/*
 * Four integer constants; the numbers in the names do not follow the order of the values.
 */
package com.fennofen.dt.esimsdk;

/**
 * Raw integer view resource ids.
 */
public final class ViewIds {
    public static final int viewIdOne = 2131296443;
    public static final int viewIdThree = 2131296880;
    public static final int viewIdFour = 2131296902;
    public static final int viewIdTwo = 2131296981;
}
