/*
 * Handles the V1.3 format, where the decrypted module data and the reply are JSON. readValues
 * reads the device id and four platform fields. prepareSend picks the control protocol and server
 * addresses and adds the access key and IV, Wi-Fi settings, up command and code. It then encrypts
 * the JSON text with the handler's key and IV. It also writes the chosen protocol, and for one
 * host a new control URL, into InfoCloudConstants, so later calls see the changed values.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.NetworkUtils;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumFrameVersion;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.utils.LocalUtil;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.EnumControlProtocol;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.orhanobut.logger.Logger;

/**
 * classDescription: V1.3版数据的组织
 */

class DataV13Impl extends BaseDataHandler {

    protected DataV13Impl(String ver) {
        super(ver);
    }

    protected DataV13Impl(String key, String homeWifiSsid, String homeWifiPwd, byte[] receiveValues, String accessKey, String accessIv, String code) {
        super(key, homeWifiSsid, homeWifiPwd, receiveValues, accessKey, accessIv, code);

        setUpCmd(EnumFrameVersion.device_v3.getValue());

    }

    @Override
    public PrdDevices readValues() {
        // The bytes are decoded with the platform's default charset before parsing; each platform
        // value is read as a byte and stored as its decimal text.
        JSONObject jsonObject = JSONObject.parseObject(new String(getReceiveDecrypted()));
        PrdDevices prdDevices = new PrdDevices();
        prdDevices.setDeviceId(jsonObject.getString(EnumConfigKey.deviceId.name()));
        prdDevices.setPcbPlatformId(jsonObject.getByte(EnumConfigKey.pcbPlatformId.name()) + "");
        prdDevices.setPcbPlatformModelHigh(jsonObject.getByte(EnumConfigKey.pcbPlatformModelHigh.name()) + "");
        prdDevices.setPcbPlatformModelLow(jsonObject.getByte(EnumConfigKey.pcbPlatformModelLow.name()) + "");
        prdDevices.setPcbPlatformModelVersion(jsonObject.getByte(EnumConfigKey.pcbPlatformModelVersion.name()) + "");
        return prdDevices;
    }

    @Override
    public byte[] prepareSend()
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(EnumConfigKey.accessKey.name(), getAccessKey());
        jsonObject.put(EnumConfigKey.accessIv.name(), getAccessIv());
        String controlIp = SmartLinkConstants.CONTROL_IP;
        //未指定控制协议时，8001端口用tcp，其它用tls
        EnumControlProtocol controlProtocol;
        // With no protocol set, a control URL containing 8001 means TCP and any other means TLS;
        // the choice is stored globally, so later calls take the else branch.
        if(null == InfoCloudConstants.CONTROL_PROTOCOL)
        {
            controlProtocol = InfoCloudConstants.CONROL_URL.contains("8001")?EnumControlProtocol.TCP:EnumControlProtocol.TCP_TLS;
            InfoCloudConstants.CONTROL_PROTOCOL=controlProtocol;
            Logger.e("控制云端的通讯协议要指定");
        }
        else{
            controlProtocol = InfoCloudConstants.CONTROL_PROTOCOL;
        }

        // For this host the URL is rewritten to the control-ssl host on port 8002 with TLS, and
        // controlIp becomes that host's DNS address instead of the fixed one; the rewritten URL no
        // longer matches this test.
        if(InfoCloudConstants.CONROL_URL.contains("control.smarthome.example"))
        {
            /*如果是线上环境的地址，需要替换为control-ssl地址，并使用tls协议*/
            controlProtocol=EnumControlProtocol.TCP_TLS;
            InfoCloudConstants.CONTROL_PROTOCOL = controlProtocol;
            InfoCloudConstants.CONROL_URL = "control-ssl.smarthome.example:8002";
            controlIp= NetworkUtils.getDomainAddress(LocalUtil.getDomainName(InfoCloudConstants.CONROL_URL));
        }

        /*LFWHR.01.01版本的固件，INFO上报使用http的8080端口*/
        boolean v1010Switch=getModuleSoftVersionStr().startsWith("LFWHR.01.01");
        if(v1010Switch){
            jsonObject.put("infoServer",InfoCloudConstants.INFO_URL.replace("https","http").replace("443","8080").replace("8090","8080").replace("info-ssl","info"));
        }else {
            jsonObject.put("infoServer",InfoCloudConstants.INFO_URL);
        }

        jsonObject.put("controlServer", InfoCloudConstants.CONROL_URL);
        jsonObject.put("controlProtocol", controlProtocol);
        jsonObject.put("controlIp", controlIp);
        jsonObject.put("infoIp", SmartLinkConstants.INFO_IP);

        jsonObject.put(EnumConfigKey.ssid.name(), getHomeWifiSsid());
        jsonObject.put(EnumConfigKey.password.name(), getHomeWifiPwd());
        // The up command here is fixed at device_v3, the same value the constructor sets.
        jsonObject.put("upcmd", EnumFrameVersion.device_v3.getValue());
        jsonObject.put(EnumConfigKey.code.toString(), getCode());
        String sendDataString = jsonObject.toJSONString();
        //数据含有密码和密钥，只记录长度
        Logger.i("准备发给模块的数据长度=" + sendDataString.length());
        // getBytes uses the platform's default charset, which must match how the module reads the
        // text.
        byte[] sendData = sendDataString.getBytes();
        sendData = AesUtils.aesEncrypt(sendData, getKey(), getIv());
        return sendData;
    }


}
