/*
 * Keeps a user's id and login authorization, and on first demand derives an access key and iv from
 * the authorization through WhrEncryptUtils, caching both.
 */
package com.cn.sylaren.iot.model;

import com.cn.ralrivia.commonutils.WhrEncryptUtils;

public class UserInfo{
	String userId;//用户Id 
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAuthorization() {
		return authorization;
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	/**
	 * Source from which the access key and iv are derived when they have not been set.
	 */
	String authorization;//这个用来标记用户登陆信息
	public UserInfo(){}
	public UserInfo(String uid,String authorization){
		this.userId=uid;
		this.authorization=authorization;
	}
	
	public void setAccesskey(String key){accesskey=key;}
	public void setAccessiv(String iv){accessiv=iv;}
	
	String accesskey=null;
	String accessiv=null;
	
	public String getAccesskey(){
		// Either getter fills both fields from the same authorization, so the other getter then
		// reuses the cache; if authorization is null the stored value, possibly null, is returned.
		if(accesskey == null && authorization!=null){
			String[]kiv = WhrEncryptUtils.getAccessKeyIvFromAuthorization(authorization);
			accesskey = kiv[0];
			accessiv = kiv[1];
		}
		return accesskey;
	}
	public String getAccessiv(){
		if(accessiv == null && authorization!=null){
			String[]kiv = WhrEncryptUtils.getAccessKeyIvFromAuthorization(authorization);
			accesskey = kiv[0];
			accessiv = kiv[1];
		}
		return accessiv;
	}
}
