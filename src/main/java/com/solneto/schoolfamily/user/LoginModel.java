/*
 * Sends a login request with the given mobile and password, copies the returned user into the
 * UserInfo singleton and persists it, then reports the outcome to an optional listener. The
 * network callbacks parse the reply as a UserBean and call save before onSuccess, so the listener
 * reads a user id that has already been stored. Failures become a message string for onFailed.
 */
package com.solneto.schoolfamily.user;

import android.content.Context;

import com.solneto.schoolfamily.R;
import com.solneto.schoolfamily.WebAPI;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.UserBean;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Tools;

import java.io.IOException;
import java.io.Serializable;

public class LoginModel implements Serializable
{
	private static final long serialVersionUID = 3012539799130732661L;
	private Context context = null;
	private String mobile = null;
	private String password = null;    	
	private LoginListener loginListener = null;
    
    public LoginModel(Context context, String phone, String password, LoginListener listener)
    {
    	this.context = context;
    	this.mobile = phone;
    	this.password = password;
    	loginListener = listener;       
    }
    
    /**
     * Leaves the credentials and the listener null, which is enough for callers that only use
     * save.
     */
    public LoginModel(Context context)
    {
    	this(context, null,null,null);
    }       
    
    /**
     * Only non-empty values overwrite what is stored; user.name goes into the phone field.
     * saveCurrent saves the profile and then save writes everything once more.
     */
    public void save(UserBean user)
    {
    	if(Tools.isEmptyString(password) == false)
    	{
    		UserInfo.getInstance(context).password = password;
    	}
    	if(Tools.isEmptyString(user.id)== false)
    	{
    		UserInfo.getInstance(context).userid = user.id;
    	}
    	if(Tools.isEmptyString(user.im_id)== false)
    	{
    		UserInfo.getInstance(context).im_id = user.im_id;
    	}
    	if(Tools.isEmptyString(user.name) == false)
    	{
    		UserInfo.getInstance(context).phone = user.name;
    	}	
    	UserInfo.getInstance(context).saveCurrent(user.current);
    	
    	UserInfo.getInstance(context).save();
    }
    public void login()
    {
    	WebAPI.getLogin(context,mobile,password).startTrans(new NetProtocol.OnJsonProtocolResult(UserBean.class) {
			@Override
			public void onResult(Bean result) {
				// Saving first lets onSuccess read the new userid from UserInfo.
				save((UserBean) result);
				if (loginListener != null)
					loginListener.onSuccess(UserInfo.getInstance(context).userid);
				}			 
			@Override
			public void onException(Exception e) {
				if (loginListener != null){
					String err = e.getMessage();
					// An IOException is shown as a localized resource string; other exceptions
					// pass their own message, which may be null.
					if(e instanceof IOException)
						err = context.getResources().getString(R.string.IOExceptionPoint);
					loginListener.onFailed(err);
				}
			}
			});
    }
    
    public interface LoginListener {
		public void onSuccess(String uid);

		public void onFailed(String msg);
	}
}
