/*
 * Handles the V1.2 byte layout. readValues takes the MAC and four platform bytes from fixed
 * offsets of the decrypted module data. prepareSend builds a length-prefixed block of credentials,
 * Wi-Fi settings and server URLs and encrypts it with the handler's key and IV.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget;

import com.cn.sylaren.iot.android.smartlink.constants.EnumFrameVersion;
import com.cn.sylaren.iot.android.smartlink.constants.EnumSmartLinkVer;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

/**
 * classDescription: V1.2版数据的组织
 */

class DataV12Impl extends BaseDataHandler {

    protected DataV12Impl(String ver) {
        super(ver);
    }

    protected DataV12Impl(String key, String homeWifiSsid, String homeWifiPwd, byte[] receiveValues, String accessKey, String accessIv, String code) {
        super(key, homeWifiSsid, homeWifiPwd, receiveValues, accessKey, accessIv, code);

        // This value is written as the single byte of the last field of the send block.
        setUpCmd(EnumFrameVersion.device_v1.getValue());

    }

    @Override
    public PrdDevices readValues() {
        // The decrypted data must hold at least 10 bytes: 0-5 MAC, 6 platform id, 7 model high, 8
        // model low, 9 model version.
        setMacAddress(getMacFromByte(getReceiveDecrypted()));
        setPcbPlatformId(getReceiveDecrypted()[6]);
        setPcbPlatformModelHigh(getReceiveDecrypted()[7]);
        setPcbPlatformModelLow(getReceiveDecrypted()[8]);
        setPcbPlatformModelVersion(getReceiveDecrypted()[9]);

        PrdDevices prdDevices = new PrdDevices();
        prdDevices.setVer(EnumSmartLinkVer.VER1_2.getValue());
        prdDevices.setMacAddr(getMacAddress());
        prdDevices.setPcbPlatformModelHigh(getPcbPlatformModelHigh() + "");
        prdDevices.setPcbPlatformModelLow(getPcbPlatformModelLow() + "");
        prdDevices.setPcbPlatformModelVersion(getPcbPlatformModelVersion() + "");
        prdDevices.setPcbPlatformId(getPcbPlatformId() + "");
        // The whole decrypted payload is also kept on the device object.
        prdDevices.setData(getReceiveDecrypted());
        return prdDevices;
    }

    @Override
    public byte[] prepareSend() {
        byte[] accessKey = getAccessKey().getBytes();
        byte[] accessIv = getAccessIv().getBytes();
        byte[] ssid = getHomeWifiSsid().getBytes();
        byte[] psw = getHomeWifiPwd().getBytes();
        byte[] controlUrl = InfoCloudConstants.CONROL_URL.getBytes();
        byte[] channel = {(byte) getUpCmd()};
        byte[] infoUrl;

        String infoUrlLast = "info";
        String mac = getMacAddress();
        // Only MACs whose lowercase text starts with fcdd55 get the info URL with info-ssl changed
        // to info.
        if (mac.toLowerCase().startsWith("fcdd55")) {
            infoUrl = InfoCloudConstants.INFO_URL.replace("info-ssl", infoUrlLast).getBytes();
        } else {
            infoUrl = InfoCloudConstants.INFO_URL.getBytes();
        }

        // Seven fields, each a length byte followed by its bytes, in this order: access key,
        // access IV, SSID, password, control URL, info URL, channel. Example: SSID "home" is
        // written as 04 and then its 4 bytes.
        byte[] sendData = new byte[1 + accessKey.length + 1 + accessIv.length +
                1 + ssid.length + 1 + psw.length + 1 + controlUrl.length +
                1 + infoUrl.length + 1 + channel.length];

        int i = 0;
        // The cast keeps only the low 8 bits of the length, so each field must fit in 255 bytes to
        // be read back.
        sendData[i] = (byte) accessKey.length;
        // ++i steps past the length byte before the copy, and the next i += length lands on the
        // following length byte.
        System.arraycopy(accessKey, 0, sendData, ++i, accessKey.length);

        i += accessKey.length;
        sendData[i] = (byte) accessIv.length;
        System.arraycopy(accessIv, 0, sendData, ++i, accessIv.length);

        i += accessIv.length;
        sendData[i] = (byte) ssid.length;
        System.arraycopy(ssid, 0, sendData, ++i, ssid.length);

        i += ssid.length;
        sendData[i] = (byte) psw.length;
        System.arraycopy(psw, 0, sendData, ++i, psw.length);

        i += psw.length;
        sendData[i] = (byte) controlUrl.length;
        System.arraycopy(controlUrl, 0, sendData, ++i, controlUrl.length);

        i += controlUrl.length;
        sendData[i] = (byte) infoUrl.length;
        System.arraycopy(infoUrl, 0, sendData, ++i, infoUrl.length);

        i += infoUrl.length;
        sendData[i] = (byte) channel.length;
        System.arraycopy(channel, 0, sendData, ++i, channel.length);

        // The whole block is encrypted with the key and IV from the base class.
        sendData = AesUtils.aesEncrypt(sendData, getKey(), getIv());
        return sendData;
    }

    /**
     * Turns the first 6 bytes into 12 lowercase hex characters with no separators, padding single
     * digits with 0; for example, 0x0A gives 0a.
     */
    String getMacFromByte(byte[] macByte) {
        StringBuilder mac = new StringBuilder();
        byte[] macBuff = ByteArrayUtils.subBytes(macByte, 0, 6);
        for (byte b : macBuff) {
            int temp = b & 0xff;
            String mc = Integer.toHexString(temp);
            if (mc.length() == 2) {
                mac.append(mc);
            } else {
                mac.append("0").append(mc);
            }
        }
        return mac.toString();
    }

}
