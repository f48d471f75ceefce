package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.util.Tools;

/**
 * Asks for one name. Extra "type" says which: 1 subject, 2 nick, 3 new album, 4 album name,
 * 5 subject name, 6 class name (extra "title" holds the current one), 7 school. The text goes back
 * under "add_new_key" with the same "type".
 */
public class AddNewActivity extends BaseActivity {

	private static final String[] TITLES = {"", "添加科目", "修改姓名", "新建相册", "修改相册名称",
			"修改科目名称", "修改班级名称", "添加学校"};

	private EditText editText;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_add_new);
		type = getIntent().getIntExtra("type", 0);

		initUI();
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
		view.setText(TITLES[type]);
		bar.addLeftView(view);

		TextView save = (TextView) View.inflate(applicationContext, R.layout.v_title_right_btn, null);
		save.setText("保存");
		save.setPadding(10, 5, 10, 5);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = editText.getEditableText().toString().trim();
				if (Tools.isEmptyString(text)) {
					showMessage("请输入名称");
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("add_new_key", text);
				intent.putExtra("type", type);
				setResult(RESULT_OK, intent);
				finish();
			}

		});
		bar.addRightView(save);

		editText = (EditText) findViewById(R.id.add_new_edit);
		String title = getIntent().getStringExtra("title");
		if (!Tools.isEmptyString(title)) {
			editText.setText(title);
			editText.setSelection(title.length());
		}
	}

}
