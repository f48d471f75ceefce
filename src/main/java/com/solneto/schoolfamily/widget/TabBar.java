/*
 * A horizontal row of equal-width tabs built from a TabBarAdapter, each showing an icon and a
 * label. setAdapter inflates one child per item and routes taps back to the adapter by index.
 * setItemFocus switches a tab between its focus icon with green text and its plain icon with gray
 * text. Child index equals item index, and setItemFocus relies on that.
 */
package com.solneto.schoolfamily.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solneto.schoolfamily.R;

public class TabBar extends LinearLayout {

    private TabBarAdapter adapter;

    public TabBar(Context context) {
        super(context);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Keeps the adapter even when its count is zero or less; in that case no tabs are added.
     */
    public void setAdapter(TabBarAdapter adapter) {
        this.adapter = adapter;
        int count = adapter.getCount();
        if (count <= 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            View tabItemView = View.inflate(getContext(), R.layout.v_tab_bar_item, null);
            // Width 0 with weight 1 gives each tab an equal share; four tabs each take a quarter.
            tabItemView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            ((ImageView) tabItemView.findViewById(R.id.tab_item_icon)).setImageResource(adapter.getItemIconId(i));
            ((TextView) tabItemView.findViewById(R.id.tab_item_text)).setText(adapter.getItemName(i));
            // The index is kept on the view, so the listener can report which tab was tapped.
            tabItemView.setTag(i);
            tabItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabBar.this.adapter.onItemClick((Integer) v.getTag());
                }
            });
            addView(tabItemView);
        }
    }

    /**
     * index must be a child created by setAdapter. Focus changes only the icon and text colour,
     * and the caller clears focus on the previous tab itself.
     */
    public void setItemFocus(int index, boolean focus) {
        View tabItemView = getChildAt(index);
        if (focus) {
            ((ImageView) tabItemView.findViewById(R.id.tab_item_icon))
                    .setImageResource(adapter.getItemFocusIconId(index));
            ((TextView) tabItemView.findViewById(R.id.tab_item_text))
                    .setTextColor(getResources().getColor(R.color.text_green));
        }
        else {
            ((ImageView) tabItemView.findViewById(R.id.tab_item_icon))
                    .setImageResource(adapter.getItemIconId(index));
            ((TextView) tabItemView.findViewById(R.id.tab_item_text))
                    .setTextColor(getResources().getColor(R.color.deep_gray));
        }
    }

    /**
     * Supplies the tab count, the plain and focused icons and the name for each index, and
     * receives tab taps by index.
     */
    public interface  TabBarAdapter {
        int getCount();
        int getItemIconId(int index);
        int getItemFocusIconId(int index);
        String getItemName(int index);
        void onItemClick(int index);
    }
}
