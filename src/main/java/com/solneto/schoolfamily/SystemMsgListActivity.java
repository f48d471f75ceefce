/*
 * Shows the system messages in a paged list. onCreate builds the title bar, the list and its
 * footer, then calls request for the first page. request asks WebAPI for Keys.PAGE_SIZE messages
 * starting at startPosition. Its callbacks post to the handler, so msgs and the views change only
 * on the thread that created the activity. The footer shows the progress, "more" and no-data
 * states, and a tap on it calls request again. onDestroy drops pending posts so a late answer is
 * never applied.
 */
package com.solneto.schoolfamily;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.SystemMsgList;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.view.NetWorkView;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 系统消息列表，每页 Keys.PAGE_SIZE 条。
 */
public class SystemMsgListActivity extends BaseActivity {

	/**
	 * Every message loaded so far, in page order; only runnables posted to the handler add to it,
	 * and the adapter reads it for both the count and the rows.
	 */
	private ArrayList<SystemMsgList.SystemMsgBean> msgs = new ArrayList<SystemMsgList.SystemMsgBean>();
	private BaseAdapter adapter;
	private NetWorkView footer;
	private ListView listView;
	/**
	 * Offset of the next page to ask for; if Keys.PAGE_SIZE were 20, it would read 0, 20 and 40
	 * for the first three requests.
	 */
	private int startPosition = 0;
	/**
	 * Created with the activity, so it runs posted work on the activity's thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_system_msg_list);
		initUI();
		request();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null removes every runnable still queued on this handler, so neither callback
		// runs after the screen is gone.
		handler.removeCallbacksAndMessages(null);
	}

	private void initUI() {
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
		view.setText("系统消息");
		bar.addLeftView(view);

		// The footer starts in its progress state because onCreate calls request right after
		// initUI.
		footer = (NetWorkView) View.inflate(applicationContext, R.layout.v_net_work_view, null);
		footer.showProgress();
		// A tap re-requests at the current startPosition: after showMoreItem this loads the next
		// page, and after a first-page error it retries that page.
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			@Override
			public void onClick(View v) {
				request();
			}
		});
		listView = (ListView) findViewById(R.id.msg_list);
		// The footer is added before setAdapter; older Android versions accept footers only in
		// that order.
		listView.addFooterView(footer);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return msgs.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// A new row is inflated only when no recycled view is offered; the holder cached
				// in its tag saves the three lookups on reuse.
				if (convertView == null) {
					convertView = View.inflate(applicationContext, R.layout.v_system_msg_item, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.system_msg_item_title);
					holder.content = (TextView) convertView.findViewById(R.id.system_msg_item_content);
					holder.date = (TextView) convertView.findViewById(R.id.system_msg_item_date);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				SystemMsgList.SystemMsgBean bean = msgs.get(position);
				holder.title.setText(bean.title);
				holder.content.setText(bean.content);
				holder.date.setText(Common.getDateString(bean.date));
				return convertView;
			}
		};
		listView.setAdapter(adapter);
	}

	private void request() {
		// Shown again here so a tap on "more" or on an error message turns the footer back into a
		// progress indicator.
		footer.showProgress();
		WebAPI.getSystemMsg(applicationContext, Keys.PAGE_SIZE, startPosition)
				.startTrans(new NetProtocol.OnJsonProtocolResult(SystemMsgList.class) {
					@Override
					public void onResult(final Bean result) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A page that arrives while the activity is finishing is dropped.
								if (isFinishing()) {
									return;
								}
								SystemMsgList list = (SystemMsgList) result;
								msgs.addAll(list.system_msg_list);
								// A page shorter than Keys.PAGE_SIZE is taken as the last one, and
								// the footer goes away; with a size of 20, a page of 7 removes it,
								// while a full page keeps it as "more".
								if (list.system_msg_list.size() < Keys.PAGE_SIZE) {
									listView.removeFooterView(footer);
								} else {
									footer.showMoreItem();
								}
								adapter.notifyDataSetChanged();
								// Advances by the page size, not by the count received; only a
								// short page can differ, and it removes the footer, so no later
								// request follows it.
								startPosition += Keys.PAGE_SIZE;
							}
						});
					}

					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Only a failure of the first page shows a reason in the footer:
								// the server's error, a network error or a generic text. A failure
								// of a later page removes the footer and keeps the messages
								// already shown.
								if (startPosition == 0) {
									if (e instanceof WebAPIException) {
										footer.showNoData("没有找到系统消息");
									} else if (e instanceof IOException) {
										footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
									} else {
										footer.showNoData(getResources().getString(R.string.no_data_point));
									}
								} else {
									listView.removeFooterView(footer);
								}
								adapter.notifyDataSetChanged();
							}
						});
					}
				});
	}

	private class ViewHolder {
		private TextView title;
		private TextView content;
		private TextView date;
	}

}
