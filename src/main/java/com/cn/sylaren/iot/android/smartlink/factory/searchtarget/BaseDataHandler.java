/*
 * Base for the per-transport data handlers. It holds the session key, the home Wi-Fi credentials,
 * the access key and IV, and the module identity decoded from the module's decrypted reply.
 * Subclasses build the bytes sent to the module in prepareSend and turn their values into a
 * PrdDevices entity in readValues. That entity can then go to bind, which forwards it to the cloud
 * with a JWT.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.http.PrdDevicesV2Utils;

public abstract class BaseDataHandler {
    /**
     * key and iv always receive the same value in the full constructor.
     */
    private String key;
    private String iv;
    private String homeWifiSsid;
    private String homeWifiPwd;
    private String accessKey;
    private String accessIv;
    private String ver;
    private String code;

    /**
     * These module fields have getters but no setters. Only the full constructor fills them from
     * the decrypted reply, and otherwise they stay 0 or null.
     */
    private int pcbNumber;
    private int moduleSupplierId;
    private int moduleModelNumber;
    private int moduleSoftVersionInt;
    private String moduleSoftVersionStr;

    /**
     * These fields are set only through their setters and stay 0 until a setter is called.
     */
    private byte pcbPlatformId;
    private byte pcbPlatformModelHigh;
    private byte pcbPlatformModelLow;
    private byte pcbPlatformModelVersion;

    private String macAddress;
    private String deviceId;

    private byte upCmd;

    /**
     * Kept as passed in, with no copy; the module fields below are parsed from it.
     */
    private byte[] receiveDecrypted;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public byte[] getReceiveDecrypted() {
        return receiveDecrypted;
    }

    public void setReceiveDecrypted(byte[] receiveDecrypted) {
        this.receiveDecrypted = receiveDecrypted;
    }

    public int getPcbNumber() {
        return pcbNumber;
    }

    public int getModuleSupplierId() {
        return moduleSupplierId;
    }

    public int getModuleModelNumber() {
        return moduleModelNumber;
    }

    public int getModuleSoftVersionInt() {
        return moduleSoftVersionInt;
    }

    public String getModuleSoftVersionStr() {
        return moduleSoftVersionStr;
    }

    /**
     * Sets only ver; every other field keeps its default (null or 0), including receiveDecrypted.
     */
    protected BaseDataHandler(String ver) {
        this.ver = ver;
    }

    /**
     * ver is not set here and stays null.
     */
    protected BaseDataHandler(final String key, final String ssid, final String password, byte[] receiveDecrypted, final String accessKey, final String accessIv, String code) {
        // key 与 iv 使用同一个值
        setKey(key);
        setIv(key);
        // 外部程序填写的家庭路由器名、密码（家庭中的）
        setHomeWifiSsid(ssid);
        setHomeWifiPwd(password);
        setAccessKey(accessKey);
        setAccessIv(accessIv);
        setReceiveDecrypted(receiveDecrypted);
        // receiveDecrypted must not be null, because reading its length would throw. An empty
        // array skips parsing and leaves the module fields at 0 or null.
        if(receiveDecrypted.length > 0) {
            try {
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String r = new String(receiveDecrypted);
                JSONObject content = JSONObject.parseObject(r);
                // getInteger returns an Integer, so a missing key fails on unboxing and jumps to
                // the catch. Fields assigned earlier keep their values. Example: a reply holding
                // only pcbNumber and moduleSupplierId sets those two fields, while the rest stay 0
                // or null.
                pcbNumber = content.getInteger(EnumConfigKey.pcbNumber.name());
                moduleSupplierId = content.getInteger(EnumConfigKey.moduleSupplierId.name());
                moduleModelNumber = content.getInteger(EnumConfigKey.moduleModelNumber.name());
                moduleSoftVersionInt = content.getInteger(EnumConfigKey.moduleSoftVersionInt.name());
                moduleSoftVersionStr = content.getString(EnumConfigKey.moduleSoftVersionStr.name());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Assigned after the parse, so code is set even when parsing fails.
        this.code = code;
    }

    /**
     * 准备发送给模块的数据
     */
    public abstract byte[] prepareSend();

    /**
     * Each subclass builds the entity from its own values; that entity is what bind sends.
     */
    public abstract PrdDevices readValues();

    /**
     * Passes the JWT and entity through unchanged, and the outcome arrives through the callback.
     */
    public void bind(String jwt, PrdDevices entity, IHttpCallback callback) {
        PrdDevicesV2Utils.bind(jwt, entity, callback);
    }
}
