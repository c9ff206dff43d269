/*
 * Holds the state of one SoftAP provisioning exchange with a module: the credentials to send, the
 * module's decrypted reply, and the hardware fields read from that reply. Subclasses build the
 * encrypted outgoing payload in prepareSend and turn receiveDecrypted into a PrdDevices record in
 * readValues, and bind forwards that record over HTTP. The version-only constructor sets nothing
 * but ver, while prepareSend and readValues read the key, credentials and reply that only the
 * second constructor fills.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.softap;

import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.http.PrdDevicesV2Utils;

public abstract class BaseDataHandler {
    /**
     * The four pcb fields are filled only by the V1.2 readValues, from bytes 6 to 9 of the reply.
     */
    private byte pcbPlatformId;
    private byte pcbPlatformModelHigh;
    private byte pcbPlatformModelLow;
    private byte pcbPlatformModelVersion;
    /** MAC address of the module */
    private String  macAddress;
    /**
     * Key and IV strings handed to AesUtils; the full constructor makes iv equal to key.
     */
    private String  key;
    private String  iv;
    private String  homeWifiSsid;
    private String  homeWifiPwd;
    /**
     * Access credentials written into the outgoing payload, not used for the local encryption.
     */
    private String  accessKey;
    private String  accessIv;
    /**
     * Frame-version byte chosen by each subclass constructor.
     */
    private byte upCmd;
    /**
     * Plaintext of the module's reply, already decrypted and trimmed by
     * DataHandlerFactory.decoder.
     */
    private byte[] receiveDecrypted;
    /**
     * Sent to the module only by the V1.3 payload.
     */
    private long code;
    /**
     * Set only through the version-only constructor.
     */
    private String ver;

    public byte getPcbPlatformId() {
        return pcbPlatformId;
    }

    public void setPcbPlatformId(byte pcbPlatformId) {
        this.pcbPlatformId = pcbPlatformId;
    }

    public byte getPcbPlatformModelHigh() {
        return pcbPlatformModelHigh;
    }

    public void setPcbPlatformModelHigh(byte pcbPlatformModelHigh) {
        this.pcbPlatformModelHigh = pcbPlatformModelHigh;
    }

    public byte getPcbPlatformModelLow() {
        return pcbPlatformModelLow;
    }

    public void setPcbPlatformModelLow(byte pcbPlatformModelLow) {
        this.pcbPlatformModelLow = pcbPlatformModelLow;
    }

    public byte getPcbPlatformModelVersion() {
        return pcbPlatformModelVersion;
    }

    public void setPcbPlatformModelVersion(byte pcbPlatformModelVersion) {
        this.pcbPlatformModelVersion = pcbPlatformModelVersion;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getHomeWifiSsid() {
        return homeWifiSsid;
    }

    public void setHomeWifiSsid(String homeWifiSsid) {
        this.homeWifiSsid = homeWifiSsid;
    }

    public String getHomeWifiPwd() {
        return homeWifiPwd;
    }

    public void setHomeWifiPwd(String homeWifiPwd) {
        this.homeWifiPwd = homeWifiPwd;
    }

    public byte getUpCmd() {
        return upCmd;
    }

    public void setUpCmd(byte upCmd) {
        this.upCmd = upCmd;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * No shown handler sets this; the V1.3 readValues puts the device id straight into the
     * PrdDevices it returns.
     */
    private String  deviceId;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getAccessIv() {
        return accessIv;
    }

    public void setAccessIv(String accessIv) {
        this.accessIv = accessIv;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }


    public long getCode() {
        return code;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public byte[] getReceiveDecrypted() {
        return receiveDecrypted;
    }

    public void setReceiveDecrypted(byte[] receiveDecrypted) {
        this.receiveDecrypted = receiveDecrypted;
    }

    /**
     * Used by DataHandlerFactory.http, which needs only the version to pick a subclass.
     */
    protected BaseDataHandler(String ver) {
        setVer(ver);
    }


    /**
     * Used by DataHandlerFactory.decoder once the module's reply has been decrypted.
     */
    protected BaseDataHandler(String key, String homeWifiSsid, String homeWifiPwd, byte[] receiveDecrypted, String accessKey,
                              String accessIv, long code) {
        // the key is also used as the IV
        setKey(key);
        setIv(key);
        setHomeWifiSsid(homeWifiSsid);
        setHomeWifiPwd(homeWifiPwd);
        setAccessKey(accessKey);
        setAccessIv(accessIv);
        setReceiveDecrypted(receiveDecrypted);
        setCode(code);

    }
    /**
     * Prepares the encrypted data to send to the module.
     */
    public abstract byte[] prepareSend();

    /**
     * Reads the data sent back by the module.
     */
    public abstract PrdDevices readValues();
    /**
     * Delegates unchanged to PrdDevicesV2Utils.bind; the outcome reaches the caller only through
     * callback.
     */
    public void bind(String authorization, PrdDevices prd, IHttpCallback callback) {
        PrdDevicesV2Utils.bind(authorization, prd, callback);
    }


}
