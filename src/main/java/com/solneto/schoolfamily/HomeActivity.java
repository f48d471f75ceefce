package com.solneto.schoolfamily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.GroupChangeListener;
import com.easemob.chatuidemo.MyHXSDKHelper;
import com.easemob.util.NetUtils;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.CheckVersionBean;
import com.solneto.schoolfamily.bean.ContactBean;
import com.solneto.schoolfamily.bean.ContactList;
import com.solneto.schoolfamily.bean.UserBean;
import com.solneto.schoolfamily.common.DownloadPackage;
import com.solneto.schoolfamily.common.SystemSetting;
import com.solneto.schoolfamily.user.ContactUserManager;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.Tools;

import java.io.IOException;

public class HomeActivity extends BaseActivity implements EMEventListener{
	private TextView titleView;
	private GridView gridView;
	private MyAdapter adapter;
	
	private Intent loopIntent;
	private String currentClassId;
	
	private long exitTime;
	private int[] iconId = new int[] {
			R.drawable.icon_1_normal,
			R.drawable.icon_2_normal,
			R.drawable.icon_3_normal,
			R.drawable.icon_4_normal,
			R.drawable.icon_5_normal,
			R.drawable.icon_6_normal,
	};
	
	private String[] names = new String[] {"名字", "通讯录", "班级公告", "班级相册", "班级共享", "课程表"};
	
	private Class<?>[] classes = new Class[] {
			UserInfoActivity.class,
			ContactUserActivity.class,
			PostActivity.class,
			AlbumListActivity.class,
			GroupShareActivity.class,
			WebViewActivity.class,
	};
	
	private int currentNum = 0;
	private boolean showUnreadNum = false;
	
	private ContactUserManager contactUserManager;
	
	private Handler handler = new Handler();

	private boolean isConflict = false;
	private boolean isCurrentAccountRemoved = false;
	
	private MyConnectionListener connectionListener = new MyConnectionListener();
	private MyGroupChangeListener groupChangeListener = new MyGroupChangeListener();

	public boolean getCurrentAccountRemoved() {
		return isCurrentAccountRemoved;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.getBoolean("account_removed", false)) {
			onQuitClick();
			Intent intent = new Intent(applicationContext, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		} else if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
			finish();
			Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
			startActivity(intent);
			return;
		}
		setContentView(R.layout.a_home);
		contactUserManager = ContactUserManager.getInstance(applicationContext);
		currentClassId = UserInfo.getInstance(applicationContext).class_id;
		initUI();
		
		if (getIntent().getBooleanExtra("account_conflict", false) && !isConflictDialogShow) {
			showConflictDialog();
		} else if (getIntent().getBooleanExtra("account_removed", false) && !isAccountRemovedDialogShow) {
			showAccountRemovedDialog();
		}
		
		EMChatManager.getInstance().addConnectionListener(connectionListener);
		// 注册群聊相关的listener
		EMGroupManager.getInstance().addGroupChangeListener(groupChangeListener);
		EMChat.getInstance().setAppInited();
		
		loopIntent = new Intent(applicationContext, LoopService.class);
		startService(loopIntent);
		
