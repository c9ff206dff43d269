/*
 * Speaks the V1.3 SoftAP protocol, where both directions carry JSON. readValues parses the
 * decrypted reply into a PrdDevices with a device id and pcb fields. prepareSend builds a JSON
 * object of credentials, server URLs, control protocol, frame marker and code, then encrypts its
 * text with the key and IV.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.softap;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumFrameVersion;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.EnumControlProtocol;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.orhanobut.logger.Logger;

class DataV13Impl extends BaseDataHandler {
    protected DataV13Impl(String ver) {
        super(ver);
    }

    protected DataV13Impl(String key, String homeWifiSsid, String homeWifiPwd, byte[] receiveDecrypted,
                          String accessKey, String accessIv, long code) {
        super(key, homeWifiSsid, homeWifiPwd, receiveDecrypted, accessKey, accessIv, code);
        // Stored for symmetry with V1.2; prepareSend writes device_v3 directly and never reads
        // this field.
        setUpCmd(EnumFrameVersion.device_v3.getValue());
    }

    @Override
    public PrdDevices readValues() {
        // Decodes the reply bytes with the platform default charset. Unlike V1.2, no MAC address
        // or raw data is copied into the result.
        JSONObject jsonObject = JSONObject.parseObject(new String(getReceiveDecrypted()));
        PrdDevices prdDevices = new PrdDevices();
        prdDevices.setDeviceId(jsonObject.getString(EnumConfigKey.deviceId.name()));
        // The pcb values are read as bytes and stored as decimal strings, matching the V1.2 string
        // form.
        prdDevices.setPcbPlatformId(jsonObject.getByte(EnumConfigKey.pcbPlatformId.name()) + "");
        prdDevices.setPcbPlatformModelHigh(jsonObject.getByte(EnumConfigKey.pcbPlatformModelHigh.name()) + "");
        prdDevices.setPcbPlatformModelLow(jsonObject.getByte(EnumConfigKey.pcbPlatformModelLow.name()) + "");
        prdDevices.setPcbPlatformModelVersion(jsonObject.getByte(EnumConfigKey.pcbPlatformModelVersion.name()) + "");
        return prdDevices;
    }

    /**
     * 准备要发送的数据
     *
     * @return
     */
    @Override
    public byte[] prepareSend() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(EnumConfigKey.accessKey.name(), getAccessKey());
        jsonObject.put(EnumConfigKey.accessIv.name(), getAccessIv());
        jsonObject.put("controlServer", InfoCloudConstants.CONROL_URL);
        // When no control protocol has been configured, it is inferred once from the control URL:
        // a URL containing "8001" selects TCP and any other selects TCP_TLS. The choice is written
        // into the shared static, so later calls skip the inference and the error log fires only
        // on that first pass.
        if(InfoCloudConstants.CONTROL_PROTOCOL==null) {
            if (InfoCloudConstants.CONROL_URL.contains("8001")) {
                InfoCloudConstants.CONTROL_PROTOCOL = EnumControlProtocol.TCP;
            } else {
                InfoCloudConstants.CONTROL_PROTOCOL=EnumControlProtocol.TCP_TLS;
            }
            Logger.e("控制云端的通讯协议要指定");
        }
        jsonObject.put("controlProtocol", InfoCloudConstants.CONTROL_PROTOCOL);
        jsonObject.put("infoServer", InfoCloudConstants.INFO_URL);
        jsonObject.put(EnumConfigKey.ssid.name(), getHomeWifiSsid());
        jsonObject.put(EnumConfigKey.password.name(), getHomeWifiPwd());
        // The frame marker is put in directly rather than read from getUpCmd.
        jsonObject.put("upcmd", EnumFrameVersion.device_v3.getValue());
        // The code appears only in the V1.3 payload; V1.2 does not send it.
        jsonObject.put(EnumConfigKey.code.toString(),getCode());
        String sendData = jsonObject.toJSONString();
        // the payload holds the Wi-Fi password and access keys, so only its length is logged
        Logger.i("准备发给模块的数据长度="+sendData.length());
        // The JSON text is encoded with the default charset before encryption, using the same
        // key-and-IV pair as V1.2.
        byte[] realBody = AesUtils.aesEncrypt(sendData.getBytes(), getKey(), getIv());
        return realBody;
    }
}
