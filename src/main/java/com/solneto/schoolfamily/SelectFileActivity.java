/*
 * Lets the user pick one Word or Excel file from external storage and returns it to the caller.
 * onCreate starts a background thread that walks the storage tree recursively into foundFiles,
 * then posts to the main thread to copy them into allFiles, which backs the list adapter. Tapping
 * a row adds that file to selectFiles and returns the list as "selected_files" with RESULT_OK.
 */
package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.util.Common;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * 选择文件，只支持word、excel
 */
public class SelectFileActivity extends BaseActivity {

	private ListView listView;
	private BaseAdapter adapter;

	private Handler handler = new Handler();

	private ArrayList<File> allFiles = new ArrayList<File>();
	// Filled by the search thread; moved into allFiles on the main thread when the search ends.
	private ArrayList<File> foundFiles = new ArrayList<File>();
	/**
	 * Holds at most one file, because the first tap finishes the screen.
	 */
	private ArrayList<File> selectFiles = new ArrayList<File>();

	/**
	 * Directories pass so the walk can descend; files must end in .doc, .docx, .xls or .xlsx,
	 * matched case-sensitively, so "report.xlsx" passes but "REPORT.XLSX" does not.
	 */
	private FileFilter filter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return (file.isDirectory()
					|| file.getName().matches("^.*?\\.(doc|docx|xls|xlsx)$"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_select_file);

		initUI();

		Common.showProgress(activityContext, "", "正在查找文件", true);
		// 重新启动一个线程搜索文件
		new Thread(new Runnable() {
			@Override
			public void run() {
				getFiles(Environment.getExternalStorageDirectory());
				// The list and adapter are changed only on the main thread, after the whole walk
				// ends.
				handler.post(new Runnable() {
					@Override
					public void run() {
						allFiles.addAll(foundFiles);
						adapter.notifyDataSetChanged();
						Common.dismissProgress();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending list update if the screen closes before the walk ends; the walk thread
		// itself keeps running.
		handler.removeCallbacksAndMessages(null);
	}

	private void initUI() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView backView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text_back, null);
		titleBar.setLeftListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addLeftView(backView);
		TextView textView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text, null);
		textView.setText(UserInfo.getInstance(applicationContext).class_name);
		titleBar.addLeftView(textView);

		adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = View.inflate(applicationContext,
							R.layout.v_select_file_item, null);
					holder = new ViewHolder();
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.file_item_chk);
					holder.nameTextView = (TextView) convertView
							.findViewById(R.id.file_item_name);
					holder.sizeTextView = (TextView) convertView
							.findViewById(R.id.file_item_size);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				final File file = allFiles.get(position);
				holder.nameTextView.setText(file.getName());
				holder.sizeTextView.setText(Common.getFileSize(file.length()));
				// The checkbox is hidden because a single tap selects and returns at once.
				holder.checkBox.setVisibility(View.GONE);
				// Rows are recycled, so the listener is replaced on every bind to capture the file
				// now shown.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectFiles.add(file);
						Intent intent = new Intent();
						intent.putExtra("selected_files", selectFiles);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return allFiles.size();
			}
		};
		listView = (ListView) findViewById(R.id.file_list);
		listView.setAdapter(adapter);
	}

	/**
	 * 获取所有文件
	 * 
	 * @param file
	 *            路径
	 */
	private void getFiles(File file) {
		// 得到当前路径下所有的文件
		File[] files = file.listFiles(filter);
		// listFiles returns null when the directory cannot be listed, which ends that branch.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				foundFiles.add(f);
			} else if (f.isDirectory() && f.canRead()) {
				getFiles(f);
			}
		}
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private CheckBox checkBox;
		private TextView nameTextView;
		private TextView sizeTextView;
	}
}
