/*
 * Shows join-application messages by adding an ApplyMsgFragment into fragment_container under a
 * title bar. Its left side holds a back view and a title text, and tapping it finishes the
 * activity.
 */
package com.solneto.schoolfamily;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.solneto.schoolfamily.widget.ApplyMsgFragment;
import com.solneto.schoolfamily.widget.TitleBar;

/**
 * 申请加入消息
 */
public class ApplyMsgActivity extends BaseActivity {

    private ApplyMsgFragment applyMsgFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_apply_msg);
        initUI();
        applyMsgFragment = new ApplyMsgFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container,applyMsgFragment);
        transaction.show(applyMsgFragment).commit();
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        // Tapping the title bar's left area closes the screen; the back view is added before the
        // title text, which sets their order.
        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addLeftView(backView);

        TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        leftView.setText("申请加入信息");
        titleBar.addLeftView(leftView);
    }
}
