/*
 * Looks up a product model by modelId with an asynchronous GET to the info cloud; the result
 * arrives through the IHttpCallback.
 */
package com.cn.sylaren.iot.info.sdk.http;

import com.cn.sylaren.iot.http.HttpUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrdModelsUtils {

    private static final Logger log = LoggerFactory.getLogger(PrdModelsUtils.class);

    public static void getPrdModel(String modelId, IHttpCallback callback) {
        // Delegates with a null productKey.
        getPrdModel(modelId, null, callback);
    }

    /**
     * 根据modelId 查询设备信息
     */
    public static void getPrdModel(String modelId, String productKey, IHttpCallback callback) {
        if (InfoCloudConstants.INFO_URL == null) {
            if (log.isErrorEnabled())
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
        } else {
            String urlStr = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Models/Query/";
            String param = "modelId=" + modelId;
            // productKey is passed where the other helpers pass the authorization token. When
            // INFO_URL is null, only an error is logged and the callback is never called.
            HttpUtils.sendGetAsync(urlStr, param, productKey, callback);
        }
    }
}
