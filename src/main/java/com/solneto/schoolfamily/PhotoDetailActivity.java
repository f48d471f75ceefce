/*
 * Shows one photo with an author header and a paged list of comments, and lets the user add, reply
 * to or delete comments. onCreate closes the screen if no PhotoBean arrived. Otherwise it builds
 * the list with a header, an adapter and a loading footer, then fetches the first page. Network
 * callbacks post back through one Handler, and each success path checks isFinishing before
 * touching views. startPosition is the offset of the next page and moves with each local add and
 * delete, so paging stays aligned with the server's list. state and reply decide whether the input
 * bar is shown and whether a submission is a reply, and leaving by back returns the current
 * comment count.
 */
package com.solneto.schoolfamily;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.CommentBean;
import com.solneto.schoolfamily.bean.CommentList;
import com.solneto.schoolfamily.bean.PhotoBean;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.Tools;
import com.norravio.library.view.NetWorkView;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 相片详细界面(包括评论)
 *
 */
public class PhotoDetailActivity extends BaseActivity {

	private final int STATE_SCAN = 1;//正常浏览
	private final int STATE_EDIT = 2;//编辑,评论或回复

	/**
	 * Only refreshUI reads this: STATE_EDIT shows the input bar and keyboard, and any other value
	 * clears the text and hides both.
	 */
	private int state = STATE_SCAN;
	/**
	 * Offset sent for the next page. It starts at 0, grows by Keys.PAGE_SIZE per loaded page and
	 * moves by one per local add or delete; 0 also tells requestComments and its error path that
	 * no page has loaded yet.
	 */
	private int startPosition = 0;
	private PhotoBean photoBean;//相片信息

	private ListView listView;//评论列表
	private NetWorkView footer;//评论加载的footer
	private ArrayList<CommentBean> comments = new ArrayList<CommentBean>();//存储评论信息
	private BaseAdapter adapter;//评论的adapter

	/******评论编辑******/
	private LinearLayout commentLayout;//评论布局容器
	private EditText editText;//评论编辑框
	private TextView commitButton;//提交按钮
	/**
	 * null means a new top-level comment; otherwise it holds the comment being replied to, whose
	 * id and author id are sent with the text.
	 */
	private CommentBean reply;//回复信息

