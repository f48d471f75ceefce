/*
 * Shows a class's shared files in a paged list, lets any user download and open them, and lets
 * teachers upload and delete them. request() fetches pages by offset from WebAPI, and every
 * network callback is posted through handler, so files, adapter and footer are only touched on the
 * thread that created it. The download service reports progress by broadcast to MyReceiver, which
 * redraws the list so each row's buttons follow DownloadManager's state for that URL. Uploads from
 * the photo picker or SelectFileActivity append to files, and confirmed deletes remove from it.
 */
package com.solneto.schoolfamily;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.ShareFileBean;
import com.solneto.schoolfamily.bean.ShareFileList;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.bean.UploadFile;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.common.SystemConfig;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.download.services.DownloadManager;
import com.norravio.download.utils.StorageUtils;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.Tools;
import com.norravio.library.view.NetWorkView;
import com.norravio.library.webapi.WebAPIException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class GroupShareActivity extends BaseActivity {
	/**
	 * Serves as the loading indicator, the tap-to-load-more or retry control, and the empty or
	 * error message; it is removed from the list once no more pages are expected.
	 */
	private NetWorkView footer;
	/**
	 * Offset sent with the next page request; grows by Keys.PAGE_SIZE per page received and
	 * shrinks by one per delete.
	 */
	private int startPosition = 0;
	private BaseAdapter adapter;
	private ListView listView;
	/**
	 * Backing data for adapter; getView reads rows from it by position.
	 */
	private ArrayList<ShareFileBean> files = new ArrayList<ShareFileBean>();
	private MyReceiver mReceiver;
	/**
	 * Created with the activity on the UI thread, so posted callbacks run there; onDestroy clears
	 * anything still queued.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_group_share);
		initUI();
		request();
		// Receives download service broadcasts until onDestroy unregisters it.
		mReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION);
		registerReceiver(mReceiver, filter);
		// Sends type 2 to the download service when the screen opens. A row's download button
		// sends DownloadManager.TYPE_ADD with that row's URL.
		Intent intent = new Intent();
		intent.setAction("com.norravio.download.services.IDownloadService");
		intent.setPackage(applicationContext.getPackageName());
		intent.putExtra("type", 2);
		startService(intent);
	}
	
	private void initUI(){
		TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
		TextView back = (TextView)View.inflate(applicationContext, R.layout.v_title_text_back, null);
		titleBar.setLeftListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addLeftView(back);
		TextView title = (TextView)View.inflate(applicationContext, R.layout.v_title_text, null);
		title.setText("班级共享");
		titleBar.addLeftView(title);
		
		UserInfo userInfo = UserInfo.getInstance(applicationContext);
		// Only teachers get the upload button; the same check gates the delete button in each row.
		if(userInfo.isTeacher()){
			TextView upload = (TextView)View.inflate(applicationContext, R.layout.v_title_right_btn, null);
			upload.setText("上传文件");
			upload.setPadding(10, 5, 10, 5);
			upload.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					final String[] menuItem= {"选择照片","选择文件"};
					new AlertDialog.Builder(activityContext).setTitle("")
					.setItems(menuItem,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
							// which is the index into menuItem: 0 starts the photo picker, 1 opens
							// SelectFileActivity, whose result is handled in onActivityResult.
							if(which == 0){
								pickPhoto();
							}else if(which == 1){
								Intent intent = new Intent(applicationContext, SelectFileActivity.class);
								startActivityForResult(intent, Keys.CODE_ACTION_FILE_SELECT);
							}
						}
					}).show();
				}
			});
			titleBar.addRightView(upload);
		}
		
		footer = (NetWorkView)View.inflate(applicationContext, R.layout.v_net_work_view, null);
		footer.showProgress();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the footer loads the next page, or retries after an error, from the
				// current startPosition.
				request();
			}
		});
		
		listView = (ListView)findViewById(R.id.file_list);
		listView.addFooterView(footer);
		adapter = new BaseAdapter(){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled: a new row caches its child views in a ViewHolder tag, and
				// every call rebinds text, visibility, tags and listeners because a reused row may
				// have shown another file.
				ViewHolder holder = null;
				if(convertView == null){
					convertView = View.inflate(applicationContext, R.layout.v_file_item, null);
					holder = new ViewHolder();
					holder.name = (TextView)convertView.findViewById(R.id.file_item_name);
					holder.date = (TextView)convertView.findViewById(R.id.file_item_date);
					holder.user = (TextView)convertView.findViewById(R.id.file_item_user);
					holder.download = (TextView)convertView.findViewById(R.id.file_item_download);
					holder.downloading = (TextView)convertView.findViewById(R.id.file_item_downloading);
					holder.open = (TextView)convertView.findViewById(R.id.file_item_open);
					holder.delete = (TextView)convertView.findViewById(R.id.file_item_delete);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder)convertView.getTag();
				}
				final ShareFileBean bean = files.get(position);
				holder.name.setText(bean.name);
				holder.user.setText(bean.user_name);
				holder.date.setText(Common.getDateString(bean.date));
				
				// Exactly one of open, downloading and download is shown; a finished download
				// takes precedence over one in progress, which takes precedence over none.
				if(DownloadManager.hasDownload(applicationContext, bean.url)){
					holder.open.setVisibility(View.VISIBLE);
					holder.download.setVisibility(View.GONE);
					holder.downloading.setVisibility(View.GONE);
				}else if(DownloadManager.isDownloading(applicationContext, bean.url)){
					holder.open.setVisibility(View.GONE);
					holder.download.setVisibility(View.GONE);
					holder.downloading.setVisibility(View.VISIBLE);
				}else{
					holder.open.setVisibility(View.GONE);
					holder.download.setVisibility(View.VISIBLE);
					holder.downloading.setVisibility(View.GONE);
				}
				// Listeners read the bean from the view tag, so each click acts on the file the
				// row currently shows.
				holder.open.setTag(bean);
				
				holder.open.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						ShareFileBean bean = (ShareFileBean)v.getTag();
						try{
							// The local copy is looked up by the last path segment of the URL
							// under StorageUtils.FILE_ROOT; fileExt returns the extension with its
							// dot, hence substring(1). A name without a dot makes fileExt return
							// null, and the resulting exception lands in the same catch as any
							// other failure to open.
							String fileName = new File(new URL(bean.url).getFile()).getName();
							File file = new File(StorageUtils.FILE_ROOT,fileName);
							MimeTypeMap myMime  =  MimeTypeMap.getSingleton();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							String mimeType = myMime.getMimeTypeFromExtension(fileExt(file.getName()).substring(1));
							intent.setDataAndType(Uri.fromFile(file), mimeType);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}catch(Exception e){
							showMessage("无法打开此文件");
							e.printStackTrace();
						}
					}
				});
				
				holder.download.setTag(bean);
				holder.download.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						ShareFileBean bean = (ShareFileBean)v.getTag();
						
						// Only asks the service to start; the row changes when the service's
						// TYPE_ADD broadcast makes MyReceiver redraw the list.
						Intent intent = new Intent();
						intent.setAction("com.norravio.download.services.IDownloadService");
						intent.setPackage(applicationContext.getPackageName());
						intent.putExtra("type", DownloadManager.TYPE_ADD);
						intent.putExtra("url", bean.url);
						activityContext.startService(intent);
					}
				});
				
				UserInfo userInfo = UserInfo.getInstance(applicationContext);
				if(userInfo.isTeacher()){
					holder.delete.setVisibility(View.VISIBLE);
					holder.delete.setTag(bean);
					holder.delete.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							final ShareFileBean bean = (ShareFileBean)v.getTag();
							// The delete request is sent only from the confirm button of this
							// dialog.
							Common.showAlertDialog(activityContext, "", "你确定要删除"+bean.name+"吗", "确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									delete(bean);
								}
							},"取消",null,true);
						}
					});
				}else{
					holder.delete.setVisibility(View.GONE);
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				// getView reads files directly, so item and id carry no data here.
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return files.size();
			}
		};
		
		listView.setAdapter(adapter);
	}
	
	/**
	 * Strips a query string, takes everything from the last dot, then cuts at a percent sign or
	 * slash and lower-cases it; for example "Report.PDF?x=1" gives ".pdf", "a.txt%20b" gives
	 * ".txt", and a name with no dot gives null.
	 */
	private String fileExt(String url) {
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.lastIndexOf(".") == -1) {
			return null;
		} else {
			String ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%") > -1) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if (ext.indexOf("/") > -1) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			return ext.toLowerCase();
		}
	}
	
	private void request(){
		// The footer shows progress again before each page request, including retries.
		footer.showProgress();
		UserInfo userInfo = UserInfo.getInstance(applicationContext);
		WebAPI.getGroupShare(applicationContext, userInfo.class_id, Keys.PAGE_SIZE, startPosition)
		.startTrans(new NetProtocol.OnJsonProtocolResult(ShareFileList.class){
			@Override
			public void onResult(final Bean bean) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						// The activity may be finishing when the response arrives; views are then
						// left alone.
						if(!isFinishing()){
							ShareFileList responseBean = (ShareFileList)bean;
							files.addAll(responseBean.share_file_list);
							// A short page means the server has no more files, so the footer is
							// dropped and load-more stops; for example with a page size of 20,
							// receiving 12 removes it, while receiving 20 offers another page at
							// offset 20.
							if(responseBean.share_file_list.size()<Keys.PAGE_SIZE){
								listView.removeFooterView(footer);
							}else{
								footer.showMoreItem();
							}
							startPosition += Keys.PAGE_SIZE;
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						// Only a failure on the first page is shown in the footer, with the
						// message chosen by exception type; a later failure just removes the
						// footer, ending load-more on this screen.
						if(startPosition == 0){
							if(e instanceof WebAPIException){
								footer.showNoData("没有找到共享文件");
							}else if(e instanceof IOException){
								footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
							}else{
								footer.showNoData(getResources().getString(R.string.no_data_point));
							}
						}else{
							listView.removeFooterView(footer);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Asks the server to delete the file by id for the user's class, then updates the local list
	 * only on success.
	 */
	private void delete(final ShareFileBean bean){
		UserInfo userInfo = UserInfo.getInstance(applicationContext);
		WebAPI.delFile(applicationContext, userInfo.class_id, bean.id)
		.startTrans(new NetProtocol.OnJsonProtocolResult(SimpleBean.class){
			@Override
			public void onResult(Bean result) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(!isFinishing()){
							// Items are removed by equality with the tapped bean. The row only
							// disappears after the server confirms the delete, and the next page
							// starts one file earlier.
							files.remove(bean);
							startPosition--;
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						// Server-reported errors show the server's own message; I/O errors show a
						// string resource; anything else shows a generic retry message.
						if(e instanceof WebAPIException){
							showMessage(e.getMessage());
						}else if(e instanceof IOException){
							showMessage(R.string.IOExceptionPoint);
						}else{
							showMessage("删除失败，请稍后重试");
						}
					}
				});
			}
		});
	}
	
	/**
	 * Sends the file, then appends the share_file record returned by the server to the end of
	 * files without moving startPosition; name is used only in the success message.
	 */
	private void upload(String filePath,final String name){
		UserInfo userInfo = UserInfo.getInstance(applicationContext);
		WebAPI.uploadFile(applicationContext, userInfo.class_id, filePath)
		.startTrans(new NetProtocol.OnJsonProtocolResult(UploadFile.class){
			@Override
			public void onResult(Bean bean) {
				final UploadFile file = (UploadFile)bean;
				handler.post(new Runnable(){
					@Override
					public void run(){
						if(!isFinishing()){
							files.add(file.share_file);
							adapter.notifyDataSetChanged();
							showMessage(name+" 上传成功");
						}
					}
				});
			}
			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable(){
					@Override
					public void run(){
						if(e instanceof WebAPIException){
							showMessage(e.getMessage());
						}else if(e instanceof IOException){
							showMessage(R.string.IOExceptionPoint);
						}else{
							showMessage("上传失败，请稍后重试");
						}
					}
				});
			}
		});
	}
	
	public class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}
		private void handleIntent(Intent intent){
			if (intent != null
					&& intent.getAction().equals(DownloadManager.ACTION)) {
				// A broadcast without a type extra reads as -1.
				int type = intent.getIntExtra("type", -1);
				// Each of start, finish and failure redraws the list so the row buttons match the
				// new state.
				switch (type) {
				case DownloadManager.TYPE_ADD: {
					String url = intent.getStringExtra("url");
					// The redraw is skipped when the broadcast carries no URL, but the message is
					// still shown.
					if (!Tools.isEmptyString(url)) {
						adapter.notifyDataSetChanged();
					}
					showMessage("开始下载");
				}
					break;
				case DownloadManager.TYPE_COMPLETE: {
					String url = intent.getStringExtra("url");
					if (!Tools.isEmptyString(url)) {
						adapter.notifyDataSetChanged();
					}
					showMessage("下载完成");
				}
					break;
				case DownloadManager.TYPE_ERROR: {
					// Failure redraws without checking for a URL.
					adapter.notifyDataSetChanged();
					showMessage("下载失败，请稍后重试");
				}
					break;
				}
			}
		}
	}
	
	private class ViewHolder{
		private TextView name;
		private TextView date;
		private TextView user;
		private TextView download;
		private TextView downloading;
		private TextView open;
		private TextView delete;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering pairs with registerReceiver in onCreate; clearing handler drops queued
		// network callbacks so none runs against a destroyed activity.
		unregisterReceiver(mReceiver);
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onGetPicture(String path) {
		File file = new File(path);
		// 3 MB upload limit
		if(file.length() > SystemConfig.SHARE_FILE_SIZE){
			showMessage("照片超过3M无法上传");
			return;
		}
		// The start message is shown before the request is sent; success or failure arrives later
		// as its own message.
		showMessage("开始上传");
		upload(file.getAbsolutePath(),file.getName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CODE_ACTION_FILE_SELECT is the request code used for the "选择文件" menu entry.
		if(requestCode == Keys.CODE_ACTION_FILE_SELECT && resultCode == RESULT_OK){
			@SuppressWarnings("unchecked")
			ArrayList<File> selectedFiles = (ArrayList<File>)data.getSerializableExtra("selected_files");
			// Each file gets its own upload request, in selection order; the first oversized file
			// ends the loop, so files after it are not sent while earlier ones keep uploading.
			if(!selectedFiles.isEmpty()){
				for(int i=0;i<selectedFiles.size();i++){
					File file = selectedFiles.get(i);
					if(file.length() > SystemConfig.SHARE_FILE_SIZE){
						showMessage("文件超过3M无法上传");
						return;
					}else{
						showMessage("开始上传");
						upload(file.getAbsolutePath(),file.getName());
					}
				}
			}
		}
	}
}
