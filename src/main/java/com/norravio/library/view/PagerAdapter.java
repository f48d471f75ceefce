package com.norravio.library.view;

/**
 * The support library's PagerAdapter under the library's name.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
