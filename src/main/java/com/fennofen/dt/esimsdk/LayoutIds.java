/*
 * Two integer constants; DataBinderMapperImpl keys its lookup on layoutIdTwo.
 */
package com.fennofen.dt.esimsdk;

public final class LayoutIds {
    public static final int layoutIdOne = 2131492894;
    public static final int layoutIdTwo = 2131492903;
}