	/**
	 * Moves network callbacks onto the main thread; onDestroy clears its pending runnables.
	 */
	private Handler handler = new Handler();//Handler

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_photo_detail);

		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null && bundle.containsKey("photo_bean")){
			photoBean = (PhotoBean) bundle.getSerializable("photo_bean");
		}
		// Without a bean nothing can load, so the activity closes before building any UI or
		// sending a request.
		if(photoBean == null){
			finish();
			return;
		}

		initUI();
		requestComments();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued result runnables so none of them runs after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	private void initUI(){
		TitleBar title = (TitleBar) this.findViewById(R.id.title_bar);
		TextView leftText = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		title.setLeftListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		title.addLeftView(leftText);

		TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		leftView.setText("返回");
		title.addLeftView(leftView);

		commentLayout = (LinearLayout) this.findViewById(R.id.comment_container);

		editText = (EditText)this.findViewById(R.id.comment_input);
		commitButton = (TextView) this.findViewById(R.id.comment_commit);
		commitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = editText.getText().toString();
				// When the text counts as empty, only a toast shows and the edit state stays, so
				// the user can keep typing.
				if(Tools.isEmptyString(text)){
					Common.showToast(activityContext, "请输入评论内容", Toast.LENGTH_SHORT);
				}else{
					if(reply == null){
						addComment("", text, "");
					}else{
						// A reply is sent as plain text prefixed with the replied author's nick,
						// e.g. nick A and text ok give 回复A：ok, together with the parent comment id
						// and that author's user id.
						text = "回复"+reply.author.nick+"："+text;
						addComment(reply.id, text, reply.author.user_id);
					}
				}
			}
		});

		// The adapter reads comments directly; each change to that list is followed by
		// notifyDataSetChanged on the main thread.
		adapter =new BaseAdapter(){

			@Override
			public int getCount() {
				return comments.size();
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
			public View getView(int position, View view, ViewGroup viewGroup) {
				ViewHolder holder;
				// A recycled row reuses the ViewHolder stored in its tag, so the findViewById
				// lookups run once per inflated row.
				if(view == null){
					view = View.inflate(applicationContext, R.layout.v_comment_item, null);
					holder = new ViewHolder();
					view.setTag(holder);
					holder.userPhoto = (ImageView)view.findViewById(R.id.comment_user_photo);
					holder.name = (TextView)view.findViewById(R.id.comment_user_name);
					holder.date = (TextView)view.findViewById(R.id.comment_time);
					holder.content = (TextView)view.findViewById(R.id.comment_content);
					holder.reply = (TextView)view.findViewById(R.id.comment_reply);
					holder.delete = (TextView)view.findViewById(R.id.comment_delete);
				}else{
					holder = (ViewHolder)view.getTag();
				}

				// position counts adapter rows only; the ListView's header and footer are not
				// included in it.
				final CommentBean commentBean =  comments.get(position);
				if(commentBean != null){
					if(Tools.isEmptyString(commentBean.author.avatar)){
						holder.userPhoto.setImageResource(R.drawable.default_user_photo);
					}else{
						imageViewHolder.request(holder.userPhoto, R.drawable.default_user_photo, commentBean.author.avatar);
					}
					holder.name.setText(commentBean.author.nick);
					holder.date.setText(Common.getDateString(commentBean.date));
					holder.content.setText(commentBean.content);

					// Delete is offered to teachers for any comment, and to everyone else only for
					// comments whose author user id matches their own.
					if(UserInfo.getInstance(applicationContext).isTeacher()
							|| commentBean.author.user_id.equals(UserInfo.getInstance(applicationContext).userid)){
						holder.delete.setVisibility(View.VISIBLE);
					}else{
						holder.delete.setVisibility(View.GONE);
					}

					// Listeners are set on every bind, not only on inflate, because a recycled row
					// may now show a different comment, captured here as commentBean.
					holder.reply.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reply = commentBean;
							state = STATE_EDIT;
							refreshUI();
						}
					});
					holder.delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Common.showAlertDialog(activityContext, "",  "确定要删除本条评论吗？", "确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Runs only after the confirm button; the cancel button has no
									// listener and just closes the dialog.
									deleteComment(commentBean);
								}
							},
							"取消", null, true);
						}
					});
				}
				return view;
			}
		};

		footer = (NetWorkView)View.inflate(applicationContext, R.layout.v_net_work_view, null);
		// The footer starts in progress because the first page request begins right after initUI
		// returns.
		footer.showProgress();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			@Override
			public void onClick(View v) {
				requestComments();
			}
		});

		listView = (ListView)findViewById(R.id.photo_comment_list);
		// The header and footer are added before setAdapter, which older Android versions require
		// for header and footer views.
		listView.addHeaderView(getHeaderView());
		listView.addFooterView(footer);
		listView.setAdapter(adapter);

		// state is still STATE_SCAN here, so this hides the empty input bar on first display.
		refreshUI();
	}

	/**
	 * Both the back key and the title's back button end here and return RESULT_OK with the count
	 * as changed by adds and deletes on this screen.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("comment_count", photoBean.comment_count);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Built once as the list header from photoBean; its comment button starts a top-level comment
	 * by clearing reply before entering edit mode.
	 */
	private View getHeaderView(){
		View headerView = View.inflate(applicationContext, R.layout.v_photo_header, null);

		TextView name = (TextView)headerView.findViewById(R.id.header_user_name);
		if(photoBean.author != null && !Tools.isEmptyString(photoBean.author.nick)){
			name.setText(photoBean.author.nick);
		}

		TextView date = (TextView)headerView.findViewById(R.id.header_user_time);
		date.setText(Common.getDateString(photoBean.date));

		ImageView userPhoto = (ImageView)headerView.findViewById(R.id.header_user_photo);
		if(photoBean.author != null && !Tools.isEmptyString(photoBean.author.avatar)){
			imageViewHolder.request(userPhoto, R.drawable.image_default_color, photoBean.author.avatar, 100, false);
		}else{
			userPhoto.setImageResource(R.drawable.default_user_photo);
		}

		ImageView imageView = (ImageView)headerView.findViewById(R.id.photo_image);
		imageViewHolder.request(imageView, R.drawable.image_default_color, photoBean.url);

		TextView comment = (TextView)headerView.findViewById(R.id.header_comment);
		comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reply = null;
				state = STATE_EDIT;
				refreshUI();
			}
		});
		return headerView;
	}

	private void refreshUI(){
		// In edit mode the hint names the replied author or falls back to the generic hint.
		// Leaving edit mode clears the text, so a draft does not carry into the next comment or
		// reply.
		if(state == STATE_EDIT){
			commentLayout.setVisibility(View.VISIBLE);
			showSoftInput();
			if(reply != null){
				editText.setHint("回复"+reply.author.nick+"：");
			}else{
				editText.setHint(R.string.comment_edit_hint);
			}
		}else{
			editText.setText("");
			commentLayout.setVisibility(View.GONE);
			hideSoftInput();
		}
	}

	/*****显示软键盘*****/
	private void showSoftInput(){
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the keyboard, and leaves it shown when it already is.
		imm.showSoftInput(editText, 0);
	}

	/*****隐藏软键盘 *****/
	private void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	private void addComment(String comment_id, String content, String r_user_id){
		// The progress dialog stays up until one of the two callbacks below dismisses it.
		Common.showProgress(activityContext,"", "正在评论，请稍候", false);
		WebAPI.editPhotoComment(applicationContext, photoBean.id,  comment_id, content, r_user_id)
		.startTrans(new NetProtocol.OnJsonProtocolResult(CommentBean.class) {
			@Override
			public void onResult(final Bean result) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(!isFinishing()){
							CommentBean comment = (CommentBean)result;
							// The new comment goes to the top, and the local count and the
							// offset of the next page are raised to match.
							comments.add(0, comment);
							photoBean.comment_count ++;
							startPosition ++;
							// Going back to scan mode through refreshUI clears the draft, hides
							// the bar and hides the keyboard.
							reply = null;
							state = STATE_SCAN;
							refreshUI();
							adapter.notifyDataSetChanged();
							Common.dismissProgress();
							showMessage("评论成功");
						}
					}
				});
			}

			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Common.dismissProgress();
						// A WebAPIException message is shown as it is, an IOException uses the
						// shared network string, and anything else gets a generic failure text.
						if (e instanceof WebAPIException) {
							showMessage(e.getMessage());
						} else if (e instanceof IOException) {
							showMessage(R.string.IOExceptionPoint);
						} else {
							showMessage("评论失败，请稍后重试。");
						}
					}
				});
			}
		});
	}

	private void deleteComment(final CommentBean bean){
		Common.showProgress(activityContext,"", "正在删除，请稍候", false);
		// Deletion reuses the edit call, sending the comment's id with empty content and an empty
		// reply user id.
		WebAPI.editPhotoComment(applicationContext, photoBean.id,  bean.id, "", "")
				.startTrans(new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {
					@Override
					public void onResult(final Bean result) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(!isFinishing()){
									// The count and the offset fall by one so the next page skips
									// nothing: with 20 loaded and startPosition 20, a delete
									// shifts the server list and the next request asks from 19.
									comments.remove(bean);
									photoBean.comment_count --;
									startPosition --;
									adapter.notifyDataSetChanged();
									Common.dismissProgress();
									showMessage("评论删除成功");
								}
							}
						});
					}

					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Common.dismissProgress();
								if (e instanceof WebAPIException) {
									showMessage(e.getMessage());
								} else if (e instanceof IOException) {
									showMessage(R.string.IOExceptionPoint);
								} else {
									showMessage("删除失败，请稍后重试。");
								}
							}
						});
					}
				});
	}

	private void requestComments(){
		// The first page relies on the progress set in initUI; later pages switch the footer back
		// from its "more" state.
		if(startPosition != 0){
			footer.showProgress();
		}
		// With a page size of 10, offsets 0, 10 and 20 fetch successive pages, and a third page
		// holding only 4 comments removes the footer.
		WebAPI.getPhotoComments(applicationContext, photoBean.id, Keys.PAGE_SIZE, startPosition)
		.startTrans(new NetProtocol.OnJsonProtocolResult(CommentList.class) {
			@Override
			public void onResult(final Bean result) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							CommentList commentList = (CommentList) result;
							comments.addAll(commentList.comment_list);
							adapter.notifyDataSetChanged();

							// A page shorter than Keys.PAGE_SIZE means the server has no more
							// comments. Removing the footer stops further loading.
							if (commentList.comment_list.size() < Keys.PAGE_SIZE) {
								listView.removeFooterView(footer);
							} else {
								footer.showMoreItem();
							}
							// Advanced by the full page size even after a short page, since paging
							// has already ended by then.
							startPosition += Keys.PAGE_SIZE;
						}
					}
				});
			}

			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// An offset of 0 means the first page failed. The footer stays and shows
						// the message, and clicking it retries. On a later page a network error
						// does the same; any other failure removes the footer, which ends paging.
						if (startPosition == 0) {
							if (e instanceof WebAPIException) {
								footer.showNoData("没有找到评论");
							} else if (e instanceof IOException) {
								footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
							} else {
								footer.showNoData(getResources().getString(R.string.no_data_point));
							}
						} else if (e instanceof IOException) {
							footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
						} else {
							listView.removeFooterView(footer);
						}
					}
				});
			}
		});
	}

	/**
	 * Child views of one comment row, built once per inflated row and kept in its tag.
	 */
	private class ViewHolder{
		private ImageView userPhoto;//用户头像
		private TextView name;//用户名称
		private TextView date;//评论时间
		private TextView content;//评论内容
		private TextView reply;//回复
		private TextView delete;//删除
	}
}
