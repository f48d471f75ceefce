/*
 * Shows one photo at full size and keeps its comment count in step with the detail screen.
 * onCreate reads a serialized PhotoBean from the "photo_bean" extra. initUI then turns its
 * thumbnail url into the large-image url, loads that image and lets a long press save it. Tapping
 * the bottom bar hands the same bean to PhotoDetailActivity for a result, and onActivityResult
 * writes the returned count into both the bean and the label.
 */
package com.solneto.schoolfamily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.PhotoBean;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.common.PhotoHelper;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.view.ProgressImageView;

/**
 * 大图查看
 * Activity
 */
public class PhotoActivity extends BaseActivity {
	
	private TextView num;

	/**
	 * Set only from the "photo_bean" extra, and initUI reads its fields directly, so the launching
	 * intent must carry that extra.
	 */
	private PhotoBean photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_photo);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey("photo_bean")) {
			photo = (PhotoBean) bundle.getSerializable("photo_bean");
		}
		initUI();
	}

	private void initUI(){
		TitleBar title = (TitleBar) this.findViewById(R.id.title_bar);
		TextView leftText = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		title.setLeftListener(new View.OnClickListener() {
			public void onClick(View v) {
				PhotoActivity.this.finish();
			}
		});
		title.addLeftView(leftText);
		
		TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		leftView.setText("返回");
		title.addLeftView(leftView);
		
		// final so the long-click listener saves the same large-image url that was loaded just
		// below.
		final String url = PhotoHelper.thumbToLargeUrl(photo.url);
		
		ProgressImageView photoImg = (ProgressImageView)findViewById(R.id.photo_image);
		photoImg.requestImage(this.imageViewHolder, url, -1, false);
		photoImg.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The listener returns what saveToSDCard returns, so a true result marks the long
				// press as consumed.
				return PhotoHelper.saveToSDCard(activityContext, url);
			}
		});
		num = (TextView) this.findViewById(R.id.photo_comment_num);
		// Appending to "" turns the int into text; setText with a bare int would be taken as a
		// string resource id.
		num.setText(photo.comment_count+"");
		findViewById(R.id.photo_bottom_container).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(applicationContext, PhotoDetailActivity.class);
				intent.putExtra("photo_bean", photo);
				// Request code Keys.CODE_ACTION_EDIT must match the check in onActivityResult.
				// PhotoDetailActivity sends back its current comment_count when it closes.
				startActivityForResult(intent, Keys.CODE_ACTION_EDIT);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == Keys.CODE_ACTION_EDIT){
				// If the extra is absent, this keeps the count the screen already had. photo takes
				// the count too, so the details opened next start from it.
				photo.comment_count = data.getIntExtra("comment_count", photo.comment_count);
				num.setText(photo.comment_count+"");
			}
		}
	}
}
