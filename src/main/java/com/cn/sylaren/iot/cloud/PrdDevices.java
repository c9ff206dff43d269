/*
 * Client for the device endpoints. getDevices fetches the bound-device list, rebuilds the shared
 * static prdDevices map keyed by MAC and reports model:mac keys. RequestBindDevice drives the
 * first bind step, fills the passed DeviceInfo from the reply and, on success, chains to
 * PrdModels.bindModelAndUser; the other methods are thin async posts or gets. Every call is
 * asynchronous: the boolean only says whether a request was sent. Results reach the caller's
 * WhrCallbackContext, and in the two parsing methods they arrive as RetFormatter strings built
 * from CLOUD_CODE.
 */
package com.cn.sylaren.iot.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.HttpUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.InfoCloudConstants;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.RetFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：产品设备
 */
public class PrdDevices {


    /**云端设备信息列表*/
    public static Map<String,DeviceInfo> prdDevices=Collections.synchronizedMap(new HashMap<String,DeviceInfo>());

    /**
     * 获取品牌下的产品 （获取的是DeviceInfo对象的model和macAddr属性）
     * @param authorization
     * @param brandId  品牌id
     * @param callbackContext
     * @return
     */
    public static boolean getDevices(String authorization,String brandId,WhrCallbackContext callbackContext){
        // Passes null for onlyConfirmRemove, so that parameter is left out of the query.
        return getDevices(authorization,brandId,null,callbackContext);
    }

    /**
     * 获取所有可以查看的设备列表
     * @param authorization
     * @param callbackContext
     * @return
     */
    public static boolean getDevices(String authorization,WhrCallbackContext callbackContext){
        // With both brandId and onlyConfirmRemove null, the query holds only paging:
        // page=1&rows=500.
        return getDevices(authorization,null,null,callbackContext);
    }

