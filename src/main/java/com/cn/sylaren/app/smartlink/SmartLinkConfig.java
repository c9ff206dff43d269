/*
 * Runs one-key Wi-Fi provisioning and then binds the device that joins. The single lazily created
 * instance needs init first, which creates the GMTOneShot instance and the Wi-Fi helper.
 * startConfig puts a listener on the shared GmtOneShotBridge and starts broadcasting the SSID and
 * password. The listener reports step-one results to the ISmartLink callback. When a device
 * reports its IP and MAC, the listener runs a SmartLinkBind and maps its outcome to onBindOk or
 * onBindFailure. Stop swaps in a listener that does nothing before stopping, so late events are
 * dropped.
 */
package com.cn.sylaren.app.smartlink;

import android.content.Context;
import android.util.Log;

import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.app.smartlink.gmt.DeviceInfo;
import com.cn.sylaren.app.smartlink.gmt.GmtOneShotBridge;
import com.cn.sylaren.app.wifiutils.WifiNetworkUtils;
import com.lanrivex.libs.oneshot.GMTOneShot;

public class SmartLinkConfig {

    private static SmartLinkConfig _instance = null;
    private static String TAG = SmartLinkConfig.class.getSimpleName();

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static SmartLinkConfig getInstance() {
        if (_instance == null) {
            _instance = new SmartLinkConfig();
        }
        return _instance;
    }

    private SmartLinkConfig() {
    }

    /**
     * 初始化方法
     * @param context  Context
     */
    public void init(Context context) {
        GMTOneShot.createInstance();
        // Passes the application context so the helper does not keep the caller's Activity alive.
        WifiNetworkUtils.getInstance(context.getApplicationContext());
    }

    /**
     * API:配置方法
     * @param ssid  路由器名称
     * @param password  路由器密码
     * @param configType   配网方式
     * @param info_url   Info服务器地址
     * @param control_url   Control服务器地址
     * @param authorization  用户身份ID
     * @param modelId  机型ID
     *    @param brandId   品牌ID
     * @param callbackContext  ISmartLink
     * @param context  上下文
     */
    public void startConfig(final String ssid, final String password, String configType, final String latitude, final String longitude ,
                            final String info_url, final String control_url ,final String authorization, final String modelId, final String brandId , final ISmartLink callbackContext, final Context context) {
        Log.i(TAG,"start onekey wif config");

        GmtOneShotBridge gmt = GmtOneShotBridge.getInstance(context);
        // The listener is set before gmt.startConfig, so no event from this run arrives before a
        // handler exists.
        gmt.setBindListener(new GmtOneShotBridge.BindListener() {

            @Override
            public void onSuccess(final String message) {
                Log.i(TAG,"第1步发送账号密码成功");
                // A null message is only logged; it is still passed on to onStep1Ok.
                if(message == null){
                    Log.e(TAG,"message is null");
                }
                callbackContext.onStep1Ok(message);
            }

            @Override
            public void onFail(final String error) {
                Log.i(TAG,"一键配网失败，开始调用回调函数.msg="+error);
                callbackContext.onSte1Failure(error);
            }

            @Override
            public void onReceive(final DeviceInfo deviceInfo) {
                Log.i(TAG,"一键配网结束，开始绑定,local_ip=" + deviceInfo.getIp() + ";control_url=" + control_url);
                // The location, URLs, authorization, model and brand come from this startConfig
                // call. Only the MAC and IP come from the device report.
                SmartLinkBind smartLinkBind = new SmartLinkBind(context,deviceInfo.getMac(),info_url,authorization,modelId,latitude,longitude,brandId);
                smartLinkBind.GetModelAndBind(deviceInfo.getIp() , control_url , new WhrCallbackContext() {
                    @Override
                    public void success(final String message) {
                        Log.d(TAG,"绑定成功:"+message);
                        // On success the base class is told first and then onBindOk. On failure
                        // the order is reversed.
                        super.success(message);
                        callbackContext.onBindOk(message);
                    }

                    @Override
                    public void error(final String message) {
                        Log.e(TAG,"绑定失败："+message);
                        callbackContext.onBindFailure(message);
                        super.error(message);
                    }
                });
            }
        });

        gmt.startConfig(ssid,password,"unknown");
    }


    /**
     * API:停止配置方法
     * @param context  上下文
     */
    public void Stop(Context context){

        GmtOneShotBridge gmt = GmtOneShotBridge.getInstance(context);
        // This empty listener means events arriving during or after stopConfig reach no caller.
        gmt.setBindListener(new GmtOneShotBridge.BindListener() {
            @Override
            public void onSuccess(final String message) {
            }

            @Override
            public void onFail(final String error) {
            }

            @Override
            public void onReceive(final DeviceInfo deviceInfo) {
            }
        });

        gmt.stopConfig();
    }
}
