/*
 * Base for the broadcast and multicast provisioning senders. startConfig can start a background
 * UDP listener that waits for a module's announcement, records its IP and MAC, stops discovery and
 * then calls connectGateway on that same thread. connectGateway sends an AES-encrypted JSON config
 * to the module over TCP, reads back hardware bytes, broadcasts that discovery ended, reports to
 * the listener and calls bind, which retries the cloud bind call on a scheduled pool. The flags
 * wifiConfigLoop, udpReceiveLoop and discoveryLoop are shared across threads, and stopConfig
 * clears them to end the loops.
 */
package com.cn.sylaren.iot.android.smartlink.factory.sendpackage;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigStep;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigType;
import com.cn.sylaren.iot.android.smartlink.constants.EnumSmartLinkVer;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.entity.ModuleNetInfo;
import com.cn.sylaren.iot.android.smartlink.factory.BaseSmartLinkConfig;
import com.cn.sylaren.iot.android.smartlink.factory.sendpackage.broadcast.UdpBroadcastConfig;
import com.cn.sylaren.iot.android.smartlink.utils.LocalUtil;
import com.cn.sylaren.iot.android.smartlink.utils.SocketUtils;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.cn.sylaren.iot.info.sdk.http.BaseHttpCallBack;
import com.cn.sylaren.iot.info.sdk.http.PrdDevicesV2Utils;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * description 所有配网方式的基类
 * <p>
 */

public abstract class BaseSendPackage extends BaseSmartLinkConfig {

    /**
     * 广播线程
     */
    protected ThreadPoolExecutor broadcastThread;

    /**
     * 接收UDP广播数据标志，该标志为true才处理收到的数据
     */
    protected boolean udpReceiveLoop;

    /**
     * 接收到模块TCP服务器的IP地址
     */
    protected String ip;

    /**
     * 日志TAG *
     */
    private final String TAG = BaseSendPackage.class.getSimpleName();

    /**
     * 发送绑定请求次数
     */
    static int bindLoop;

    static final int BIND_ERROR_LIMIT = 10; //发送绑定请求次数的上限

    public BaseSendPackage(Context context) {
        super(context);
    }

    @Override
    public void startConfig() {
        super.startConfig();
        // Cleared before the listener starts; startListen sets it true itself once running.
        udpReceiveLoop = false;
        if (this.enableUdpListener) {
            waitModuleUdpData();
        }
    }

