/*
 * Shows a web page in a WebView with JavaScript enabled. The title bar has a back item that
 * finishes the activity, and a title from the "web_view_title" extra. The page comes from the
 * "web_view_url" extra of the starting intent.
 */
package com.solneto.schoolfamily;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solneto.schoolfamily.widget.TitleBar;

/**
 * Shows the page in extra "web_view_url" under the title in extra "web_view_title".
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_webview);

		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		TextView view = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		bar.setLeftListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		bar.addLeftView(view);

		view = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		// A missing extra gives null here, and TextView treats null text as empty.
		view.setText(getIntent().getStringExtra("web_view_title"));
		bar.addLeftView(view);

		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// The URL is read once in onCreate, so each page shown needs its own start of the
		// activity.
		webView.loadUrl(getIntent().getStringExtra("web_view_url"));
	}

}