    /**
     * @param authorization
     * @param brandId  品牌id
     * @param onlyConfirmRemove
     * @param callbackContext
     * @return
     */
    public static boolean getDevices(String authorization,String brandId,String onlyConfirmRemove,WhrCallbackContext callbackContext){
        if (InfoCloudConstants.INFO_URL == null) {
            System.err.println("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            return false;
        }

        String url=InfoCloudConstants.INFO_URL + InfoCloudConstants.URL_PRD_DEVICES;
        // Only the first page of up to 500 rows is requested. Optional filters are appended only
        // when non-null; for example, brandId 7 gives page=1&rows=500&brandId=7.
        String param="page=1&rows=500";
        if(brandId!=null){
            param+="&brandId="+brandId;
        }
        if(onlyConfirmRemove!=null){
            param+="&onlyConfirmRemove="+onlyConfirmRemove;
        }

        // The shared map is emptied when the request is sent, not when the reply arrives. Until
        // success fills it, other readers see no devices, and on any error it stays empty.
        prdDevices.clear();
        System.out.println("PrdDevices:device list url = "+url);

        // Wrapper that turns the raw reply into a RetFormatter result for callbackContext. Every
        // path, including parse failures, then calls super.success or super.error with the raw
        // text so the base class behaviour still runs.
        WhrCallbackContext callback=new WhrCallbackContext(){
            @Override
            public void success(String successMsg){
                // A null reply means the server returned nothing, so SERVER_EMPTY is reported.
                if (successMsg == null) {
                    System.err.println("PrdDevices:ret is null");
                    //net return error:JSON
                    callbackContext.error(RetFormatter.get(false, InfoCloudConstants.CLOUD_CODE.SERVER_EMPTY));
                    super.success(successMsg);
                    return;
                }
                List<String> modelslist=new ArrayList<String>();
                JSONObject devicelist=JSONObject.parseObject(successMsg);
                if (devicelist == null) {
                    //net succed:error JSON
                    System.err.println("PrdDevices:getDevices返回结果反序列化失败");
                    callbackContext.error(RetFormatter.get(false, InfoCloudConstants.CLOUD_CODE.PARSE_JSON_ERROR));
                    super.success(successMsg);
                    return;
                }
                // The expected shape is {"d":{"Table":{"rows":[...]}}}; a missing d or Table is
                // reported as PARSE_JSON_ERROR with the missing path as detail.
                JSONObject table=devicelist.getJSONObject("d");
                if (table == null) {
                    //net succed:error JSON
                    callbackContext.error(RetFormatter.get(false, InfoCloudConstants.CLOUD_CODE.PARSE_JSON_ERROR,"没有d属性"));
                    super.success(successMsg);
                    return;
                }
                table=table.getJSONObject("Table");
                if (table == null) {
                    //net succed:error JSON
                    callbackContext.error(RetFormatter.get(false, InfoCloudConstants.CLOUD_CODE.PARSE_JSON_ERROR,"没有d.Table属性"));
                    super.success(successMsg);
                    return;
                }
                JSONArray rows=table.getJSONArray("rows");
                // A missing rows array is not an error: the caller gets success with an empty list
                // [].
                if(rows!=null){
                    JSONObject device=null;
                    JSONObject model=null;
                    for(int i=0;i<rows.size();i++){
                        device=rows.getJSONObject(i);
                        // Each row wraps the device under prdDevices and its model under
                        // prdDevices.prdModels.
                        device=device.getJSONObject("prdDevices");
                        model=device.getJSONObject("prdModels");
                        // The key joins model name and MAC; for example, model X and MAC
                        // 001122334455 give X:001122334455.
                        String modelKey=model.getString("model")+":"+device.getString("macAddr");
                        modelslist.add(modelKey);

                        // Only access key, IV, device ID, MAC and model ID are copied into the
                        // cached DeviceInfo; the model name appears only in the returned key list.
                        DeviceInfo deviceInfo=new DeviceInfo();
                        deviceInfo.setAccessIv(device.getString("accessIv"));
                        deviceInfo.setAccessKey(device.getString("accessKey"));
                        deviceInfo.setDeviceId(device.getString("deviceId"));
                        deviceInfo.setMac(device.getString("macAddr"));
                        deviceInfo.setModelId(device.getString("modelId"));

                        // Keyed by MAC alone, so a repeated MAC overwrites the earlier entry while
                        // modelslist keeps both keys.
                        prdDevices.put(device.getString("macAddr"),deviceInfo);
                    }
                }
                // The success payload carries the key list as a JSON array string, for example
                // ["X:001122334455"].
                callbackContext.success(RetFormatter.get(true,InfoCloudConstants.CLOUD_CODE.SERVER_REQUEST_SUCCESS,JSONArray.toJSONString(modelslist)));
                super.success(successMsg);
            }
            @Override
            public void error(String exceptionMsg){
                // Transport errors are wrapped as SERVER_ERROR with the exception text as detail.
                callbackContext.error(RetFormatter.get(false, InfoCloudConstants.CLOUD_CODE.SERVER_ERROR,exceptionMsg));
                super.error(exceptionMsg);
            }
        };
        HttpUtils.sendGetWithAuthorizationAsync(url, param,authorization,callback);
        return true;
    }


    /**
     * 请求绑定设备
     * @param deviceInfo
     * @param callback
     * @return
     */
    public static boolean RequestBindDevice(DeviceInfo deviceInfo, WhrCallbackContext callback){
        if (InfoCloudConstants.INFO_URL == null) {
            System.err.println("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            return false;
        }

        // A null deviceInfo or token returns false without a request; the other fields are not
        // checked before they go into the body.
        if (deviceInfo == null) {
            System.err.println("请先给DeviceInfo赋值");
            return false;
        }

        if(deviceInfo.getToken()==null){
            System.err.println("请先给deviceInfo.token赋值");
            return false;
        }

        //绑定设备
        String url = InfoCloudConstants.INFO_URL + InfoCloudConstants.URL_PRD_REQUEST_BIND;

        // Form body for the bind request; deviceInfo is also the object the reply is written back
        // into.
        String paramStr = "mac=" + deviceInfo.getMac() + "&pcbPlatformId=" + deviceInfo.getPcbPlatformId() +
                "&pcbPlatformModelHigh=" + deviceInfo.getPcbPlatformModelHigh() + "&pcbPlatformModelLow="
                + deviceInfo.getPcbPlatformModelLow() + "&pcbPlatformModelVersion=" + deviceInfo.getPcbPlatformModelVersion()
                + "&supplierId=" + deviceInfo.getSupplierId() + "&longitude=" + deviceInfo.getLongitude()
                + "&latitude=" + deviceInfo.getLatitude() + "&token=" + deviceInfo.getToken()
                +"&modelId="+deviceInfo.getModelId();
        // The reply is read as a JSON array. Element 0 is the device object, 1 the user
        // authorization, 3 the control address as ip:port, and 4 an optional error text.
        WhrCallbackContext callbackContext=new WhrCallbackContext(){
            @Override
            public void success(String successMsg){
                if (successMsg != null) {
                    System.out.println("PrdDevices:彩屏配网第2步成功。前一步是app扫描二维码");
                } else {
                    System.out.println("PrdDevices:RequestBindDeviceError");
                }

                // When parsing yields no array, the caller gets SERVER_EMPTY and the base success
                // is skipped.
                JSONArray arrayResult = JSONArray.parseArray(successMsg);
                if (arrayResult == null) {
                    callback.error(RetFormatter.get(false, InfoCloudConstants.CLOUD_CODE.SERVER_EMPTY));
                    return;
                }
                JSONObject jsonDevice = arrayResult.getJSONObject(0);
                if(jsonDevice==null){
                    // If element 0 is not an object, element 4 is passed on as the raw error when
                    // present; otherwise PARSE_JSON_ERROR is sent.
                    callback.error(arrayResult.size()>4 && arrayResult.getString(4)!=null ? arrayResult.getString(4)
                            : RetFormatter.get(false, InfoCloudConstants.CLOUD_CODE.PARSE_JSON_ERROR));
                    return;
                }
                deviceInfo.setAccessKey(jsonDevice.getString("accessKey"));
                deviceInfo.setAccessIv(jsonDevice.getString("accessIv"));
                deviceInfo.setDeviceId(jsonDevice.getString("deviceId"));
                deviceInfo.setUserAuthorization(jsonDevice.getString("userAuthorization"));

                JSONObject jmodel = jsonDevice.getJSONObject("prdModels");
                if(jmodel!=null){
                    deviceInfo.setDeviceDescription(jmodel.getString("deviceDescription"));
                }

                // Stored before the userId check, so the authorization is kept even when binding
                // stops below.
                deviceInfo.getBindMainUser().setAuthorization(arrayResult.getString(1));
                // A userId that is null or "0" ends processing here, and the caller's callback
                // receives neither success nor error for this reply.
                if(jsonDevice.getString("userId")==null || "0".equals(jsonDevice.getString("userId"))) {
                    System.out.println("PrdDevices:手机没有扫描二维码");
                    super.success(successMsg);
                    return;
                }
                String[] addresses = arrayResult.getString(3).split(":");
                deviceInfo.setControlIp(addresses[0]);
                deviceInfo.setControlPort(Integer.parseInt(addresses[1]));
                deviceInfo.getBindMainUser().setUserId(jsonDevice.getString("userId"));

                // Mode 1 equals BINDED.ordinal(), so an already bound device reports
                // DUPLICATE_BIND and no further step runs.
                if(jsonDevice.getInteger("mode")==InfoCloudConstants.BINDMODE.BINDED.ordinal()){
                    callback.error(RetFormatter.get(false, InfoCloudConstants.CLOUD_CODE.DUPLICATE_BIND));
                }else {
                    // The caller first gets BIND_STEP1_OK with the filled DeviceInfo as JSON.
                    // PrdModels.bindModelAndUser then reuses the same callback, so it can be
                    // invoked again for the next step.
                    callback.success(RetFormatter.get(true,InfoCloudConstants.CLOUD_CODE.BIND_STEP1_OK,JSONObject.toJSONString(deviceInfo)));

                //绑定模块与用户
                    PrdModels.bindModelAndUser(deviceInfo,callback);
                }
                super.success(successMsg);
            }
            @Override
            public void error(String exceptionMsg){
                callback.error(RetFormatter.get(false, InfoCloudConstants.CLOUD_CODE.SERVER_ERROR,exceptionMsg));
                System.err.println("PrdDevices:" + exceptionMsg);
                super.error(exceptionMsg);
            }
        };
        // Sent with an empty authorization and 15L as the extra argument of this sendPostAsync
        // overload.
        HttpUtils.sendPostAsync(url, paramStr, "",callbackContext,15L);
        return true;
    }


    /**
     * 通过MAC地址获取设备信息
     * @param deviceInfo
     * @param callback
     * @return
     */
    public static boolean getListsByMac(DeviceInfo deviceInfo, WhrCallbackContext callback){
        if (InfoCloudConstants.INFO_URL == null) {
            System.err.println("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            return false;
        }

        String url = InfoCloudConstants.INFO_URL + InfoCloudConstants.URL_GET_LISTS_BY_MAC;
        // Mode is always sent as 1, and the reply is passed to callback as it is.
        String paramStr = "mac=" + deviceInfo.getMac()+"&mode=1";
        HttpUtils.sendPostAsync(url, paramStr, "", callback);

        return true;
    }

    /**
     * 根据Mac修改PCB信息
     * @param deviceInfo
     * @param callback
     * @return
     */
    public static boolean updatePCBInfoByMac(DeviceInfo deviceInfo, WhrCallbackContext callback){
        if (InfoCloudConstants.INFO_URL == null) {
            System.err.println("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            return false;
        }

        String url = InfoCloudConstants.INFO_URL + InfoCloudConstants.UPDATE_PCBINFO_BY_MAC;

        String paramStr = "macAddr=" + deviceInfo.getMac()+
                "&pcbPlatformId="+deviceInfo.getPcbPlatformId()+
                "&pcbPlatformModelHigh="+deviceInfo.getPcbPlatformModelHigh()+
                "&pcbPlatformModelLow="+deviceInfo.getPcbPlatformModelLow()+
                "&pcbPlatformModelVersion="+deviceInfo.getPcbPlatformModelVersion();

        // Uses the bind main user's authorization, which RequestBindDevice sets from element 1 of
        // its reply.
        HttpUtils.sendPostAsync(url, paramStr,deviceInfo.getBindMainUser().getAuthorization(), callback);

        return true;
    }



    /**
     * 通过设备解绑定
     * @param macAddr
     * @param userAuthorization
     * @param callback
     * @return
     */
    public static boolean unBindFromDevice(String macAddr,String userAuthorization, WhrCallbackContext callback){
        if (InfoCloudConstants.INFO_URL == null) {
            System.err.println("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            return false;
        }

        String url = InfoCloudConstants.INFO_URL + InfoCloudConstants.URL_PRD_UNBIND_FROM_DEVICE;

        // The device endpoint takes only the MAC; the user is identified by userAuthorization.
        String paramStr = "macAddr=" + macAddr;

        HttpUtils.sendPostAsync(url, paramStr,userAuthorization, callback);

        return true;
    }

    /**
     * 通过App解绑定
     * @param macAddr
     * @param userAuthorization
     * @param callback
     * @return
     */
    public static boolean unBindFromApp(String macAddr,String userAuthorization, WhrCallbackContext callback){
        if (InfoCloudConstants.INFO_URL == null) {
            System.err.println("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            return false;
        }

        String url = InfoCloudConstants.INFO_URL + InfoCloudConstants.URL_PRD_UNBIND_FROM_APP;

        // Same body as unBindFromDevice; only the endpoint differs.
        String paramStr = "macAddr=" + macAddr;

        HttpUtils.sendPostAsync(url, paramStr,userAuthorization, callback);

        return true;
    }

    /**
     * 设备查询
     * @param userAuthorization
     * @param callbackContext
     * @return
     */
    public static boolean getDeviceMode(String userAuthorization,WhrCallbackContext callbackContext){
        if (InfoCloudConstants.INFO_URL == null) {
            System.err.println("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            return false;
        }

        String url = InfoCloudConstants.INFO_URL + InfoCloudConstants.URL_PRD_QUERY_FROM_DEVICE;
        String param="";

        // GET with no parameters; the result depends only on the authorization.
        HttpUtils.sendGetWithAuthorizationAsync(url, param,userAuthorization,callbackContext);
        return true;
    }


    /**
     * Unlike the other methods, it returns nothing and does not check INFO_URL first; the reply
     * goes straight to callbackContext.
     */
    public static void bindForAp(String authorization,String mac,String modelId,String latitude,String longitude,String brandId,WhrCallbackContext callbackContext){
        // Model is always sent empty, and String.format renders any null argument as the text
        // null.
        String param = String.format("mac=%s&modelId=%s&model=&latitude=%s&longitude=%s&brandId=%s", mac, modelId, latitude, longitude, brandId);

        System.out.println("BindForAp,param="+param);
        HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL + InfoCloudConstants.URL_PRD_BIND_FOR_AP, param, authorization, callbackContext);
    }

}