    /**
     * 结束配网操作
     */
    @Override
    public void stopConfig() {
        super.stopConfig();
        Logger.i(TAG + "调用停止的函数:" + this.getClass().getSimpleName());

        // If configuration is not running there is nothing to stop.
        if (!wifiConfigLoop) return;

        // The flags are cleared on a one-off single-thread pool; shutdown still lets this queued
        // task run. The listen loop sees the cleared flags once its current receive times out,
        // within about a second.
        Runnable runnable = () -> {
            wifiConfigLoop = false;
            udpReceiveLoop = false;
            discoveryLoop = false;
        };
        ThreadPoolExecutor stopThread = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50),
                Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        stopThread.execute(runnable);
        stopThread.shutdown();
    }

    /**
     * 绑定到设备
     *
     * @param accessToken   token验证
     * @param prdDevices 设备信息
     */
    @Override
    public void bind(final String accessToken, final PrdDevices prdDevices) {
        // The counter is static, so every instance shares it, and each bind call restarts it from
        // zero.
        bindLoop = 0;
        ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(1);
        // The first request goes out after 1 s, then one every 5 s until the pool is shut down;
        // the count rises only when a callback returns.
        threadPool.scheduleAtFixedRate(() -> {
            Logger.i("调用绑定接口第 " + bindLoop + " 次");
            if (bindLoop < BIND_ERROR_LIMIT) {
                PrdDevicesV2Utils.bind(accessToken, prdDevices, new BaseHttpCallBack() {
                    @Override
                    public void requestSuccess(JSONObject jsonObject) {
                        bindLoop++;

                        // A success stops further attempts; if it is the tenth counted reply, the
                        // pool keeps running and the next tick's else branch shuts it down.
                        if (bindLoop != BIND_ERROR_LIMIT)
                            threadPool.shutdown();
                    }

                    @Override
                    public void requestError(String errorMessage) {
                        bindLoop++;
                        // Errors keep retrying: nine failures leave the schedule running, and the
                        // tenth stops it.
                        if (bindLoop == BIND_ERROR_LIMIT)
                            threadPool.shutdown();
                    }
                });
            } else {
                threadPool.shutdown();
            }
        }, 1, 5, TimeUnit.SECONDS);
    }

    /**
     * 使用TCP连接模块，如果连接成功，提交命令到某些模块获取设备信息
     */
    @Override
    public void connectGateway() {
        final JSONObject json = new JSONObject();
        json.put(EnumConfigKey.configType.toString(), EnumConfigType.onekey);
        // The onekey value put above is always overwritten here, and the type is set again by
        // class name further down.
        if (this instanceof UdpBroadcastConfig) {
            json.put(EnumConfigKey.configType.toString(), EnumConfigType.broadcast);
        } else {
            json.put(EnumConfigKey.configType.toString(), EnumConfigType.multicast);
        }

        //连接建立成功，执行后续操作
        try (SocketUtils socketUtils = new SocketUtils(ip, SmartLinkConstants.FIX_MODULE_TCP_PORT)) {
            json.put(EnumConfigKey.msg.toString(), "连接模块成功，准备收发数据");
            //发送配置命令到模块
            byte[] dataSend = ("{\"key\":\"" + this.accessKey + "\",\"iv\":\"" + this.accessIv
                    + "\",\"server\":\"" + InfoCloudConstants.CONROL_URL + "\",\"upcmd\":" + LocalUtil.getUpCmd()
                    + ",\"infoServer\":\"" + InfoCloudConstants.INFO_URL + "\"}").getBytes();
            byte[] response;

            //加密KEY
            String key = "AES_KEY_PLACEHOLDER";
            String iv = "AES_IV_PLACEHOLDER";
            // The payload is AES-encrypted with the key and IV above; the module's reply bytes
            // come back in response.
            response = socketUtils.sendAndReadAndClose(AesUtils.aesEncrypt(dataSend, key, iv));
            if (null == response) {
                Logger.w("从模块获取到的硬件信息为空.");
                // A missing reply becomes five zero bytes, so the reads of indexes 1 to 4 below
                // give "0" for platform id, model high, model low and version.
                response = new byte[]{0, 0, 0, 0, 0};
            }

            //修改状态
            json.put(EnumConfigKey.step.toString(), EnumConfigStep.discovery);
            json.put(EnumConfigKey.msg.name(), this.getClass().getSimpleName() + "收到模块消息");

            // Clearing discoveryLoop and sending BROADCAST_DISCOVER tagged with this class name
            // lets the other provisioning methods stop searching.
            discoveryLoop = false;
            Logger.i("广播配网 " + this.getClass().getSimpleName() + " 通知其它配网方式停止发现");

            Intent receiver = new Intent(SmartLinkConstants.BROADCAST_DISCOVER);
            receiver.putExtra(SmartLinkConstants.BROADCAST_DISCOVER_KEY, getClass().getSimpleName());
            context.sendBroadcast(receiver);

            this.smartLinkListener.onDiscoverySuccess(EnumConfigType.onekey);
            PrdDevices prdDevices = new PrdDevices();
            prdDevices.setMacAddr(this.moduleMacAddress);
            // Byte 0 is not used; bytes 1 to 4 are cast from signed bytes, so a value above 127 is
            // stored as negative, for example 0xC8 becomes "-56".
            prdDevices.setPcbPlatformId("" + (int) response[1]);
            prdDevices.setPcbPlatformModelHigh("" + (int) response[2]);
            prdDevices.setPcbPlatformModelLow("" + (int) response[3]);
            prdDevices.setPcbPlatformModelVersion("" + (int) response[4]);
            prdDevices.setVer(EnumSmartLinkVer.VER1_2.getValue());
            prdDevices.setAccessIv(accessIv);
            prdDevices.setAccessKey(accessKey);
            prdDevices.setModelId(modelId);
            json.put(EnumConfigKey.data.name(), JSONObject.toJSON(prdDevices));
            if ("UdpBroadcastConfig".equalsIgnoreCase(getClass().getSimpleName())) {
                json.put(EnumConfigKey.configType.name(), EnumConfigType.broadcast);
                prdDevices.setConfigType(EnumConfigType.broadcast.ordinal());
            } else {
                json.put(EnumConfigKey.configType.name(), EnumConfigType.multicast);
                prdDevices.setConfigType(EnumConfigType.multicast.ordinal());
            }
            this.smartLinkListener.onReceiveFromModuleSuccess(json);
            Logger.i("发现设备，进入绑定流程");
            // bind works on its own scheduled pool, so connectGateway returns without waiting for
            // the cloud reply.
            bind(authorization, prdDevices);
        } catch (IOException e) {
            json.put(EnumConfigKey.step.toString(), EnumConfigStep.discovery);
            json.put(EnumConfigKey.msg.toString(), "连接模块失败");
            this.smartLinkListener.onError(json);
            Logger.e("与模块建立TCP通讯失败,ip=" + ip + " error: " + e.toString());
        } catch (JSONException e) {
            Logger.e(e.toString());
        }
    }

    /**
     * 启动UDP监听线程，持续接收模块发来的广播消息
     * 若收到，则终止MulticastConfig和UDPBroadcastConfig传送模式
     */
    void waitModuleUdpData() {
        // A one-thread pool runs the listener; shutdown right after execute lets it run to the end
        // and then frees the thread.
        ThreadPoolExecutor listenThread = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50),
                Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Objects.requireNonNull(manager);
        listenThread.execute(new UdpReceiveData(manager));
        listenThread.shutdown();
    }

    class UdpReceiveData implements Runnable {
        private final WifiManager.MulticastLock lock;

        UdpReceiveData(WifiManager manager) {
            // Android needs a multicast lock for the Wi-Fi chip to pass broadcast packets to the
            // app; it is taken and released on each loop pass.
            lock = manager.createMulticastLock("UDPwifi");
        }

        /**
         * 开启后始终进行 UDP监听65534端口
         */
        void startListen() {
            Logger.v("UDP监听模块发来的mac等信息 65534");
            // Datagrams longer than 100 bytes are cut to fit this buffer.
            byte[] message = new byte[100]; //用以存放soket发送的消息
            udpReceiveLoop = true;
            try (DatagramSocket datagramSocket = new DatagramSocket(SmartLinkConstants.LOCAL_UDP_PORT)) {
                datagramSocket.setBroadcast(true);
                // The 1 s timeout makes the loop recheck udpReceiveLoop and wifiConfigLoop about
                // once a second instead of blocking forever.
                datagramSocket.setSoTimeout(1000);
                //广播数据包
                DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
                //如果收到模块发送的信息，停止udp监听和组播配网
                try {
                    while (udpReceiveLoop && wifiConfigLoop) {
                        lock.acquire();
                        try {
                            datagramSocket.receive(datagramPacket);
                            //收到数据了，先停止组播
                            int length = datagramPacket.getLength();
                            Logger.v("接收到的UDP广播数据:" + HexUtils.bytesToHexString(datagramPacket.getData()));
                            // Only the received length is parsed, and the sender's address becomes
                            // the IP that connectGateway connects to.
                            ModuleNetInfo moduleNetInfo = ModuleNetInfo.parse(datagramPacket.getData(), 0, length);
                            moduleNetInfo.setIp(datagramPacket.getAddress().getHostAddress());
                            ip = moduleNetInfo.getIp();
                            moduleMacAddress = moduleNetInfo.getMac();
                            // connectGateway runs synchronously on this listening thread, TCP
                            // exchange included, before the loop is left.
                            stopDiscover();
                            connectGateway();
                            udpReceiveLoop =false;
                            // wifiConfigLoop is set back to true, so a later stopConfig still sees
                            // configuration as running and clears the flags.
                            wifiConfigLoop =true;

                            lock.release();
                            break;
                        } catch (SocketTimeoutException e) {
                            // A timeout only frees the lock and loops to recheck the flags.
                            lock.release();
                        } finally {
                            // Any other error leaves the loop, so the lock is let go here too.
                            if (lock.isHeld()) {
                                lock.release();
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any other IOException ends listening and is reported with the
                    // ERROR_PORT_IN_USE code.
                    if (smartLinkListener == null) {
                        Logger.e("cant callback when config io exception because listener is null");
                    } else {
                        wifiConfigLoop = false;
                        smartLinkListener.onError(generateResult("ERROR_PORT_IN_USE", EnumConfigStep.discovery));
                    }
                    Logger.e(e.toString());
                }
            } catch (SocketException e) {
                // Binding the local UDP port failed, so no module reply can arrive; the listener
                // is told unless it is null.
                Logger.e(e.toString());
                // The port could not be bound, so no module reply can arrive.
                if (smartLinkListener != null) {
                    wifiConfigLoop = false;
                    smartLinkListener.onError(generateResult("ERROR_PORT_IN_USE", EnumConfigStep.discovery));
                }
            }
        }

        @Override
        public void run() {
            startListen();
        }
    }
}
