/*
 * Lists the phone's contacts and sends class invitations to them. Contacts are read once in
 * onCreate into allContacts. contacts is the filtered subset the adapter shows, narrowed or
 * rebuilt as the search text changes. The invite button sends every checked contact in the
 * filtered list as one comma-joined phone string, and tapping a row offers to invite that contact
 * alone. Both paths go through request(), which sends the identity from the extras and finishes
 * the screen on success.
 */
package com.solneto.schoolfamily;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.common.PhoneContract;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;

public class ContactActivity extends BaseActivity {

	private EditText searchEdit;
	private Button inviteButton;
	/**
	 * Search text that contacts was last filtered with; empty means contacts holds every contact.
	 */
	private String lastInput = "";
	private ListView userListView;
	private BaseAdapter adapter;

	/**
	 * Full list read in onCreate; each filter pass rebuilds from it or from contacts.
	 */
	private ArrayList<PhoneContract.Contact> allContacts = new ArrayList<PhoneContract.Contact>();
	/**
	 * Filtered subset shown by the adapter and scanned by invite(). It holds the same objects as
	 * allContacts, so a contact's isChecked survives changes of the filter.
	 */
	private ArrayList<PhoneContract.Contact> contacts = new ArrayList<PhoneContract.Contact>();

	private int selectNum = 0;
	/**
	 * Identity sent with each invitation, taken from the extra "identity"; it stays null when
	 * there are no extras.
	 */
	private String identity_id;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_contact);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			identity_id = bundle.getString("identity");
		}
		
		PhoneContract pc = new PhoneContract();
		allContacts = pc.getPhoneContacts(getApplicationContext());
		// The list starts unfiltered.
		contacts.addAll(allContacts);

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

		TextView centerView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text, null);
		centerView.setText("添加手机联系人");
		titleBar.addLeftView(centerView);

		searchEdit = (EditText) findViewById(R.id.contact_search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the search restores the full list and resets lastInput.
				if (s == null || s.length() == 0) {
					contacts.clear();
					contacts.addAll(allContacts);
					lastInput = "";
					adapter.notifyDataSetChanged();
					return;
				}

				String input = s.toString();
				// Text unchanged since the last filter leaves the list as it is.
				if (input.equals(lastInput)) {
					return;
				}

				// When the input extends the previous one, only the previous matches need filtering
				ArrayList<PhoneContract.Contact> temp = new ArrayList<PhoneContract.Contact>();
				// Example: after "13" the list holds the matches for "13"; typing "135" searches
				// only those, while "1" or "24" searches all contacts again.
				if (Tools.isEmptyString(lastInput)
						|| !input.startsWith(lastInput)) {
					temp.addAll(allContacts);
				} else {
					temp.addAll(contacts);
				}
				contacts.clear();

				PhoneContract.Contact bean;

				for (int i = 0; i < temp.size(); i++) {
					bean = temp.get(i);

					// Each field is tested as a plain substring of the contact's nick, phone
					// number or cnCharactName.
					if (bean.nick.contains(input)
							|| bean.phone.contains(input)
							|| bean.cnCharactName
									.contains(input)) {
						contacts.add(bean);
					}
				}

				lastInput = input;

				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		inviteButton = (Button) findViewById(R.id.contact_invite_btn);
		inviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				invite();
			}
		});
		
		userListView = (ListView) findViewById(R.id.contact_list);
		adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolderFriend holder;
				if (convertView == null) {
					holder = new ViewHolderFriend();

					convertView = View.inflate(getApplicationContext(),
							R.layout.v_contact_item, null);

					holder.view = convertView
							.findViewById(R.id.contact_item_container);
					holder.name = (TextView) convertView
							.findViewById(R.id.contact_item_name);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.contact_item_chk);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolderFriend) convertView.getTag();
				}

				// position indexes the filtered list, matching getCount.
				final PhoneContract.Contact bean = contacts.get(position);

				holder.name.setText(bean.nick);

				// The checkbox is reset from the contact on every bind, because recycled rows keep
				// the previous row's check.
				holder.checkBox.setTag(bean);
				holder.checkBox.setChecked(bean.isChecked);
				// A tap on the checkbox checks the contact for invite(). Taps elsewhere go to the row
				// container, which offers an invite to that single contact.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bean.isChecked = ((CheckBox) v).isChecked();
					}
				});

				holder.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Common.showAlertDialog(activityContext, "邀请联系人",
								bean.nick + "(" + bean.phone + ")", "发送",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Confirming the dialog invites this contact's phone
										// alone, whatever else is checked.
										request(bean.phone);
									}
								}, "取消", null, true);
					}
				});
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				// Items are never looked up through the adapter; getView reads contacts directly.
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return contacts.size();
			}
		};
		userListView.setAdapter(adapter);
		userListView.setOnItemClickListener(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Two checked contacts with phones A and B give "A,B". Only checked contacts in the current
	 * filtered list are sent; when none are checked, nothing is sent.
	 */
	private void invite() {
		StringBuffer buffer = new StringBuffer();
		PhoneContract.Contact contact;
		for (int i = 0; i < contacts.size(); i++) {
			contact = contacts.get(i);
			if (contact.isChecked) {
				buffer.append(contact.phone).append(",");
			}
		}

		String phone = buffer.toString();
		int len = phone.length();
		if (len > 0) {
			// drop the trailing separator
			phone = phone.substring(0, len - 1);
			request(phone);
		}
	}

	@Override
	public void free() {
		contacts.clear();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * phone is one number or several joined by commas; the class id is read from UserInfo at the
	 * time of the call. After a failure the screen stays open and the checks are kept.
	 */
	private void request(String phone) {
		Common.showProgress(activityContext, "", "正在邀请", false);
		
		WebAPI.invateUser(applicationContext,
				UserInfo.getInstance(applicationContext).class_id,
				phone,
				identity_id).startTrans(new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {

					@Override
					public void onResult(Bean bean) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// A reply that arrives after the activity started finishing is
								// ignored.
								if (isFinishing()) {
									return;
								}

								Common.dismissProgress();
								showMessage("邀请好友成功，可继续邀请");
								finish();
							}
						});
					}

					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Common.dismissProgress();

								// Server errors show their own message, IO errors a connection
								// string, and anything else a generic invite failure.
								if (e instanceof WebAPIException) {
									showMessage(e.getMessage());
								} else if (e instanceof IOException) {
									showMessage(R.string.IOExceptionPoint);
								} else {
									showMessage("邀请失败，请稍后重试。");
								}
							}
						});
					}
				});
	}

	/**
	 * Child views of one recycled row, stored as that row's tag so getView skips the lookups.
	 */
	private class ViewHolderFriend {
		private View view;
		private TextView name;
		private CheckBox checkBox;
	}

}
