package com.cn.sylaren.iot.control.smartsocket.entity;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.utils.IdentityUtils;

import lombok.Data;

/**
 * setType replaces the generated setter, keeping direction in step with bit 0 of type.
 */
@Data
public class WhrSocketHeader {
	private EnumDeviceName		direction;		//0:设备到镜像，1：镜像到设备
	private byte				uidLen;				//uid的长度
	private byte				length;			//消息长度
	private String				uid;
	private byte				deviceLen;		//设备ID长度
	private String				deviceId;		//设备ID
	private byte				macAddressLen;	//MAC地址长度
	private String				macAddress;		//MAC地址
	private byte				traceIdLen;		//traceId长度
	private long				traceId;		//traceid
	private byte				frameType;		//帧类型
	private byte				bodyLen;			//消息体长度
	private byte				type;
	
	// bit 0 of the type byte carries the direction
	public void setType(byte _type) {
		if(ByteArrayUtils.getBit(_type, (byte) 0) == 0)
			this.direction=EnumDeviceName.DEVICE;
		else
			this.direction=EnumDeviceName.MOBILE;
		this.type = _type;
	}
	
	// bit 7 of the type byte is cleared for encrypted messages
	public boolean isEncrypt() {
		// type defaults to 0, so a header whose type was never set reports encrypted.
		if(((type>>7) & 0x01) == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Derived on each call from deviceId and macAddress; nothing is stored.
	 */
	public String getIdentity() {
		return IdentityUtils.getIdentity(this.deviceId, this.macAddress);
	}
}
