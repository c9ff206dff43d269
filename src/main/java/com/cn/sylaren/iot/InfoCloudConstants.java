/*
 * Central constants for the cloud client. The cloud classes build each request URL by appending
 * one of the relative REST paths below to INFO_URL. INFO_URL starts null and must be assigned at
 * runtime before any request; most of those classes check it and return false while it is null.
 * RET_KEY names response fields, and CLOUD_CODE supplies the code and message pairs that callers
 * pass to RetFormatter.get when reporting results through callbacks.
 */
package com.cn.sylaren.iot;

/**
 * Description： 常用到的常量配置
 */
public class InfoCloudConstants {

    /**
     * The order matters because PrdDevices compares a cloud mode integer with BINDED.ordinal():
     * NOT_BIND is 0, BINDED 1, UNBINDED 2 and AP_WAITING_MOBILE_VERIFY 3. Reordering or inserting
     * constants changes how that mode is read.
     */
    public  enum BINDMODE {
        NOT_BIND, BINDED, UNBINDED, AP_WAITING_MOBILE_VERIFY
    }

    /**
     * url
     */
    public static String INFO_URL = null;

    //注册或用户账号登陆获取出用户信息。经过MD5加密数据库。
    public static final String URL_CRM_USERS_LOGIN="rest/Crm/S_Crm_Users/CheckLoginByPassword/";
    //单用户登出
    public static final String URL_CRM_USERS_LOGOUT="rest/Crm/S_Crm_Users/Logout/";
    //校验登陆有效
    public static final String URL_CRM_USERS_CheckLoginByAuthorization="rest/Crm/S_Crm_Users/CheckLoginByAuthorization";

    //Mac获取出用户设备
    public static final String URL_GET_LISTS_BY_MAC="rest/Crm/S_Crm_UserDevices/GetListsByMacService/";

    //设备列表
    public static final String URL_PRD_DEVICES="rest/Crm/S_Crm_UserDevices/GetBindDevice/";
    //请求绑定设备
    public static final String URL_PRD_REQUEST_BIND="rest/Prd/S_Prd_Devices/RequestBindDevice/";
    //通过Api解绑定设备
    public static final String URL_PRD_UNBIND_FROM_APP="rest/Prd/S_Prd_Devices/UnBindDevice/";
    //通过设备主动解绑设备
    public static final String URL_PRD_UNBIND_FROM_DEVICE="rest/Prd/S_Prd_Devices/UnBindModelAndUser/";
    //设备通过AP绑定设备
    public static final String URL_PRD_BIND_FOR_AP="rest/Prd/S_Prd_Devices/BindForAp/";
    //绑定模块用户
    public static final String URL_PRD_BIND_MODEL_USER="rest/Prd/S_Prd_Models/BindModelAndUser";
    //获取设备信息
    public static final String URL_PRD_GET_MODEL_AND_BIND="rest/Prd/S_Prd_Models/GetModelAndBind_V2/";
    //根据Mac地址修改PCB信息
    public static final String UPDATE_PCBINFO_BY_MAC = "rest/Prd/S_Prd_Devices/UpdatePCBInfoByMac/";
    //设备状态查询
    public static final String URL_PRD_QUERY_FROM_DEVICE="rest/Prd/S_Prd_Devices/QueryDeviceMode";
    //设备图片上传接口
    public static final String URL_PRD_DEVICE_PHOTO="rest/Prd/S_Prd_Device_Photos/Add/";


    /**
     * 通信响应码
     */
    public static class RET_KEY{
        /**
         * success
         */
        public static String SUCCESS="success";
        /**
         * message
         */
        public static String MSG="message";
        /**
         * code
         */
        public static String CODE="code";
        /**
         * extObject
         */
        public static String EXT_MSG="extObject";
    }

    /**
     * 云端响应码
     */
    public static enum CLOUD_CODE{
        /**服务器请求成功*/
        SERVER_REQUEST_SUCCESS(10000,"服务器请求成功"),
        /**第1步绑定完成*/
        BIND_STEP1_OK(10001,"第1步绑定完成"),
        /**第2步云端注册完成*/
        BIND_STEP2_OK(10002,"第2步云端注册完成"),
        /**已经绑定*/
        DUPLICATE_BIND(20001,"已经绑定"),
        /**服务器返回错误*/
        SERVER_ERROR(20003,"服务器返回错误"),
        /**服务器返回空值*/
        SERVER_EMPTY(20004,"服务器返回空值"),
        /**JSON转换错误*/
        PARSE_JSON_ERROR(20005,"JSON转换错误")
        ;
        /**
         * constructor
         * @param code
         * @param msg
         */
        private CLOUD_CODE(int code,String msg){
            // Codes in the 10000 range mark success or bind progress, and codes in the 20000 range
            // mark failures; each constant's code and message are fixed here.
            this.code=code;
            this.msg=msg;
        }

        /**
         * getMsg
         * @return
         */
        public String getMsg(){
            return this.msg;
        }

        /**
         * getCode
         * @return
         */
        public int getCode(){
            return this.code;
        }



        /**
         * Assigned only in the constructor and no setter exists, so each constant keeps the code
         * it was declared with.
         */
        private int code;
        private String msg;
    }


}
