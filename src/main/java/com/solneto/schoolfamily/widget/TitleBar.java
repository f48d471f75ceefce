/*
 * A title bar with left, centre and right slots to which callers add and remove views. The slots
 * are looked up in onFinishInflate, so the bar must be inflated from a layout holding those
 * container ids before any add, clear or listener call.
 */
package com.solneto.schoolfamily.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solneto.schoolfamily.R;

public class TitleBar extends RelativeLayout {

    private LinearLayout leftContainer;
    private LinearLayout rightContainer;
    private LinearLayout centerContainer;

    public TitleBar(Context context) {
        super(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.leftContainer = (LinearLayout) findViewById(R.id.title_bar_left_container);
        this.rightContainer = (LinearLayout) findViewById(R.id.title_bar_right_container);
        this.centerContainer = (LinearLayout) findViewById(R.id.title_bar_center_container);
    }

    public void addLeftView(View v) {
        leftContainer.addView(v);
    }

    public void addRightView(View v) {
        rightContainer.addView(v);
    }

    public void addCenterView(View v) {
        centerContainer.addView(v);
    }

    /**
     * Empties all three slots.
     */
    public void clearAll() {
        clearCenterView();
        clearLeftView();
        clearRightView();
    }

    public void clearLeftView() {
        leftContainer.removeAllViews();
    }

    public void clearRightView() {
        rightContainer.removeAllViews();
    }

    public void clearCenterView() {
        centerContainer.removeAllViews();
    }

    /**
     * The listener sits on the whole left container, so a tap anywhere in it, including on views
     * such as a title added there, fires it.
     */
    public void setLeftListener(View.OnClickListener onClickListener) {
        leftContainer.setOnClickListener(onClickListener);
    }
}
