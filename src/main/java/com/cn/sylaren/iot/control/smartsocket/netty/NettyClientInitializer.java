/*
 * Builds the pipeline for each new client channel. The pipeline holds a read-idle detector, 2-byte
 * big-endian length framing in both directions, a decryption decoder and the handler that gets the
 * listener. With TLS enabled an SslHandler is added at the front, so framing and decryption work
 * on bytes that TLS has already decrypted. TLS files and passwords come from NettyClient at each
 * connect().
 */
package com.cn.sylaren.iot.control.smartsocket.netty;

import com.cn.sylaren.iot.control.smartsocket.netty.handler.NettyClientHandler;
import com.cn.sylaren.iot.control.smartsocket.netty.handler.WhrAesDecryptDecoder;
import com.cn.sylaren.iot.control.smartsocket.netty.ssl.SecureNettySslContextFactory;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取通道处理者组
 *
 */
public class NettyClientInitializer extends ChannelInitializer<SocketChannel> {

    private static final Logger log = LoggerFactory.getLogger(NettyClientInitializer.class);

    private boolean enableSsl;
    private final NettyListener listener;

    private String pkPath;
    private String caPath;
    private String storePass;
    private String keyPass;

    public NettyListener getListener() {
        return listener;
    }

    public String getCaPath() {
        return caPath;
    }

    public void setCaPath(String caPath) {
        this.caPath = caPath;
    }

    public String getPkPath() {
        return pkPath;
    }

    public void setPkPath(String pkPath) {
        this.pkPath = pkPath;
    }

    public String getStorePass() {
        return storePass;
    }

    public void setStorePass(String storePass) {
        this.storePass = storePass;
    }

    public String getKeyPass() {
        return keyPass;
    }

    public void setKeyPass(String keyPass) {
        this.keyPass = keyPass;
    }

    /**
     * caPath receives the client's trust file and pkPath its cert file, as NettyClient passes them
     * in that order.
     */
    NettyClientInitializer(NettyListener listener, String caPath, String pkPath, String storePass, String keyPass, boolean enableSsl) {
        this.enableSsl = enableSsl;
        this.listener = listener;
        this.caPath = caPath;
        this.pkPath = pkPath;
        this.storePass = storePass;
        this.keyPass = keyPass;
    }

    /**
     * 通道初始化，为通道处理者链添加处理者
     */
    @Override
    protected void initChannel(SocketChannel socketChannel) {
        //获取通道的处理者链
        ChannelPipeline pipeline = socketChannel.pipeline();

        // Raises an idle event after 30 s without reading; the zeros turn off writer and all-idle
        // checks.
        pipeline.addLast(new IdleStateHandler(30, 0, 0));

        //拆包黏包策略
        //首先加2个字节，作为报文的实际长度，写入报文开始；
        pipeline.addLast(
                new LengthFieldPrepender(
                        ByteOrder.BIG_ENDIAN, 2, 0, false));


        //lengthFieldOffset:length的起始位置，LengthFieldLength:length字段占用的字节数
        pipeline.addLast(new LengthFieldBasedFrameDecoder(
                ByteOrder.BIG_ENDIAN, 1000, 0, 2, 0, 2, true));


        //应用层解密协议，对接收来的消息，解密，原始的消息不变
        pipeline.addLast("AesDecryptHandler", new WhrAesDecryptDecoder());

        // Inbound data reaches this handler after the length decoder strips the 2-byte prefix, so
        // 00 05 plus five bytes arrives as those five bytes, then after decryption. A declared
        // length over 1000 fails at once. Outbound writes go through LengthFieldPrepender, whose
        // length does not count its own 2 bytes.
        pipeline.addLast(new NettyClientHandler(listener));
        if (enableSsl) {
            if (log.isDebugEnabled()) {
                log.debug("SSL connection");
            }
            // The factory takes the key store, the trust store, the key password and then the
            // store password.
            SSLContext sslContext =
                    SecureNettySslContextFactory.getClientContext(pkPath, caPath, keyPass, storePass);
            if (sslContext == null) {
                if (log.isErrorEnabled()) {
                    log.error("!!!!SSLContext创建失败!!!!");
                }
                // Without TLS the channel is closed rather than used in plain text.
                throw new IllegalStateException("SSLContext创建失败");
            } else {
                SSLEngine sslEngine = sslContext.createSSLEngine();
                // Client mode makes the engine start the handshake as the connecting side.
                sslEngine.setUseClientMode(true);
                //添加SSL安全验证商
                pipeline.addFirst("ssl",
                        new SslHandler(sslEngine));
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Not SSL connection");
            }
        }
    }
}
