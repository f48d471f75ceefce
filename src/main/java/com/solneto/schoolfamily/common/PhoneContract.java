/*
 * Reads phone-book entries through the contacts ContentResolver, fetching display name, number and
 * primary sort key. Rows come back ordered by sort key under localized collation. getPhoneContacts
 * turns each cursor row into a Contact via Contact.parse, which reads columns by position.
 * getPhoneContactsCount runs the same query only to count rows. getCondition builds a LIKE filter
 * over the same three columns. Both query methods swallow exceptions and fall back to an empty
 * list or 0.
 */
package com.solneto.schoolfamily.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

public class PhoneContract {
	/**
	 * 查询结果
	 */
	private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME,
			Phone.NUMBER, Phone.SORT_KEY_PRIMARY };
	/**
	 * These positions must match the order in PHONES_PROJECTION; reordering the projection without
	 * updating them would make parse read the wrong columns.
	 */
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_NUMBER_INDEX = 1;

	private static final int PHONES_SORTKEY = 2;

	/**
	 * 获取查询条件
	 */
	public static String getCondition(String searchStr) {
		String select = null;
		// A null or empty search gives a null selection, which matches every row when passed to a
		// ContentResolver query.
		if (searchStr != null && !"".equals(searchStr)) {
			// 转义单引号，避免拼接进SQL
			String escaped = searchStr.replace("'", "''");
			// Each single quote is doubled first, so input a'b produces like '%a''b%' and stays
			// inside the quoted literal.
			select = Phone.DISPLAY_NAME + " like '%" + escaped + "%'" + " or " + Phone.NUMBER
					+ " like '%" + escaped + "%'" + " or "
					+ Phone.SORT_KEY_PRIMARY + " like '%" + escaped + "%'";
		}
		return select;
	}

	public ArrayList<Contact> getPhoneContacts(Context context) {
		ArrayList<Contact> beans = new ArrayList<Contact>();

		try {
			ContentResolver resolver = context.getContentResolver();
			// 获取手机联系人
			Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null,
					Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");
			if (phoneCursor != null) {
				// One Contact is created per row, in the cursor's sort-key order.
				while (phoneCursor.moveToNext()) {
					Contact bean = new Contact();
					bean.parse(phoneCursor);
					beans.add(bean);
				}
				phoneCursor.close();
			}
		} catch (Exception ex) {
		}
		// If the query or parsing throws, the rows gathered before the failure are returned,
		// possibly none.
		return beans;
	}

	public static int getPhoneContactsCount(Context context) {
		try {
			ContentResolver resolver = context.getContentResolver();
			// 获取手机联系人
			Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null,
					Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");
			if (phoneCursor != null) {
				int count = phoneCursor.getCount();
				phoneCursor.close();
				return count;
			}
		} catch (Exception ex) {
		}
		// Zero covers both a null cursor and an exception from the query.
		return 0;
	}

	public static class Contact {
		public String nick;
		public String phone;
		public boolean isChecked = false;
		/**
		 * Starts as "" until parse overwrites it with the row's sort-key column.
		 */
		public String cnCharactName = "";

		public void parse(Cursor cursor) {
			// 得到手机号码
			phone = cursor.getString(PHONES_NUMBER_INDEX);
			nick = cursor.getString(PHONES_DISPLAY_NAME_INDEX);
			cnCharactName = cursor.getString(PHONES_SORTKEY);
		}
	}

}
