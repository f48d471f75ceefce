package com.solneto.schoolfamily;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.UnreadMsgNum;
import com.solneto.schoolfamily.user.UserInfo;
import com.norravio.library.net.NetProtocol;

/**
 * Started by HomeActivity: while a user is logged in it fetches the unread counts every 30 s,
 * stores post_num and apply_msg_num in UserInfo and tells the open screen (onNewMessage).
 * onQuitClick stops it.
 */
public class LoopService extends Service {

	private static final long INTERVAL = 30 * 1000;

	private Handler handler = new Handler();
	private boolean running = false;

	private Runnable loop = new Runnable() {
		public void run() {
			request();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!running) {
			running = true;
			handler.post(loop);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;
		handler.removeCallbacksAndMessages(null);
	}

	private void request() {
		if (!running) {
			return;
		}
		final UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
		if (!userInfo.hasLogin()) {
			stopSelf();
			return;
		}
		WebAPI.getMessageNum(getApplicationContext(), userInfo.class_id, 0)
				.startTrans(new NetProtocol.OnJsonProtocolResult(UnreadMsgNum.class) {
					@Override
					public void onResult(Bean result) {
						final UnreadMsgNum num = (UnreadMsgNum) result;
						handler.post(new Runnable() {
							public void run() {
								if (userInfo.hasLogin()) {
									userInfo.post_num = num.post_num;
									userInfo.apply_msg_num = num.apply_msg_num;
									userInfo.save();
									if (BaseActivity.current != null) {
										BaseActivity.current.onNewMessage();
									}
								}
								handler.postDelayed(loop, INTERVAL);
							}
						});
					}

					@Override
					public void onException(Exception e) {
						handler.postDelayed(loop, INTERVAL);
					}
				});
	}
}
