/*
 * Singleton that holds the current school list and fixed tables of labels and ids for school
 * types, identities and grades. A position from a picker indexes the parallel label and id arrays,
 * and the getXxxPos methods map an id back to its position.
 */
package com.solneto.schoolfamily.user;

import com.solneto.schoolfamily.bean.SchoolBean;

import java.util.ArrayList;

public class SchoolManager {

	private static SchoolManager instance;
	private ArrayList<SchoolBean> school_list = new ArrayList<SchoolBean>();
	private String[] sTypes = { "幼儿园", "小学", "初中" };
	private int[] sTypeIds = { 1, 2, 3 };
	private String[] iTypes = { "老师", "家长" };
	private int[] iTypeIds = { 1, 2 };

	/**
	 * Each row of gTypes belongs to the school type at the same position in sTypes, and gTypeIds
	 * numbers the grades from 1 to 12 across the rows without restarting.
	 */
	private String[][] gTypes = { { "小班", "中班", "大班" }, { "一年级", "二年级", "三年级", "四年级", "五年级", "六年级" },
			{ "初一", "初二", "初三" } };
	private int[][] gTypeIds = { { 1, 2, 3 }, { 4, 5, 6, 7, 8, 9 }, { 10, 11, 12 } };

	private SchoolManager() {

	}

	public static SchoolManager getInstance() {
		if (instance == null)
			instance = new SchoolManager();
		return instance;
	}

	public ArrayList<SchoolBean> getSchoolList() {
		return school_list;
	}

	/**
	 * The list is kept by reference, not copied.
	 */
	public void setSchoolList(ArrayList<SchoolBean> schools) {
		school_list = schools;
	}

	public String[] getSchoolTypes() {
		return sTypes;
	}

	public int getSchoolTypeId(int pos) {
		return sTypeIds[pos];
	}

	public String[] getIdentifyTypes() {
		return iTypes;
	}

	public int getIdentifyId(int pos) {
		return iTypeIds[pos];
	}

	/**
	 * An unknown id returns position 0, the same as id 1.
	 */
	public int getIdentifyPos(int id) {
		for (int i = 0; i < iTypeIds.length; i++)
			if (iTypeIds[i] == id)
				return i;

		return 0;
	}

	public int getSchoolPos(int id) {
		for (int i = 0; i < sTypeIds.length; i++)
			if (sTypeIds[i] == id)
				return i;

		return 0;
	}

	public String[] getGradeTypes(int pos) {
		return gTypes[pos];
	}

	/**
	 * The grade index comes first but indexes the inner array; for example, getGradeId(1, 1) reads
	 * gTypeIds[1][1] and returns 5.
	 */
	public int getGradeId(int gIndex, int tIndex) {
		return gTypeIds[tIndex][gIndex];
	}
}
