/*
 * Sets up a device through its soft-AP, then binds it to a cloud account. analysisModuleData joins
 * fragmented module packets in a static cache and passes the whole frame to
 * DataHandlerFactory.decoder. It keeps the returned handler, reports the parsed device to
 * smartLinkListener and attaches the encrypted config block. homeWifiAndBind then waits until the
 * phone has left the module's hotspot and calls bind. bind polls the handler's bind request on a
 * Timer until it succeeds, times out or reaches its attempt cap. The cache, its index and the bind
 * counter are static, so every instance shares them.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.NetworkUtils;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigStep;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigType;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.factory.BaseSmartLinkConfig;
import com.cn.sylaren.iot.android.smartlink.utils.IWifiUtil;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.commonutil.SystemUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.orhanobut.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class BaseSearchTargetConfig extends BaseSmartLinkConfig {

    private static final String TAG = "BaseSearchTargetConfig";
    /**
     * Index of the last fragment added to cache; -1 means no frame is in progress.
     */
    private static byte cacheIndex = -1;
    /**
     * Holds the frame being joined, or the last unfragmented packet, until the decoder takes it.
     */
    private static byte[] cache = new byte[0];
    /**
     * Counts bind callbacks, successful or not; the polling stops once it passes 80.
     */
    static int bindErrorCount = 0;
    static boolean isFinish = false;    //接口是否调用结束

    /**
     * Set only when analysisModuleData decodes a frame; bind calls through it, so a successful
     * analysis must come first.
     */
    protected BaseDataHandler baseDataHandler;
    protected boolean bindLoop = false;
    protected String deviceId;	//设备的SN码




    public BaseSearchTargetConfig(Context context) {
        super(context);
    }

   

    @Override
    public void startConfig() {
        // Clears any half-joined frame left from an earlier run before the base class starts.
        cache = new byte[0];
        cacheIndex = -1;
        super.startConfig();

    }

    /**
     * 取消配网任务
     */
    @Override
    public void stopConfig() {
        super.stopConfig();
        // Ends the bind polling; its timer cancels itself on the next tick.
        bindLoop = false;
    }

    @Override
    public void connectGateway() {
    }

  

    @Override
    public void bind(String authorization, PrdDevices prdDevices) {
        // Mac and device id come from the device object only when none were stored from module
        // data.
        if (null == moduleMacAddress) {
            moduleMacAddress = prdDevices.getMacAddr();
        }
        if (null == deviceId) {
            deviceId = prdDevices.getDeviceId();
        }
        // Binding needs an authorization and at least one of mac or device id; otherwise an error
        // is reported at the bind step and no timer starts.
        boolean flag = (StringUtils.isEmpty(moduleMacAddress) && StringUtils.isEmpty(deviceId))
			|| (null == authorization);
		if (flag) {
            if (StringUtils.isEmpty(moduleMacAddress))
                Logger.e(TAG + " mac为空");
            if (StringUtils.isEmpty(deviceId))
                Logger.e(TAG + " deviceId为空");
            if (StringUtils.isEmpty(authorization))
                Logger.e(TAG + " authorization为空");
            smartLinkListener.onError(generateResult("模组未上报标识信息", EnumConfigStep.bind));
        } else {

            bindLoop = true;
            // The count is shared by all runs, so each bind starts it again.
            bindErrorCount = 0;

			Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
                public void run() {
					// The count grows only when a callback returns, so the cap of 81 counts
					// answered requests; once the flag is off or the cap is passed, the timer
					// cancels itself.
					if (bindLoop && bindErrorCount <= 80) {
						baseDataHandler.bind(authorization, prdDevices, new IHttpCallback() {
							@Override
							public void success(JSONObject result) {
								String data = result.toJSONString();
								// Only the first 100 characters of the reply are logged.
								if (data.length() > 100)
									data = data.substring(0, 100);
								Logger.i(TAG + "第" + bindErrorCount + "次请求绑定返回值:" + data);

								// On success the full reply is broadcast, and the bind and Wi-Fi
								// config loops stop at once by cancelling the timer.
								if (result.getBoolean(EnumConfigKey.success.name())) {
                                    bindLoop = false;
									//绑定成功则发送绑定成功广播
									Intent intent = new Intent(SmartLinkConstants.BIND_SUCCESS);
									intent.putExtra("data", result.toJSONString());
									context.sendBroadcast(intent);
                                    wifiConfigLoop = false;
                                    timer.cancel();
								} else {
									//404代表超时
									if (result.getIntValue("code") == 404) {
                                        wifiConfigLoop = false;
                                        bindLoop = false;
										Intent intent = new Intent(SmartLinkConstants.BIND_TIMEOUT);
										intent.putExtra("data", result.toJSONString());
										context.sendBroadcast(intent);
									}
								}
								bindErrorCount++;
								isFinish = true;
							}

							@Override
							public void error(JSONObject errorResult) {
								Logger.i(TAG + "第" + bindErrorCount + "次请求绑定异常:" + errorResult.toJSONString());
								isFinish = true;
								bindErrorCount++;
							}
						});
					} else {
						timer.cancel();
					}
                }
            };
            // First attempt after 2 s, then every 2 s at a fixed rate on the timer's own thread.
            timer.scheduleAtFixedRate(timerTask, 2000, 2000);
        }
    }

    /**
     * 根据data分析模组发来的数据
     *
     * @param fragmented
     * @param receiveData
     * @param noSpaceDeviceMac
     * @param type
     * @return 解析出来的设备对象
     */
    public PrdDevices analysisModuleData(boolean fragmented, byte[] receiveData, String noSpaceDeviceMac, EnumConfigType type) {
        byte[] cacheValue = receiveData;
        PrdDevices prdDevices = null;
        // A packet counts as a fragment only when fragmented is true and it starts with 04 00;
        // bytes 2 to 4 then hold index, count and payload length, with the payload from byte 5.
        if (receiveData.length >= 2 && receiveData[0] == (byte) 0x04 && receiveData[1] == (byte) 0x00 && fragmented) {
            if (cacheValue.length < 5) {
                Logger.e(TAG + " 分包数据长度不足,length=" + cacheValue.length);
                return null;
            }
            byte index = cacheValue[2];
            byte count = cacheValue[3];
            byte length = cacheValue[4];
            int len = length & 0xff;
            // The length is read unsigned, so up to 255; a 10-byte packet can carry at most 5
            // payload bytes.
            if (len > cacheValue.length - 5) {
                Logger.e(TAG + " 分包有效数据长度超出数据包,len=" + len + ",length=" + cacheValue.length);
                return null;
            }
            // Fragments must come in rising index order, and an index at or below the last one is
            // dropped as a repeat. Example with count 3: fragments 0 and 1 are added and return
            // null, and fragment 2 completes the frame.
            if (index > cacheIndex || cacheIndex <= -1) {
                cacheIndex = index;
                //得到分包里的有效数据
                byte[] msg = ByteArrayUtils.subBytes(cacheValue, 5, len);
                cache = ByteArrayUtils.concat(cache, msg); //合并数据
                if (cacheIndex < count - 1) {
                    Logger.i(TAG + " 没收完数据包，等下一个数据包过来,cacheIndex=" + cacheIndex + " total=" + count);
                    return null;     //等待后续数据包
                }
                // The frame is whole, so the next one starts again from index 0.
                cacheIndex = -1;
            } else {
                Logger.i(TAG + " 重复收到的数据包德育. index=" + index + ",cacheIndex=" + cacheIndex);
                return null;
            }
        } else {
            // Unfragmented data replaces the cache whole, header included, and is decoded at once.
            cache = cacheValue;
        }
        Logger.i(TAG + " 组合后的cache=" + HexUtils.bytesToHexString(cache));

        // The decoder's key is this MAC text padded with '*' to 16 characters; a 12-character MAC
        // gets four.
        StringBuilder keyString = new StringBuilder(noSpaceDeviceMac);
        while (keyString.length() < 16) {
            keyString.append("*");
        }
        String code = jsonObjectCode.getString(EnumConfigKey.code.toString());
        // A null handler means decoding failed. The cache is then reset too, so a resent frame
        // starts empty.
        baseDataHandler = DataHandlerFactory.decoder(cache, keyString.toString(), homeWifiSsid, homeWifiPwd, accessKey, accessIv, code);
        if (null != baseDataHandler) {
            // Reset after the decode, so the next frame starts empty.
            cache=new byte[0];  //数据从头开始存储
            prdDevices = baseDataHandler.readValues();
            //上报模组数据解析的结果,包括错误的情况，也包括成功的情况
            JSONObject msgToAppLayer = new JSONObject();
            msgToAppLayer.put(EnumConfigKey.configType.toString(), type);
            msgToAppLayer.put(EnumConfigKey.step.toString(), EnumConfigStep.discovery);
            if (prdDevices == null) {
                smartLinkListener.onError(msgToAppLayer);
            } else {
                JSONObject jsonObjectValues = new JSONObject();
                jsonObjectValues.put(EnumConfigKey.code.toString(), code);
                msgToAppLayer.put(EnumConfigKey.data.toString(), jsonObjectValues);
                smartLinkListener.onReceiveFromModuleSuccess(msgToAppLayer);
                deviceId = jsonObjectValues.getString(EnumConfigKey.deviceId.name());
                moduleMacAddress = jsonObjectValues.getString(EnumConfigKey.macAddress.name());
                // The encrypted config block is stored on the device object, together with the
                // model id and the config type's ordinal.
                byte[] sendData = baseDataHandler.prepareSend();
                jsonObjectValues.put(EnumConfigKey.data.name(), sendData);
                prdDevices.setModelId(modelId);
                prdDevices.setData(sendData);
                prdDevices.setConfigType(type.ordinal());
            }
        } else {
			Logger.e(TAG + " 模块发给APP的数据解密失败");
            cache = new byte[0];
        }
        if (null != prdDevices) {
            Logger.i(TAG + "模组数据解析:" + JSONObject.toJSONString(prdDevices));
        }
        return prdDevices;
    }


    /**
     * 自动切回家庭WIFI,并进行绑定操作
     *
     * @param prdDevices
     */
    public void homeWifiAndBind(PrdDevices prdDevices) {
        // Checks every 3 s whether the phone has left the module's hotspot, with at most 18 checks
        // (about 54 s). Setting number to 0 marks success and ends the loop.
        int number = 1, limitNumber = 20;
        while (number > 0 && number < limitNumber) {
            SystemUtils.sleep(3);
            String ssid = NetworkUtils.getSSID();
            Logger.i(TAG + " 切回家庭WIFI前检查连接，当前 ssid=" + ssid + ";准备连接:" + homeWifiSsid);
            // Any SSID other than the fixed soft-AP name counts as having left the hotspot, which
            // is then disabled.
            if (!ssid.equals(SmartLinkConstants.FIX_SOFTAP_NAME)) {
                //切换到家庭WIFI,关闭WHR_AP
                Logger.i(TAG + " 切回家庭WIFI成功，准备调用绑定接口");
                IWifiUtil.createUtil(context).disableAp(SmartLinkConstants.FIX_SOFTAP_NAME);
                number = 0;
            } else {
                number++;
                if (number >= (limitNumber - 1)) {
                    JSONObject object = new JSONObject();
                    object.put(EnumConfigKey.step.toString(), EnumConfigStep.bind);
                    object.put(EnumConfigKey.msg.toString(), "自动切换原热点失败，请重试");
                    smartLinkListener.onError(object);
                    break;
                }
                // Each failed check asks again to join the home network; the callbacks only log.
                IWifiUtil.createUtil(context).changeToWifi(homeWifiSsid, homeWifiPwd, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        Logger.i("onAvailable");
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        Logger.i("onUnavailable");

                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        Logger.i("onLost");

                    }
                });
            }
        }
        // bind runs only after a successful switch, using the authorization held by this object.
        if (number == 0) {
            bind(authorization, prdDevices);
        }
    }

}
