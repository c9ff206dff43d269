/*
 * Holds one device's identity, location, network, platform and binding state, mostly as plain
 * fields with getters and setters. The no-argument constructor creates an empty main user, while
 * the three-argument one sets only mac, key and iv and leaves bindMainUser null, which
 * PrdModels.bindModelAndUser rejects. The QR code string is rebuilt from modelId, mac and
 * pcbPlatformModelVersion each time it is read. StartBind drives binding through
 * PrdDevices.RequestBindDevice and relies on isBinding, which that request's callbacks clear.
 */
package com.cn.sylaren.iot.model;

import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.cloud.PrdDevices;

import java.util.List;

public class DeviceInfo {
	/**
	 * Read by PrdModels.bindModelAndUser, which needs this user, its userId and its authorization
	 * all to be non-null.
	 */
	UserInfo bindMainUser;//绑定设备的主用户
	public UserInfo getBindMainUser() {
		return bindMainUser;
	}
	public void setBindMainUser(UserInfo bindMainUser) {
		this.bindMainUser = bindMainUser;
	}


	int supplierId;//厂商ID
	float latitude;	//纬度
	float longitude;//经度
	String token;	//token
	String modelId;
	String controlIp;
	int controlPort;
	/**
	 * Sent as the authorization header by PrdModels.bindModelAndUser.
	 */
	String userAuthorization;//用户登陆后的登陆标识
	String deviceDescription;//设备描述
	private String qrCode;//二维码内容
	
	public String getPcbPlatformId() {
		return pcbPlatformId;
	}
	public void setPcbPlatformId(String pcbPlatformId) {
		this.pcbPlatformId = pcbPlatformId;
	}
	String pcbPlatformId;
	String pcbPlatformModelHigh;
	String pcbPlatformModelLow;
	String pcbPlatformModelVersion;	

	/**
	 * The setter stores the given list reference and the getter returns that same reference.
	 */
	List<UserInfo> bindUsers;//绑定的用户列表
	public List<UserInfo> getBindUsers() {
		return bindUsers;
	}
	public void setBindUsers(List<UserInfo> bindUsers) {
		this.bindUsers = bindUsers;
	}

	String deviceId;
	
	String accessKey;
	String accessIv;
	String mac;
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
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

	public String getPcbPlatformModelHigh() {
		return pcbPlatformModelHigh;
	}

	public void setPcbPlatformModelHigh(String pcbPlatformModelHigh) {
		this.pcbPlatformModelHigh = pcbPlatformModelHigh;
	}

	public String getPcbPlatformModelLow() {
		return pcbPlatformModelLow;
	}

	public void setPcbPlatformModelLow(String pcbPlatformModelLow) {
		this.pcbPlatformModelLow = pcbPlatformModelLow;
	}

	public String getPcbPlatformModelVersion() {
		return pcbPlatformModelVersion;
	}

	public void setPcbPlatformModelVersion(String pcbPlatformModelVersion) {
		this.pcbPlatformModelVersion = pcbPlatformModelVersion;
	}

	public String getDeviceDescription() {
		return deviceDescription;
	}

	public void setDeviceDescription(String deviceDescription) {
		this.deviceDescription = deviceDescription;
	}

	public String getUserAuthorization() {
		return userAuthorization;
	}

	public void setUserAuthorization(String userAuthorization) {
		this.userAuthorization = userAuthorization;
	}

	public String getControlIp() {
		return controlIp;
	}

	public void setControlIp(String controlIp) {
		this.controlIp = controlIp;
	}

	public int getControlPort() {
		return controlPort;
	}

	public void setControlPort(int controlPort) {
		this.controlPort = controlPort;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public int getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}

	/**
	 * Must be true before StartBind or that method returns at once; the bind callbacks reset it to
	 * false.
	 */
	boolean isBinding;
	
	public boolean isBinding() {
		return isBinding;
	}


	public void setBinding(boolean isBinding) {
		this.isBinding = isBinding;
	}

	
	/**
	 * bindMainUser starts as a fresh UserInfo with null userId and authorization, so
	 * bindModelAndUser still refuses it until those are set.
	 */
	public DeviceInfo(){
		bindMainUser = new UserInfo();
	}
	/**
	 * Unlike the default constructor, bindMainUser stays null here.
	 */
	public DeviceInfo(String mac,String accessKey,String accessIv){
		this.mac=mac;
		this.accessIv=accessIv;
		this.accessKey=accessKey;
	}

	public String getQrCode() {
		// Overwrites the stored qrCode on every call, and null fields appear as "null"; e.g.
		// modelId "M1", mac "AA" and version "3" give m=M1_AA_3.
		qrCode = "https://qr.example:8090/d/?m="+modelId+"_"+mac+"_"+pcbPlatformModelVersion+"&t=2&b=1";
		return qrCode;
	}
	
	public void StartBind(){
		// The condition is rechecked after each RequestBindDevice call, so each pass issues
		// another request, and the loop ends only once a callback has set isBinding to false.
		while(isBinding){
			PrdDevices.RequestBindDevice(this, new WhrCallbackContext(){
				@Override
				public void success(String message) {
					// Clearing the flag is what lets the loop above stop, on success and on error
					// alike.
					isBinding=false;
					super.success(message);
				}
				@Override
				public void error(String message) {
					isBinding=false;
					super.error(message);
				}
			});
		}
	}
}
