package com.solneto.schoolfamily.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The index bar of the contact list (f_contact_user_list). ContactlistFragment keeps it hidden, so
 * it only holds the list it belongs to.
 */
public class Sidebar extends View {
    private ListView listView;

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }
}
