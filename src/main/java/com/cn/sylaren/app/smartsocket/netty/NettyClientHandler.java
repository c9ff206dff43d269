/*
 * Receives decoded inbound frames and connection events for the channel built by
 * NettyClientInitializer and forwards them to a NettyListener. Activation and closing update the
 * shared NettyClient's connected flag, and a close also calls NettyClient.reconnect() on the
 * channel's event loop thread. Single-byte heartbeat replies are dropped; all other payloads go to
 * onMessageResponse.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.sylaren.app.smartsocket.utils.SmartSocketCoreConstants;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class NettyClientHandler extends SimpleChannelInboundHandler<ByteBuf> {

    private NettyListener nettyListener;

    public NettyClientHandler(NettyListener listener) {
        System.out.println("in NettyClientHandler: init netty client handler listener");
        this.nettyListener = listener;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx)  {

        System.out.println("channelActive");
        // Sets the flag before notifying, so the listener sees the client as connected; a null
        // listener is only reported on stderr.
        NettyClient.getInstance().setConnect(true);

        if(nettyListener == null){
            System.err.println("nettyListener回调函数没有设置,无法通知上层程序");
        }else{
            nettyListener.onServiceStatusConnectChanged(SmartSocketCoreConstants.STATUS.STATUS_CONNECT_SUCCESS);
        }

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws WhrNettyException {
        System.out.println("in NettyClientHandler: channelInactive");
        // 先切换为未连接状态
        NettyClient.getInstance().setConnect(false);
        // The flag was cleared first so that reconnect() sees the client as disconnected and may
        // retry; that call sleeps on this thread between attempts.
        nettyListener.onServiceStatusConnectChanged(SmartSocketCoreConstants.STATUS.STATUS_CONNECT_CLOSED);

        NettyClient.getInstance().reconnect();


    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf) {

        if(byteBuf==null){
            System.err.println("in NettyClientHandler: channelRead0 byteBuf is null");
            nettyListener.onMessageResponse(null);
        }else{
            // Frames arrive with the length field already removed and after passing through
            // WhrAesDecryptDecoder.
            byte[] req = new byte[byteBuf.readableBytes()];
            byteBuf.readBytes(req);
            if(req.length == 1 && req[0] == WhrPublicConstants.RETURN_STATE_HEARTBEAT){

                System.out.println("receive heartbeat,dont call nettyListener.onMessageResponse");
            }else{
                nettyListener.onMessageResponse(req);
            }
            byteBuf.writeBytes(req);
        }

    }

}
