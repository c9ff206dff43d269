/*
 * Decodes each inbound Netty frame. Heartbeat-request and offline frames are recognised by
 * comparing their UTF-8 text with shared constants, and they are passed on as a one-byte buffer.
 * Every other frame goes through two decryption stages before it is added to the output. The
 * second stage takes its key, IV and authorization from NettyClient.getInstance(), so a target
 * device must be set before data frames arrive; otherwise they are dropped.
 */
package com.cn.sylaren.app.smartsocket.netty.handler;

import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.sylaren.app.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.model.DeviceInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

public class WhrAesDecryptDecoder extends MessageToMessageDecoder<ByteBuf> {
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
        int len = msg.readableBytes();
        // toString does not move the reader index, so the same bytes can still be copied by
        // readBytes below.
        String strMsg = msg.toString(CharsetUtil.UTF_8);
        byte[] arrByte = new byte[len];
        msg.readBytes(arrByte);
        ByteBuf output = Unpooled.buffer(1);
        if (output == null) {
            System.err.println("in WhrAesDecryptDecoder:aes decode but data is null,arrByte=" + WhrEncryptUtils.bytesToHexString(arrByte));
            return;
        } else {
            //心跳包和离线消息不是加密数据，只取第一个字节，不做解密
            if (strMsg.equals(WhrPublicConstants.tHeartbeatReqMsg)) {
                // Only the first byte is kept, so downstream handlers see a one-byte frame for a
                // heartbeat.
                output.writeByte(arrByte[0]);
            } else if (strMsg.equals(WhrPublicConstants.tOfflineMsg)) {
                System.out.println("in WhrAesDecryptDecoder: raw data:offline:" + WhrEncryptUtils.bytesToHexString(arrByte));
                output.writeByte(arrByte[0]);
            } else {//其他数据继续解密
                // A null result means the first stage failed; the frame is then dropped because
                // nothing is added to out.
                byte[] firstDecrypt = WhrEncryptUtils.wrapperDecrypt(arrByte);
                if (firstDecrypt == null) {
                    // The base decoder releases msg after decode returns.
                    System.err.println("in WhrAesDecryptDecoder:" + ctx.channel().remoteAddress() + ": first decrypt failure.");
                    return;
                }
                // Stays null when no user or authorization is set, and is passed to secondDecrypt
                // as null in that case.
                String authorization = null;
                if (NettyClient.getInstance().getUserInfo() != null && NettyClient.getInstance().getUserInfo().getAuthorization() != null) {
                    authorization = NettyClient.getInstance().getUserInfo().getAuthorization();
                } else {
                    System.out.println("user authorization is null");
                }
                DeviceInfo deviceInfo = NettyClient.getInstance().getTargetDevice();
                if (deviceInfo == null) {
                    System.err.println("NettyClient Device not be set.");
                    return;
                }

                byte[] second = WhrEncryptUtils.secondDecrypt(firstDecrypt, deviceInfo.getAccessKey(), deviceInfo.getAccessIv(), authorization);
                // The one-byte buffer grows as needed to hold the full decrypted payload.
                output.writeBytes(second);
            }
            out.add(output);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Passes the exception to the next handler in the pipeline; anything thrown while doing so
        // is only logged.
        try {
            super.exceptionCaught(ctx, cause);
        } catch (Exception e) {
            System.err.println("in WhrAesDecryptDecoder:" + e.toString());
            e.printStackTrace();
        }
    }

}
