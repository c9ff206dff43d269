/*
 * Keeps one process-wide Netty TCP client to the control server, plus a table of devices whose key
 * and IV encrypt the frames sent for them. Callers set the address, frame version, listener and
 * optional TLS files, then call connect(). connect() builds a fresh event loop group and pipeline
 * and waits for the connection. On success it marks the client connected, sends an authentication
 * query for mobile clients and starts the heartbeat. sendMsgToServer builds and encrypts a frame
 * and hands it to sendRawData, which writes it and reports the write result to the callback. A
 * failed connect runs reconnect(), which waits, tears down and, when keepTrying is set, calls
 * connect() again until the retry count runs out.
 */
package com.cn.sylaren.iot.control.smartsocket.netty;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumCommonCmd;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumConnectStatus;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.encoder.EncoderFactory;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.utils.IdentityUtils;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrSocketGenerator;
import com.cn.sylaren.iot.info.crm.entity.CrmUsers;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.whrsocket.WhrCallbackContext;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket客户端
 *
 */

public class NettyClient {

    private static final Logger log = LoggerFactory.getLogger(NettyClient.class);

    /**
     * Static, set from deviceType.getDirection() on each connect() and read by the connect
     * listener to decide whether to send the authentication query.
     */
    static EnumDeviceName enumDeviceName;

    private Channel channel;
    private boolean isConnected;
    private NettyListener nettyListener;
    /**
     * Retry budget read by reconnect(): set back to 500 by an explicit connect(), by a successful
     * connect and by the exhausted branch of reconnect(), and zeroed by disconnect().
     */
    private int reconnectNum = 500; // 重连次数
    private boolean reconnecting; // set by reconnect() for the connect() it makes
    private EnumFrameVersion deviceType;
    private String controlUrl;
    private int controlPort;

    CrmUsers crmUsers;

    private EventLoopGroup group;

    /**
     * Keyed by the identity from IdentityUtils, so a device added again with the same id and MAC
     * replaces the earlier entry.
     */
    Map<String, PrdDevices> prdDevicesSet;

    public CrmUsers getCrmUsers() {
        return crmUsers;
    }

    public void setCrmUsers(CrmUsers crmUsers) {
        this.crmUsers = crmUsers;
    }

    private String getIdentity(PrdDevices devices) {
        return IdentityUtils.getIdentity(devices.getDeviceId(), devices.getMacAddr());
    }

    public void addSocketDevice(PrdDevices devices) {
        prdDevicesSet.put(getIdentity(devices), devices);
    }

    /**
     * 添加Mcu到SecurityMcu集合
     *
     * @param deviceId  mcu的设备Id或流水Id
     * @param macAddr   mcu的Mac地址
     * @param accessKey 密钥Key
     * @param accessIv  密钥Iv
     */
    public void addSocketDevice(String deviceId, String macAddr, String accessKey, String accessIv) {
        // The device holds only id, MAC, key and IV, which is all getIdentity and the encryption
        // in sendMsgToServer read.
        PrdDevices devices = new PrdDevices();
        devices.setDeviceId(deviceId);
        devices.setMacAddr(macAddr);
        devices.setAccessIv(accessIv);
        devices.setAccessKey(accessKey);
        addSocketDevice(devices);
    }

    public void removeSocketDevice(String identity) {
        prdDevicesSet.remove(identity);
    }

    public int getControlPort() {
        return controlPort;
    }

    public void setControlPort(int controlPort) {
        this.controlPort = controlPort;
    }

    public NettyListener getNettyListener() {
        return nettyListener;
    }

