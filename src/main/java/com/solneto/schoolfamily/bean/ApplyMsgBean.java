/*
 * Holds one application message; with no override, parsing goes through Bean's default, which
 * requires a result object.
 */
package com.solneto.schoolfamily.bean;

public class ApplyMsgBean extends Bean {
    
	private static final long serialVersionUID = 6904476535650189112L;
	
	public String id;
	public String user_id;
	public String user_nick;
	public String identity_id;
	public String msg;
	public long date;
	public int state;
}
