/*
 * Bridges the channel's lifecycle and its inbound messages to a NettyListener. On activation it
 * marks the shared NettyClient as connected and reports success. On deactivation it marks the
 * client disconnected, reports the close and asks the client to reconnect. Each message read is
 * passed to the listener and then released.
 */
package com.cn.sylaren.iot.control.smartsocket.netty.handler;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumConnectStatus;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyListener;
import com.cn.sylaren.iot.control.smartsocket.netty.WhrNettyException;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientHandler extends ChannelDuplexHandler {
	private static final Logger log = LoggerFactory.getLogger(NettyClientHandler.class);
	/**
	 * 设置回调接口
	 */
	private final transient NettyListener nettyListener;

	/**
	 * 构造函数
	 */
	public NettyClientHandler(NettyListener listenerIn) {
		if (log.isDebugEnabled()) {
			log.debug("in NettyClientHandler: init netty client handler listener");
		}
		this.nettyListener = listenerIn;
	}

	/**
	 * 连接成功
	 */
	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		// The shared flag is set before the listener is told, so a listener that checks the
		// client's state sees it as connected.
		NettyClient.getInstance().setConnected(true);
		if (nettyListener == null) {
			if (log.isErrorEnabled()) {
				log.error("nettyListener回调函数没有设置,无法通知上层程序");
			}
		} else {
			nettyListener.onServiceStatusConnectChanged(EnumConnectStatus.STATUS_CONNECT_SUCCESS);
		}
	}

	/**
	 * 连接关闭
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws WhrNettyException {
		if (log.isDebugEnabled()) {
			log.debug("in NettyClientHandler: channelInactive");
		}
		// Order: the flag is cleared, then the listener is told the connection closed, then a
		// reconnect is requested.
		NettyClient.getInstance().setConnected(false);
		nettyListener.onServiceStatusConnectChanged(EnumConnectStatus.STATUS_CONNECT_CLOSED);
		//重连
		NettyClient.getInstance().reconnect();
	}

	/**
	 * 接收到的数据
	 */
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// The cast needs the previous inbound handler to emit WhrSocketMessage objects; any other
		// type throws ClassCastException.
		WhrSocketMessage data = (WhrSocketMessage) msg;
		nettyListener.onMessageResponse(data);
		// Release runs only after the listener returns, so the listener must finish with the
		// message before returning; for a message that is not reference-counted, this call does
		// nothing.
		ReferenceCountUtil.release(msg);
	}

}
