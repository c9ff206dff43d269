/*
 * Builds each client channel's pipeline in the order data passes through it. IdleStateHandler
 * raises a read-idle event after HEARTBEAT_SECONDS without input. LengthFieldPrepender writes a
 * big-endian two-byte payload length before each outgoing message. LengthFieldBasedFrameDecoder
 * splits input on that length and drops it. WhrAesDecryptDecoder then processes each frame before
 * NettyClientHandler receives it.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.sylaren.app.smartsocket.netty.handler.WhrAesDecryptDecoder;
import com.cn.sylaren.app.smartsocket.utils.SmartSocketCoreConstants;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;

public class NettyClientInitializer extends ChannelInitializer<SocketChannel> {

    NettyListener listener;

    public NettyListener getListener() {
        return listener;
    }

    public NettyClientInitializer(NettyListener listener){
        this.listener = listener;
    }



    @Override
    protected void initChannel(SocketChannel ch){

        ChannelPipeline pipeline = ch.pipeline();

        pipeline.addLast(new IdleStateHandler(SmartSocketCoreConstants.HEARTBEAT_SECONDS,0,0));           //readIdleTime：为读超时时间   writeIdleTime：为写超时时间   allIdleTime：所有类型的超时时间

        /**
         * 发送时添加两字节的长度字段；
         * 解码参数分别是：
         * 字节排序
         * 数据最大长度
         * 长度字段偏移量
         * 长度字段占的字节数
         * 长度调整值
         * 跳过的头部字节数（去掉长度字段）
         * 超长时立即失败
         */
        pipeline.addLast(new LengthFieldPrepender(ByteOrder.BIG_ENDIAN,2,0,false));

        // Example: bytes 00 05 followed by five payload bytes form one frame of 7 bytes counting
        // the header; a 999-byte payload gives 1001 and fails as soon as its length field is read.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN, 1000,0,2,0,2,true));

        pipeline.addLast("AesDecryptHandler", new WhrAesDecryptDecoder());      //添加解码


        pipeline.addLast(new NettyClientHandler(listener));
    }
}
