/*
 * Plain holder for a frame header, marked with @Message for MessagePack. It carries a type byte, a
 * length-prefixed uid, device code and command type, and a trace id with its length. This is the
 * same sequence that encrypt writes for UserId2.
 */
package com.cn.ralrivia.whrsocket;

import org.msgpack.annotation.Message;

@Message
public class WhrSocketHeader {
	/**
	 * 报文前导识别头
	 */
	private byte type;

	/**
	 * UID长度
	 */
	private byte uidLength;

	/**
	 * UID
	 */
	private String uId;

	/**
	 * 设备号
	 */
	private String deviceCode;

	/**
	 * 设备号长度
	 */
	private byte deviceCodeLength;

	/**
	 * 命令类型长度
	 */
	private byte commandTypeLength;

	/**
	 * 命令类型
	 */
	private String commandType;

	/**
	 * 报文ID长度
	 */
	private byte traceIdLength;

	/**
	 * 报文ID
	 */
	private long traceId;

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getUidLength() {
		return uidLength;
	}

	public void setUidLength(byte uidLength) {
		this.uidLength = uidLength;
	}

	public String getuId() {
		return uId;
	}

	/**
	 * null is stored as "" with length 0. Otherwise the length is the default-charset byte count
	 * cast to byte, so "abc" gives 3, and a longer uid keeps only the low eight bits of its
	 * length.
	 */
	public void setuId(String uId) {
		if (uId == null) {
			this.uId = "";
			this.uidLength = (byte) 0;
		} else {
			this.uId = uId;
			this.uidLength = (byte) uId.getBytes().length;
		}

	}

	public String getDeviceCode() {
		return deviceCode;
	}

	/**
	 * deviceCodeLength is not updated here; it must be set separately to match.
	 */
	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public byte getDeviceCodeLength() {
		return deviceCodeLength;
	}

	public void setDeviceCodeLength(byte deviceCodeLength) {
		this.deviceCodeLength = deviceCodeLength;
	}

	public byte getTraceIdLength() {
		return traceIdLength;
	}

	/**
	 * encrypt writes 8 here, the byte size of the long trace id.
	 */
	public void setTraceIdLength(byte traceIdLength) {
		this.traceIdLength = traceIdLength;
	}

	public long getTraceId() {
		return traceId;
	}

	public void setTraceId(long traceId) {
		this.traceId = traceId;
	}

	public WhrSocketHeader() {

	}

	/**
	 * All lengths are stored as passed in, not derived from the strings as setuId does.
	 */
	public WhrSocketHeader(byte type, byte uidLength, String uId, byte deviceCodeLength, String deviceCode, byte commandTypeLength,
			String commandType, byte traceIdLength, long traceId) {
		this.type = type;
		this.uidLength = uidLength;
		this.uId = uId;
		this.deviceCode = deviceCode;
		this.deviceCodeLength = deviceCodeLength;
		this.commandTypeLength = commandTypeLength;
		this.commandType = commandType;
		this.traceIdLength = traceIdLength;
		this.traceId = traceId;
	}

	public byte getCommandTypeLength() {
		return commandTypeLength;
	}

	public void setCommandTypeLength(byte commandTypeLength) {
		this.commandTypeLength = commandTypeLength;
	}

	public String getCommandType() {
		return commandType;
	}

	public void setCommandType(String commandType) {
		this.commandType = commandType;
	}
}
