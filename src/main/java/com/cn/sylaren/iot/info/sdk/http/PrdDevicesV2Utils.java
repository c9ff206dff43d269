/*
 * Static helpers for the v2 device endpoints under INFO_URL plus "api/v2/prd/device/app/":
 * fetching a code, fetching a device's access key and IV, and binding a device. All three send
 * asynchronously with the caller's authorization and return nothing. The outcome arrives only
 * through the IHttpCallback.
 */
package com.cn.sylaren.iot.info.sdk.http;

import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.http.HttpUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备工具类，包含：获取code、获取设备accessKey、绑定设备
 */
public class PrdDevicesV2Utils {

    private static final Logger log = LoggerFactory.getLogger(PrdDevicesV2Utils.class);

    /**
     * 获取binding、control随机参数的code
     */
    public static void getCode(String authorization ,IHttpCallback callback)
    {
        String getCodeUrl = InfoCloudConstants.INFO_URL + "api/v2/prd/device/app/getCode/";
        // No query parameters are sent; only the authorization goes with the GET.
        HttpUtils.sendGetAsync(getCodeUrl ,null , authorization , callback);
    }

    /**
     * 获取设备accessKey、IV
     */
    public static void getAccessKey(String authorization , String deviceId,IHttpCallback callback)
    {
        String getAccessKeyUrl = InfoCloudConstants.INFO_URL + "api/v2/prd/device/app/getAccessKey/";
        HttpUtils.sendGetAsync(getAccessKeyUrl ,"deviceId=" + deviceId, authorization , callback);
    }

    /**
     * 对设备进行绑定操作
     * @param device 放置类型、mac、deviceId、pcbXXXX信息
     */
    public static void bind(String authorization , PrdDevices device , IHttpCallback callback)
    {
        // The device is identified by its MAC when StringUtils.isEmpty accepts it, otherwise by
        // its deviceId. If neither qualifies, no request is sent.
        String identity = null;
        if(!StringUtils.isEmpty(device.getMacAddr()))
        {
            identity = device.getMacAddr();
        }
        else if(!StringUtils.isEmpty(device.getDeviceId()))
        {
            identity = device.getDeviceId();
        }

        if(identity != null)
        {
            // A null configType is sent as -1, so the parameter is always numeric.
            int configType = device.getConfigType() == null ? -1 : device.getConfigType();
            String params = "identity=" + identity
                    + "&modelId=" + device.getModelId()
                    + "&pcbPlatformId=" + device.getPcbPlatformId()
                    + "&pcbPlatformModelHigh=" + device.getPcbPlatformModelHigh()
                    + "&pcbPlatformModelLow=" + device.getPcbPlatformModelLow()
                    + "&pcbPlatformModelVersion=" + device.getPcbPlatformModelVersion()
                    + "&configType=" + configType;

            String bindUrl = InfoCloudConstants.INFO_URL + "api/v2/prd/device/app/bind/";
            HttpUtils.sendPostAsync(bindUrl, params, authorization , callback,-1);
        }
        else
        {
            if (log.isErrorEnabled())
                log.error("绑定时参数错误，没有deviceId或mac值");
            // On this path callback.error runs on the calling thread before bind returns, while
            // the network paths report later.
            callback.error(HttpUtils.generateRet(false, "绑定时参数错误，没有deviceId或mac值"));
        }
    }
}
