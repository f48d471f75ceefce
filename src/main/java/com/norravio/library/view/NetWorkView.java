package com.norravio.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solneto.schoolfamily.R;

/**
 * List footer (layout v_net_work_view) in one of three states: loading, "more" and no data.
 * A click in the "more" or no-data state goes to the NetWorkViewClickListener, which loads the
 * next page or retries.
 */
public class NetWorkView extends LinearLayout {

    public interface NetWorkViewClickListener {
        void onClick(View v);
    }

    private View moreItems;
    private View progress;
    private View noData;
    private TextView noDataText;

    private boolean loading;

    private NetWorkViewClickListener netWorkViewClickListener;

    public NetWorkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        moreItems = findViewById(R.id.more_items);
        progress = findViewById(R.id.progress);
        noData = findViewById(R.id.no_data);
        noDataText = (TextView) findViewById(R.id.no_data_text);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading && netWorkViewClickListener != null) {
                    netWorkViewClickListener.onClick(v);
                }
            }
        });
    }

    public void setNetWorkViewClickListener(NetWorkViewClickListener listener) {
        netWorkViewClickListener = listener;
    }

    public void showProgress() {
        loading = true;
        moreItems.setVisibility(View.GONE);
        noData.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
    }

    public void showMoreItem() {
        loading = false;
        progress.setVisibility(View.GONE);
        noData.setVisibility(View.GONE);
        moreItems.setVisibility(View.VISIBLE);
    }

    public void showNoData(String message) {
        loading = false;
        progress.setVisibility(View.GONE);
        moreItems.setVisibility(View.GONE);
        noDataText.setText(message);
        noData.setVisibility(View.VISIBLE);
    }
}
