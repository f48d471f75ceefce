package com.norravio.library.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's ViewPager under the library's name.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
