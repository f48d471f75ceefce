/*
 * Shows a fixed web address under a title bar that has a back control and a text label. Tapping
 * the address opens WebViewActivity with that address and a title passed as intent extras.
 */
package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solneto.schoolfamily.widget.TitleBar;

public class WebUrlActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_web_url);
        TitleBar titleBar = (TitleBar) this.findViewById(R.id.title_bar);
        TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        // The back behaviour is set on the title bar's left listener rather than on backView, and
        // it just finishes this activity.
        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebUrlActivity.this.finish();
            }
        });
        titleBar.addLeftView(backView);
        TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        leftView.setText("WEB地址");
        titleBar.addLeftView(leftView);
        TextView text = (TextView) findViewById(R.id.web_url_text);
        // The shown text and the URL extra below are separate literals, so a change to the address
        // must be made in both places.
        text.setText("http://www.learnhome.example");
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras keys web_view_url and web_view_title carry the address and the title
                // to the opened screen.
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("web_view_url", "http://www.learnhome.example");
                intent.putExtra("web_view_title", "WEB地址");
                startActivity(intent);
            }
        });
    }
}
