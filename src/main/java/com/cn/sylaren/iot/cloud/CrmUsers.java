/*
 * Wraps the user-center endpoints: login, logout and session check. Each appends its path to
 * InfoCloudConstants.INFO_URL and posts asynchronously through HttpUtils. The boolean only says
 * whether the request was sent, and the server reply reaches the given callback unchanged.
 */
package com.cn.sylaren.iot.cloud;

import com.cn.ralrivia.commonutils.HttpUtils;
import com.cn.ralrivia.commonutils.MD5Utils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.InfoCloudConstants;

/**
 * Description： 用户中心
 */
public class CrmUsers {

    /**
     * 单用户登陆
     * @param userName
     * @param pwd
     * @param callback
     * @return
     */
    public static boolean login(String userName,String pwd,WhrCallbackContext callback){
        // Without a base URL nothing is sent and the callback is never invoked.
        if (InfoCloudConstants.INFO_URL == null) {
            System.err.println("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            return false;
        }

        // Only the MD5 form from MD5Utils.string2MD5 goes into the body; the plain password is not
        // sent.
        String pwdMd5=MD5Utils.string2MD5(pwd);
        StringBuilder url=new StringBuilder();
        url.append(InfoCloudConstants.INFO_URL).append(InfoCloudConstants.URL_CRM_USERS_LOGIN);
        StringBuilder params = new StringBuilder();
        params.append("userName=").append(userName).append("&userPwd=").append(pwdMd5);
        // Authorization is null here because no session exists before login.
        HttpUtils.sendPostAsync(url.toString(), params.toString(), null, callback);

        return true;
    }

    /**
     * 单用户登出
     * @param authorization
     * @param callback
     * @return
     */
    public static boolean logout(String authorization,WhrCallbackContext callback){
        if (InfoCloudConstants.INFO_URL == null) {
            System.err.println("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            return false;
        }
        // Logout requires a token; unlike checkLoginByAuthorization, a null or empty value returns
        // false before any request is made.
        if(authorization==null || authorization.equals("")){
            System.err.println("authorization no value when call logout.");
            return false;
        }
        StringBuilder url=new StringBuilder();
        url.append(InfoCloudConstants.INFO_URL).append(InfoCloudConstants.URL_CRM_USERS_LOGOUT);
        StringBuilder params = new StringBuilder();
        // The body is empty; the session to end is identified only by the authorization handed to
        // HttpUtils.
        HttpUtils.sendPostAsync(url.toString(), params.toString(), authorization, callback);
        return true;
    }

    /**
     * 验证用户登陆是否有效
     * @param authorization
     * @param callback
     * @return
     */
    public static boolean checkLoginByAuthorization(String authorization,WhrCallbackContext callback){
        if (InfoCloudConstants.INFO_URL == null) {
            System.err.println("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            return false;
        }

        String url=InfoCloudConstants.INFO_URL + InfoCloudConstants.URL_CRM_USERS_CheckLoginByAuthorization;
        HttpUtils.sendPostAsync(url, "", authorization, callback);

        return true;
    }
}
