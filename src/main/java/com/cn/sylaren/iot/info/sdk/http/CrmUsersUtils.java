/*
 * Static helpers that send user-session requests to the info cloud: password login, logout and a
 * login check. Each request is an asynchronous POST to InfoCloudConstants.INFO_URL plus a fixed
 * REST path. Every method first refuses to send when INFO_URL is null: it logs an error and
 * returns false. Otherwise it hands the request to HttpUtils and returns true, so the boolean only
 * says whether a request was dispatched. The server's answer arrives later through the supplied
 * IHttpCallback.
 */
package com.cn.sylaren.iot.info.sdk.http;

import com.cn.sylaren.iot.commonutil.Md5Utils;
import com.cn.sylaren.iot.http.HttpUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户工具，包含：登陆、登出、检查登录、
 */
public class CrmUsersUtils {

    private static final Logger log = LoggerFactory.getLogger(CrmUsersUtils.class);

    /**
     * 用户登录
     */
    public static boolean login(String userName, String rawPassword, IHttpCallback callback) {
        boolean isOk = true;
        if (InfoCloudConstants.INFO_URL == null) {
            if(log.isErrorEnabled())
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            isOk = false;
        }else
        {
            // The password is not sent as typed; its MD5 digest is upper-cased with Locale.ENGLISH
            // so the result does not depend on the default locale, e.g. "abc1" becomes "ABC1".
            String passMd5 = Md5Utils.string2Md5(rawPassword).toUpperCase(Locale.ENGLISH);
            String param = "userName=" + userName + "&userPwd=" + passMd5;
            // Login sends no authorization and passes 10 as the last argument, while the other
            // calls in this class pass -1.
            HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL + "rest/Crm/S_Crm_Users/CheckLoginByPassword/", param, null, callback,10);
        }
        return isOk;
    }

    /**
     * 根据authorization，退出登录
     */
    public static boolean logout(String authorization ,IHttpCallback callback) {
        boolean isOk = true;
        if (InfoCloudConstants.INFO_URL == null) {
            if(log.isErrorEnabled())
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            isOk = false;
        }else if(authorization == null || "".equals(authorization))
        {
            // Logout also needs a token: a null or empty authorization is rejected before any
            // request is made, and the method returns false.
            if(log.isErrorEnabled())
                log.error("authorization no value when call logout.");
            isOk = false;
        }else
        {
            // No body parameters are sent; the only data is the authorization passed alongside.
            String param = "";
            HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL + "rest/Crm/S_Crm_Users/Logout/", param, authorization, callback,-1);
        }
        return isOk;
    }

    /**
     * 检查登录
     */
    public static boolean checkLoginByAuthorization(String authorization, int brandId,String appVersion, IHttpCallback callback) {
        boolean isOK = true;
        if (InfoCloudConstants.INFO_URL == null) {
            if(log.isErrorEnabled())
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            isOK = false;
        }else
        {
            String param ="brandId=%d&appVersion=%s";
            // String.format fills the two slots in order, e.g. brandId 3 and appVersion "2.1" give
            // "brandId=3&appVersion=2.1"; a null appVersion is written as the text "null".
            param = String.format(param ,brandId,appVersion);
            HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL + "rest/Crm/S_Crm_Users/CheckLoginByAuthorization", param, authorization, callback,-1);
        }
        return isOK;
    }
}
