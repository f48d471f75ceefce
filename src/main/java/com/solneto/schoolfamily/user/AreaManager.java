package com.solneto.schoolfamily.user;

import android.content.Context;

import com.solneto.schoolfamily.bean.AreaBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The province > city > county tree, read once from assets/area.json, which ships with the app.
 * The file is a JSON array of provinces; each node has id, pid, name and its children in data.
 */
public class AreaManager {

	private static final String AREA_FILE = "area.json";

	private static AreaManager instance;
	private ArrayList<AreaBean> areaList = new ArrayList<AreaBean>();

	private AreaManager(Context context)
	{
		try {
			InputStream in = context.getAssets().open(AREA_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
			in.close();

			JSONArray provinces = new JSONArray(new String(out.toByteArray(), "UTF-8"));
			for (int i = 0; i < provinces.length(); i++)
				areaList.add(new AreaBean(provinces.getJSONObject(i)));
		} catch (Exception e) {
			// The file ships with the app, so a failure here is a packaging fault.
			throw new IllegalStateException("cannot read " + AREA_FILE, e);
		}
	}

	public static AreaManager getInstance(Context context)
	{
		if(instance == null)
			instance = new AreaManager(context);
		return instance;
	}

	public ArrayList<AreaBean> getAreaList()
	{
		return areaList;
	}
}