    public void setNettyListener(NettyListener nettyListener) {
        this.nettyListener = nettyListener;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public int getReconnectNum() {
        return reconnectNum;
    }

    public void setReconnectNum(int reconnectNum) {
        this.reconnectNum = reconnectNum;
    }

    public EnumFrameVersion getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(EnumFrameVersion deviceType) {
        this.deviceType = deviceType;
    }

    public String getControlUrl() {
        return controlUrl;
    }

    public void setControlUrl(String controlUrl) {
        if (controlUrl.contains(":")) {
            String[] urls = controlUrl.split(":");
            if (urls.length < 2) {
                if (log.isWarnEnabled()) {
                    log.warn("参数异常，查看ip和端口是否完整");
                }
                return;
            }
            this.controlUrl = urls[0];
            if (urls[1] == null || !StringUtils.isInteger(urls[1])) {
                return;
            }
            this.controlPort = Integer.parseInt(urls[1]);
        } else {
            // Without a colon the whole string becomes the host and the port keeps its previous
            // value.
            this.controlUrl = controlUrl;
        }
    }

    /**
     * Private, so the only instance comes from getInstance().
     */
    private NettyClient() {

    }

    private static NettyClient INSTANCE = null;

    /**
     * 获取单例引用
     */
    public static NettyClient getInstance() {
        // The first call also creates an empty device map and an empty CrmUsers, so connect() can
        // read crmUsers.getUserId() before setCrmUsers is ever called.
        if (INSTANCE == null) {
            INSTANCE = new NettyClient();
            INSTANCE.prdDevicesSet = new HashMap<>();
            INSTANCE.crmUsers = new CrmUsers();
        }
        return INSTANCE;
    }

    public PrdDevices getDevice(String identity) {
        // Returns null for an identity that was never added or has been removed.
        return prdDevicesSet.get(identity);
    }


    /**
     * 发送普通业务数据
     *
     * @param message 待发送数据
     * @return 通道是否可用
     */
    public boolean sendMsgToServer(PrdDevices devices, byte frameType, byte[] message, WhrCallbackContext context) {
        // Returns false without sending when the channel is absent or not connected, or when no
        // frame can be made for the message.
        boolean flag = channel != null && isConnected;
        if (!flag) {
            if (log.isErrorEnabled()) {
                log.error("channel is null or not connect when send data");
            }
            return flag;
        }
        if (crmUsers == null) {
            if (log.isErrorEnabled()) {
                log.error("crmUser is null in netty client");
            }
            return flag;
        }

        WhrSocketMessage whrMsg;
        byte[] encryptedMsg;
        if (devices == null) {
            // With no device the frame carries only the user id and is encoded with null key and
            // IV. authenticData uses this form at connect time.
            whrMsg = WhrSocketGenerator.getWhrSocketMessageRaw(frameType, deviceType, message, null, null, crmUsers.getUserId(), null, null, null);
            encryptedMsg = EncoderFactory.encode(deviceType.getDirection(), whrMsg, null, null, true);
        } else {
            whrMsg = WhrSocketGenerator.getWhrSocketMessageRaw(frameType, deviceType, message, null, null, crmUsers.getUserId(), devices.getDeviceId(), devices.getMacAddr(), null);
            // With a device, its id and MAC go into the frame and its own key and IV encrypt it.
            encryptedMsg = EncoderFactory.encode(deviceType.getDirection(), whrMsg, devices.getAccessKey(), devices.getAccessIv(), true);
        }
        if (encryptedMsg == null) {
            if (log.isErrorEnabled()) {
                log.error("in NettyClient: 发送时加密失败,加密结果为空.message={}", whrMsg);
            }
            // The callback gets the error directly here because no write takes place.
            context.error("encode data error");
            return false;
        }
        // Passes a sub-range starting at index 2 with length − 2 bytes, so a 20-byte encoding
        // sends 18 bytes. The pipeline's LengthFieldPrepender then adds its own 2-byte length on
        // write.
        byte[] realMsg = ByteArrayUtils.subBytes(encryptedMsg, 2, encryptedMsg.length - 2);

        if (log.isDebugEnabled()) {
            log.debug("in NettyClient: 准备发送加密后数据:" + HexUtils.bytesToHexString(realMsg));
        }

        // The write result reaches the context later on the event loop. The value returned below
        // reflects only the channel state when this method started.
        sendRawData(realMsg, context);

        return flag;
    }


    /**
     * Passed to NettyClientInitializer on every connect(). The trust file becomes its caPath and
     * the cert file its pkPath.
     */
    private String clientTrustFile;
    private String clientCertFile;
    private String clientStorePass;
    private String clientKeyPass;

    /**
     * Read by reconnect(). When false, a failed connect is torn down and not attempted again.
     */
    private boolean keepTrying;


    private boolean enableTls;

    public void setTlsParams(String clientCertFile
            , String clientTrustFile
            , String clientStorePass
            , String clientKeyPass
    ) {
        this.clientCertFile = clientCertFile;
        this.clientTrustFile = clientTrustFile;
        this.clientStorePass = clientStorePass;
        this.clientKeyPass = clientKeyPass;
    }

    public void setEnableTls(boolean enableSsl) {
        // Takes effect at the next connect(), when a new initializer is built.
        this.enableTls = enableSsl;
    }

    /**
     * 连接netty服务器
     */
    public synchronized void connect() throws WhrNettyException {
        // An explicit connect() restores the retry budget to 500; one made by reconnect() keeps
        // the retries that are left.
        if (!reconnecting) {
            reconnectNum = 500;
        }
        reconnecting = false;
        // The frame version must be set first, because it supplies both the direction and the
        // encoding used by every send.
        if (deviceType == null)
            throw new WhrNettyException("in NettyClient: deviceMode not set", 0);
        enumDeviceName = deviceType.getDirection();
        // Mobile clients need both a user id and an authorization before a connection is tried.
        if (enumDeviceName.equals(EnumDeviceName.MOBILE)
                && (crmUsers.getUserId() == null || crmUsers.getUserAuthorization() == null)) {
            throw new WhrNettyException("NettyClient:userId is null", 1);
        }
        // Returns before a new event loop group is made, so an already connected client keeps its
        // channel; only the budget reset above still happens.
        if (isConnected) {
            return;
        }

        // A new group for each attempt; disconnect() shuts down the one held here.
        group = new NioEventLoopGroup();

        NettyClientInitializer clientInitializer = new NettyClientInitializer(nettyListener
                , clientTrustFile, clientCertFile, clientStorePass, clientKeyPass, enableTls);
        //EventLoopGroup 是用来处理IO操作的多线程事件循环器
        Bootstrap b = new Bootstrap();
        b.group(group)
                .option(ChannelOption.SO_KEEPALIVE, true)//开启长连接
                .channel(NioSocketChannel.class)
                .handler(clientInitializer);

        try {
            //异步连接服务器
            if (log.isDebugEnabled()) {
                log.debug("in NettyClient: connect to server:" + controlUrl + ":" + controlPort);
            }
            // sync() blocks until the attempt completes and rethrows a connection failure, which
            // sends control to the catch block below.
            b.connect(controlUrl, controlPort).addListener((ChannelFuture future) -> {
                //连接服务器结果
                if (future.isSuccess()) {
                    reconnectNum = 500;
                    // 成功
                    isConnected = true;
                    channel = future.channel();

                    //连接成功则发送登陆请求
                    if (log.isDebugEnabled()) {
                        log.debug("in NettyClient: connect future success,deviceMode={}", deviceType);
                    }
                    if (enumDeviceName == EnumDeviceName.MOBILE) {
                        if (log.isDebugEnabled()) {
                            log.debug("in NettyClient: send state when connect");
                        }

                        if (crmUsers.getUserId() != null) {
                            // Sends the blank register query with no device, i.e. encoded without
                            // a device key.
                            authenticData(null);
                        }
                    }

                    // No effect if the heartbeat is already running.
                    NettyHeartbeat.start();
                } else {
                    // 失败
                    isConnected = false;
                }
            }).sync();
        } catch (Exception e) {
            isConnected = false;
            // The listener hears of the error before the retry, and the heartbeat is stopped so it
            // does not fire on a dead channel. The error is logged only after reconnect() returns,
            // which may be after further attempts.
            nettyListener.onServiceStatusConnectChanged(EnumConnectStatus.STATUS_CONNECT_ERROR);
            NettyHeartbeat.shutdown();
            reconnect();
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        isConnected = false;
        // Zeroing the budget makes a later reconnect() take its exhausted branch. The channel
        // field is kept, but the cleared flag stops sendRawData from writing.
        reconnectNum = 0;
        if (group != null) {
            group.shutdownGracefully();
        }
        NettyHeartbeat.shutdown();
    }

    public boolean isKeepTrying() {
        return keepTrying;
    }

    public void setKeepTrying(boolean keepTrying) {
        this.keepTrying = keepTrying;
    }

    /**
     * 重新连接
     */
    public void reconnect() throws WhrNettyException {
        // With 3 retries left and not connected, the count drops to 2, the thread sleeps 5 s, the
        // client is torn down, 2 is restored and connect() runs keeping it. 500 retries therefore
        // wait about 42 minutes in total.
        if (reconnectNum > 0 && !isConnected) {
            reconnectNum--;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString());
                }
                // An interrupt ends the retries.
                Thread.currentThread().interrupt();
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug("in NettyClient: reconnect,reduce count=" + reconnectNum);
            }
            // Shuts down the old event loop group before connect() builds a new one. Without
            // keepTrying, no new attempt is made after this teardown. disconnect() zeroes the
            // count, so the retries left are put back for the new attempt.
            int left = reconnectNum;
            disconnect();
            if (keepTrying) {
                reconnectNum = left;
                reconnecting = true;
                connect();
            }
        } else {
            // Also taken when the client is still connected. It resets the budget, tears down and
            // reports that no more retries will be made.
            reconnectNum = 500;
            disconnect();
            nettyListener.onServiceStatusConnectChanged(EnumConnectStatus.STATUS_NEVER_RETRY);
            NettyHeartbeat.shutdown();
        }
    }

    /**
     * 建立连接时，发送空查询认证数据
     *
     * @param devices
     */
    private void authenticData(PrdDevices devices) {
        // The result of the authentication send is ignored.
        sendBlankQuery(devices, new WhrCallbackContext() {
            @Override
            public void success(String message) {

            }

            @Override
            public void error(String message) {

            }
        });
    }

    /**
     * 发送空查询命令
     */
    public void sendBlankQuery(PrdDevices devices, WhrCallbackContext context) {
        // The register-query hex constant is turned into bytes and sent as a common-command frame.
        byte[] data = HexUtils.hexStringToBytes(EnumCommonCmd.REGISTER_QUERY.getValue());
        this.sendMsgToServer(devices, EnumFrameType.COMMON_COMMAND.getValue(), data, context);
    }

    public void sendRawData(byte[] message, WhrCallbackContext context) {
        boolean flag = channel != null && isConnected;
        if (!flag) {
            if (log.isErrorEnabled()) {
                log.error("in NettyClient: 通道为空无法发送数据");
            }
            return;
        }

        // The bytes are copied into a Netty buffer, which the pipeline releases after the write.
        ByteBuf bufferMsg = Unpooled.copiedBuffer(message);
        ChannelFuture future = channel.writeAndFlush(bufferMsg);
        // Runs on the event loop thread once the write finishes and tells the caller's context
        // whether the flush succeeded.
        future.addListener((ChannelFuture cf) -> {
            if (cf.isSuccess()) {
                if (log.isDebugEnabled()) {
                    log.debug("in NettyClient: send data successful");
                }
                context.success("send data success");
            } else {
                if (log.isErrorEnabled()) {
                    log.error("in NettyClient: send data failure");
                }
                context.error("send data error");
            }
        });
    }
}
