/*
 * Collects comments under comment_list, unwrapping result first; an absent key leaves the list
 * empty.
 */
package com.solneto.schoolfamily.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentList extends Bean {
    
	private static final long serialVersionUID = 6925429399792529549L;
	public ArrayList<CommentBean> comment_list = new ArrayList<CommentBean>();
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		if (result.has("comment_list")) {
			JSONArray commentArray = result.getJSONArray("comment_list");
			for (int i=0; i<commentArray.length(); i++) {
				CommentBean commentBean = new CommentBean();
				// Calling onParseJson directly skips the errcode check and accepts a bare or
				// comment-wrapped entry; one bad entry stops the loop.
				commentBean.onParseJson(commentArray.getJSONObject(i));
				this.comment_list.add(commentBean);
			}
		}
	}
}