		requestContacts();
		checkUpdate();
	}
	
	private void initUI() {
		TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
		
		titleView = (TextView)View.inflate(applicationContext, R.layout.v_title_text, null);
		titleView.setText(UserInfo.getInstance(applicationContext).class_name + "(" + currentClassId + ")");
		titleBar.addCenterView(titleView);
		
		TextView rightView = (TextView)View.inflate(applicationContext, R.layout.v_title_right_btn, null);
		rightView.setBackgroundResource(R.drawable.btn_setting);
		titleBar.addRightView(rightView);
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
				startActivity(intent);
			}
		});
		
		gridView = (GridView) findViewById(R.id.home_grid);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!UserInfo.getInstance(applicationContext).isInClass()) {
			Intent intent = new Intent(getApplicationContext(), ClassApplyActivity.class);
			startActivity(intent);
			finish();
		} else {
			if (currentClassId == null || currentClassId.equals(UserInfo.getInstance(applicationContext).class_id)) {
				refreshUI();
			} else {
				currentClassId = UserInfo.getInstance(applicationContext).class_id;
				showUnreadNum = false;
				refreshUI();
				requestContacts();
				requestUserInfo();
			}
			if (titleView != null) {
				titleView.setText(UserInfo.getInstance(applicationContext).class_name + "(" + currentClassId + ")");
			}
			if(!isConflict && !isCurrentAccountRemoved){
				EMChatManager.getInstance().activityResumed();
			}
			
			MyHXSDKHelper sdkHelper = (MyHXSDKHelper)HXSDKHelper.getInstance();
			sdkHelper.pushActivity(this);
			// register the event listener when enter the foreground
			EMChatManager.getInstance().registerEventListener(
					this,
					new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		EMChatManager.getInstance().unregisterEventListener(this);
		MyHXSDKHelper sdkHelper = (MyHXSDKHelper)HXSDKHelper.getInstance();
		sdkHelper.popActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		EMGroupManager.getInstance().removeGroupChangeListener(groupChangeListener);
	}
	
	@Override
	protected void onNewMessage() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void updateChatMsgNum() {
		currentNum = 0;
		for (int i = 0; i < contactUserManager.getContacts().size(); i++) {
			ContactBean bean = contactUserManager.getContacts().get(i);
			currentNum += EMChatManager.getInstance().getConversation(bean.id).getUnreadMsgCount();
		}
	}
	
	private void requestContacts() {
		WebAPI.getUserContacts(applicationContext, currentClassId).startTrans(new NetProtocol.OnJsonProtocolResult(ContactList.class) {
			@Override
			public void onResult(final Bean result) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							ContactList list = (ContactList)result;
							
							// 群聊会话放在联系人列表首位
							ContactBean bean = new ContactBean();
							bean.id = UserInfo.getInstance(applicationContext).im_group;
							bean.nick = "群聊";
							bean.type = 2;
							list.contact_list.add(0, bean);
							
							contactUserManager.setContacts(list.contact_list);
							showUnreadNum = true;
							refreshUI();
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
				if (!isFinishing()) {
					showMessage(e instanceof IOException ? getString(R.string.IOExceptionPoint) : "通讯录获取失败，请稍后重试。");
				}
			}
		});
	}
	
	private void requestUserInfo() {
		WebAPI.getUserInfo(applicationContext, currentClassId).startTrans(new NetProtocol.OnJsonProtocolResult(UserBean.class) {
			@Override
			public void onResult(final Bean result) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							UserBean bean = (UserBean)result;
							UserInfo.getInstance(applicationContext).saveCurrent(bean.current);
							sendBroadcast(new Intent("com.solneto.schoolfamily.UPDATE_INFO"));
							refreshUI();
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
			}
		});
	}
	
	private void checkUpdate() {
		WebAPI.getCheckUpdate(applicationContext, "1").startTrans(new NetProtocol.OnJsonProtocolResult(CheckVersionBean.class) {
			@Override
			public void onResult(Bean result) {
				final CheckVersionBean bean = (CheckVersionBean)result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing() && !bean.new_ver.equals("0")) {
							SystemSetting.getInstance(applicationContext).setHasNewVersion(true);
							SystemSetting.getInstance(applicationContext).setUpdateMsg(bean.msg);
							Common.showAlertDialog(activityContext, "", bean.msg,
									"立刻升级",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											showMessage("开始下载");
											new DownloadPackage(activityContext,
													bean.url, applicationContext.getResources()
															.getString(R.string.app_name), "更新中....");
										}
									}, "下次再说", null, true);
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
			}
		});
	}
	
	private boolean isConflictDialogShow=false;
	private boolean isAccountRemovedDialogShow=false;
	private AlertDialog.Builder conflictBuilder;
	private AlertDialog.Builder accountRemovedBuilder;
	
	private void showConflictDialog() {
		isConflictDialogShow = true;
		String title = getResources().getString(R.string.Logoff_notification);
		if (!HomeActivity.this.isFinishing()) {
			try {
				if (conflictBuilder == null)
					conflictBuilder = new AlertDialog.Builder(activityContext);
				conflictBuilder.setTitle(title);
				conflictBuilder.setMessage(R.string.connect_conflict);
				conflictBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						conflictBuilder=null;
						//退出登录
						onQuitClick();
						Intent intent = new Intent(applicationContext, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
				conflictBuilder.setCancelable(false);
				conflictBuilder.create().show();
				isConflict = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	private void showAccountRemovedDialog() {
		isAccountRemovedDialogShow = true;
		String title = getResources().getString(R.string.Remove_the_notification);
		if (!this.isFinishing()) {
			try {
				if (accountRemovedBuilder == null)
					accountRemovedBuilder = new AlertDialog.Builder(activityContext);
				accountRemovedBuilder.setTitle(title);
				accountRemovedBuilder.setMessage(R.string.em_user_remove);
				accountRemovedBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						accountRemovedBuilder = null;
						//退出登录
						onQuitClick();
						Intent intent = new Intent(applicationContext, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
				accountRemovedBuilder.setCancelable(false);
				accountRemovedBuilder.create().show();
				isCurrentAccountRemoved = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null) {
			try {
				if (intent.getBooleanExtra("account_conflict", false) && !isConflictDialogShow) {
					showConflictDialog();
				} else if (intent.getBooleanExtra("account_removed",
						false) && !isAccountRemovedDialogShow) {
					showAccountRemovedDialog();
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected(final int error) {
			final String loginServerMsg=getResources().getString(R.string.Less_than_chat_server_connection);
			final String networkMsg = getResources().getString(R.string.the_current_network);
			
			HomeActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (error == -1023) {
						// 显示帐号已经被移除
						showAccountRemovedDialog();
					} else if (error == -1014) {
						// 显示帐号在其他设备登陆dialog
						showConflictDialog();
					} else {
						if (NetUtils.hasNetwork(getApplicationContext())) {
							//连接不到聊天服务器
							showMessage(loginServerMsg);
						} else {
							//当前网络不可用，请检查网络设置
							showMessage(networkMsg);
						}
					}
				}
			});
		}
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
		case EventNewMessage: // 普通消息
		{
			EMMessage message = (EMMessage) event.getData();
					
			// 提示新消息
			if (message.getChatType() != EMMessage.ChatType.GroupChat) {
				String username = message.getFrom();
				ContactUserManager.getInstance(applicationContext).newMessage(username);
			}
								
			refreshUI();
			HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
		}
		case EventOfflineMessage: {
			refreshUI();
			break;
		}
		default:
			break;
		}
	}
	
	private class MyGroupChangeListener implements GroupChangeListener {
		@Override
		public void onInvitationReceived(String groupId, String groupName, String inviter,
				String reason) {
		}

		@Override
		public void onInvitationAccpted(String groupId, String inviter, String reason) {

		}

		@Override
		public void onInvitationDeclined(String groupId, String invitee, String reason) {

		}

		@Override
		public void onUserRemoved(String groupId, String groupName) {
			showMessage("您已被管理员从班级中删除");
			//退出登录
			onQuitClick();
			Intent intent = new Intent(applicationContext, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}

		@Override
		public void onGroupDestroy(String groupId, String groupName) {
		}

		@Override
		public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
		}

		@Override
		public void onApplicationAccept(String groupId, String groupName, String accepter) {

		}

		@Override
		public void onApplicationDeclined(String groupId, String groupName, String decliner,
				String reason) {
		}
	}
	
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return iconId.length;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = View.inflate(applicationContext, R.layout.v_grid_item, null);
			
			ImageView icon = (ImageView)view.findViewById(R.id.grid_item_image);
			if (position == 0 && !Tools.isEmptyString(UserInfo.getInstance(applicationContext).avatar)) {
				imageViewHolder.request(icon, iconId[position], UserInfo.getInstance(applicationContext).avatar, 100);
			} else {
				icon.setImageResource(iconId[position]);
			}
			
			TextView name = (TextView)view.findViewById(R.id.grid_item_name);
			if (position == 0 && !Tools.isEmptyString(UserInfo.getInstance(applicationContext).nick)) {
				name.setText(UserInfo.getInstance(applicationContext).nick);
			} else {
				name.setText(names[position]);
			}
			
			TextView num = (TextView)view.findViewById(R.id.msg_num);
			if (position == 1) {
				if (showUnreadNum) {
					int count = currentNum + UserInfo.getInstance(getApplicationContext()).apply_msg_num;
					if (count > 0) {
						num.setText("" + count);
						num.setVisibility(View.VISIBLE);
					} else {
						num.setVisibility(View.GONE);
					}
				}
			} else if (position == 2) {
				if (SystemSetting.getInstance(applicationContext).getShowPostMsg() && UserInfo.getInstance(getApplicationContext()).post_num > 0) {
					num.setText("");
					num.setVisibility(View.VISIBLE);
				} else {
					num.setVisibility(View.GONE);
				}
			} else {
				num.setVisibility(View.GONE);
			}
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position < classes.length) {
						Intent intent = new Intent(getApplicationContext(), classes[position]);
						intent.putExtra("web_view_url", "http://api.campus.example/w/s?class_id="+currentClassId);
						intent.putExtra("web_view_title", names[position]);
						startActivity(intent);
					} else {
						showMessage("正在建设中");
					}
				}
			});
			return view;
		}
	}

	
	private void refreshUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateChatMsgNum();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - exitTime > 2500) {
				showMessage("再按一次退出应用");
				exitTime = System.currentTimeMillis();
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
