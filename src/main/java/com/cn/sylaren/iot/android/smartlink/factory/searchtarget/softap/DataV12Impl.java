/*
 * Speaks the V1.2 SoftAP protocol. The module replies with 10 raw bytes, which readValues splits
 * into a MAC string and four pcb bytes. prepareSend encodes the credentials and server URLs as
 * length-prefixed fields and encrypts them with the key and IV.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.softap;

import com.cn.sylaren.iot.android.smartlink.constants.EnumFrameVersion;
import com.cn.sylaren.iot.android.smartlink.constants.EnumSmartLinkVer;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;

class DataV12Impl extends  BaseDataHandler {

    protected DataV12Impl(String ver) {
        super(ver);
    }

    protected DataV12Impl(String key, String homeWifiSsid, String homeWifiPwd, byte[] receiveDecrypted,
                          String accessKey, String accessIv, long code) {
        super(key, homeWifiSsid, homeWifiPwd, receiveDecrypted, accessKey, accessIv, code);
        // The V1.2 frame marker, written as the last payload field by prepareSend.
        setUpCmd(EnumFrameVersion.device_v1.getValue());
    }

    @Override
    public PrdDevices readValues() {
        // Reply layout: bytes 0–5 hold the MAC, then byte 6 the platform id, 7 model high, 8 model
        // low and 9 model version. The indices need at least 10 bytes, which decoder guarantees by
        // sending only 10-byte replies here.
        setMacAddress(getMacFromByte(getReceiveDecrypted()));
        setPcbPlatformId(getReceiveDecrypted()[6]);
        setPcbPlatformModelHigh(getReceiveDecrypted()[7]);
        setPcbPlatformModelLow(getReceiveDecrypted()[8]);
        setPcbPlatformModelVersion(getReceiveDecrypted()[9]);
        PrdDevices devices = new PrdDevices();
        devices.setVer(EnumSmartLinkVer.VER1_2.getValue());
        devices.setMacAddr(getMacAddress());
        // A byte joined with "" gives its signed decimal, so 0xC8 becomes "-56".
        devices.setPcbPlatformModelHigh(getPcbPlatformModelHigh() + "");
        devices.setPcbPlatformModelLow(getPcbPlatformModelLow() + "");
        devices.setPcbPlatformModelVersion(getPcbPlatformModelVersion() + "");
        devices.setPcbPlatformId(getPcbPlatformId() + "");
        // The raw decrypted reply travels along with the parsed fields.
        devices.setData(getReceiveDecrypted());
        return devices;
    }

    /**
     * Prepares the encrypted data to send to the module: each field is written
     * as a length byte followed by its bytes.
     */
    @Override
    public byte[] prepareSend() {
        // getBytes uses the platform default charset, and the prefixes count these bytes, not
        // characters.
        final byte[] accessKey = getAccessKey().getBytes();
        final byte[] accessIv = getAccessIv().getBytes();
        final byte[] homeWifiSsid = getHomeWifiSsid().getBytes();
        final byte[] homeWifiPwd = getHomeWifiPwd().getBytes();
        final byte[] controlServer = InfoCloudConstants.CONROL_URL.getBytes();
        final byte[] informServer = InfoCloudConstants.INFO_URL.getBytes();
        final byte[] upCmd = new byte[]{getUpCmd()};

        // The extra 7 covers one length byte per field. For example, a key of 16, IV of 16, SSID
        // of 4, password of 8, two URLs of 20 each and upCmd of 1 give 85 + 7 = 92 bytes.
        byte[] sendData = new byte[accessKey.length + accessIv.length + homeWifiSsid.length
                + homeWifiPwd.length + controlServer.length + informServer.length + upCmd.length + 7];
        int start = 0;
        // Each prefix is a single byte, so a field longer than 127 bytes gets a negative prefix,
        // and one longer than 255 keeps only its length modulo 256.
        sendData[0] = (byte) accessKey.length;
        start = 1;
        System.arraycopy(accessKey, 0, sendData, start, accessKey.length);
        start = start + accessKey.length;
        sendData[start] = (byte) accessIv.length;
        start = start + 1;
        System.arraycopy(accessIv, 0, sendData, start, accessIv.length);
        start = start + accessIv.length;
        sendData[start] = (byte) homeWifiSsid.length;
        start = start + 1;
        System.arraycopy(homeWifiSsid, 0, sendData, start, homeWifiSsid.length);
        start = start + homeWifiSsid.length;
        sendData[start] = (byte) homeWifiPwd.length;
        start = start + 1;
        System.arraycopy(homeWifiPwd, 0, sendData, start, homeWifiPwd.length);
        start = start + homeWifiPwd.length;
        sendData[start] = (byte) controlServer.length;
        start = start + 1;
        System.arraycopy(controlServer, 0, sendData, start, controlServer.length);
        start = start + controlServer.length;
        sendData[start] = (byte) informServer.length;
        start = start + 1;
        System.arraycopy(informServer, 0, sendData, start, informServer.length);
        start = start + informServer.length;
        // upCmd is always one byte, so its prefix is the constant 1.
        sendData[start] = (byte) 1;
        start = start + 1;
        System.arraycopy(upCmd, 0, sendData, start, upCmd.length);

        // Encrypted with the key and IV set in the constructor, which are the same string there.
        byte[] body = AesUtils.aesEncrypt(sendData, getKey(), getIv());
        return body;
    }
    /**
     * Renders the first six bytes as twelve lowercase hex digits with no separators.
     */
    String getMacFromByte(byte[] receiveEncrypted) {
        StringBuilder macBuilder = new StringBuilder();
        byte[] macAddressBytes = ByteArrayUtils.subBytes(receiveEncrypted, 0, 6);
        for (byte b : macAddressBytes) {
            // Masking with 0xff maps negative bytes to 0–255, so -1 gives "ff" rather than a
            // sign-extended value.
            String macHexString = Integer.toHexString(((int) b) & 0xff);
            if (macHexString.length() == 2) {
                macBuilder.append(macHexString);
            } else {
                // Single-digit values are left-padded, so 0x0A gives "0a" and every byte keeps two
                // characters.
                macBuilder.append("0").append(macHexString);
            }
        }
        return macBuilder.toString();
    }
}
