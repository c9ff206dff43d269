/*
 * Turns one inbound ByteBuf frame into a WhrSocketMessage whose content is plaintext, or emits
 * nothing. Frames whose first byte marks offline or heartbeat are dropped. Other frames are
 * unwrapped by WhrEncryptUtils.wrapperDecrypt, parsed by DecoderFactory as a MOBILE message, and
 * have their body decrypted with the device's access key and IV. If that fails, the key and IV
 * taken from the current user's authorization are tried. Every failure is logged and drops the
 * frame, so the next handler only sees decoded messages. Device and user lookups read shared
 * NettyClient state.
 */
package com.cn.sylaren.iot.control.smartsocket.netty.handler;

import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.decoder.DecoderFactory;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrEncryptUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrAesDecryptDecoder extends MessageToMessageDecoder<Object> {
	private static final Logger log = LoggerFactory.getLogger(WhrAesDecryptDecoder.class);

	@Override
	protected void decode(ChannelHandlerContext channelHandlerContext, Object msg, List<Object> out) {
		ByteBuf buf = (ByteBuf) msg;
		// A buffer whose reference count is already zero is skipped entirely;
		// MessageToMessageDecoder releases the input after this method returns.
		if (buf.refCnt() != 0) {
			// All readable bytes are copied out, so the whole buffer is treated as one complete
			// frame.
			byte[] bytes = new byte[buf.readableBytes()];
			buf.readBytes(bytes);
			if (bytes[0] == EnumFrameVersion.OFFLINE.getValue()) {
				if (log.isDebugEnabled()) {
					log.debug("in {}: raw data:offline:{}", WhrAesDecryptDecoder.class.getSimpleName(),
							HexUtils.bytesToHexString(bytes));
				}
				return;
			}
			// Bare heartbeat frames are dropped without logging, unlike offline frames.
			if (bytes[0] == EnumFrameVersion.HEARBEAT.getValue()) {
				return;
			}
			byte[] sourceBytes = WhrEncryptUtils.wrapperDecrypt(bytes);
			if (sourceBytes == null) {
				if (log.isErrorEnabled()) {
					log.error("in {}:{}: first decrypt failure.", WhrAesDecryptDecoder.class.getSimpleName(),
							channelHandlerContext.channel().remoteAddress());
				}
				return;
			}
			WhrSocketMessage socketMessage = DecoderFactory.decode(EnumDeviceName.MOBILE, sourceBytes);
			byte[] content = socketMessage.getContent();
			if (content == null || content.length == 0) {
				if (log.isErrorEnabled()) {
					log.error("消息主体内容为空,msg={}", socketMessage);
				}
				return;
			}
			// A body of exactly one byte equal to the heartbeat value is a heartbeat carried
			// inside a valid envelope; it is logged and dropped.
			if (content.length == 1 && content[0] == EnumFrameVersion.HEARBEAT.getValue()) {
				if (log.isDebugEnabled()) {
					log.debug("心跳,uid={},deviceId={}", socketMessage.getHeader().getUid(), socketMessage.getHeader().getDeviceId());
				}
				return;
			}
			// The device is found by the header identity, and its key and IV are read only in the
			// encrypted branch with a body longer than one byte.
			PrdDevices device = NettyClient.getInstance().getDevice(socketMessage.getHeader().getIdentity());
			byte[] realData;
			// A one-byte body is copied unchanged even when the header sets the encrypt flag, so
			// the fallback below never runs for it.
			if (content.length == 1) {
				realData = new byte[content.length];
				System.arraycopy(content, 0, realData, 0, content.length);
			} else {
				if (socketMessage.getHeader().isEncrypt()) {
					//解密
					realData = AesUtils.aesDecrypt(content, device.getAccessKey(), device.getAccessIv());
				} else {
					realData = new byte[content.length];
					System.arraycopy(content, 0, realData, 0, content.length);
				}
			}
			String authorization = NettyClient.getInstance().getCrmUsers().getUserAuthorization();
			// The authorization fallback runs only when the encrypt flag is set, the device-key
			// attempt returned null, and the authorization string is not empty.
			if (socketMessage.getHeader().isEncrypt() && realData == null && StringUtils.isNotEmpty(authorization)) {
				String[] accessKeyIv = WhrEncryptUtils.getAccessKeyIvFromAuthorization(authorization);
				realData = AesUtils.aesDecrypt(content, accessKeyIv[0], accessKeyIv[1]);
			}
			// An empty result counts as failure too; the trace id, hex content and header are
			// logged for diagnosis.
			if (realData == null || realData.length == 0) {
				if (log.isErrorEnabled()) {
					log.error("主体内容解密失败:traceId={},content={},message={}", socketMessage.getHeader().getTraceId(),
							HexUtils.bytesToHexString(content), socketMessage.getHeader());
				}
				return;
			}
			// The same message object is passed on, with its ciphertext content replaced by the
			// plaintext.
			socketMessage.setContent(realData);
			out.add(socketMessage);
		}
	}
}
