/*
 * Runs provisioning through the module's own Wi-Fi access point. startConfig scans on a worker
 * thread for a fixed SSID. Once it is found, it broadcasts the discovery, asks to switch to that
 * network and registers a receiver for connectivity and bind broadcasts. When the receiver reports
 * the access point connected, connectGateway starts tcpConnectAndReceive on a new thread. That
 * method waits for a DHCP gateway, reads the module's data over TCP, stores the parsed result in
 * jsonFromModule and sends its data back. When the access point later drops, jsonFromModule is
 * handed to homeWifiAndBind. The inherited wifiConfigLoop flag ends both loops, and stopConfig
 * unregisters the receiver.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.softap;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigStep;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigType;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.factory.searchtarget.BaseSearchTargetConfig;
import com.cn.sylaren.iot.android.smartlink.utils.IWifiUtil;
import com.cn.sylaren.iot.android.smartlink.utils.SocketUtils;
import com.cn.sylaren.iot.commonutil.SystemUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SoftApConfig extends BaseSearchTargetConfig {

    private static final String TAG = SoftApConfig.class.getSimpleName();

    public SoftApConfig(Context context) {
        super(context);
    }

    /**
     * 从发送的模块里获取数据
     */
    PrdDevices jsonFromModule;

    /**
     * wifi状态广播接收器
     */
    SoftApWifiReceiver softApWifiReceiver;

    @Override
    public void startConfig() {
        super.startConfig();
        Logger.i("启动新线程查看WHR_AP热点是否存在");
        // One worker and a queue of 50, but only the single scan task is ever submitted.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1,
                1, 5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(50),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy()
        );

        threadPoolExecutor.execute(() -> {
            // Counts failed SSID lookups.
            int times = 0;
            discoveryLoop = true;
            // 循环扫描直到找到WHR_AP
            boolean discovery = false;
            while (discoveryLoop) {
                if (!wifiConfigLoop) {
                    // 如果没有开启配网流程直接跳出
                    break;
                }
                // When a scan starts, waits 3 s for results; otherwise the lookup uses whatever
                // results are already present.
                if(IWifiUtil.createUtil(context).startScan()) {
                    SystemUtils.sleep(3);
                }
                // If discoveryLoop was cleared elsewhere during the wait, continue jumps to the
                // loop test, which then exits with discovery still false.
                if (!discoveryLoop) {
                    // 如果已经发现了则停止发现
                    continue;
                }
                // 判断热点是否存在，如果返回true跳出循环
                discovery = IWifiUtil.createUtil(context).findSsid(SmartLinkConstants.FIX_SOFTAP_NAME);
                Logger.v("查找WHR_AP的结果:" + discovery);
                if (discovery) {
                    discoveryLoop = false;
                } else {
                    times++;
                    SystemUtils.sleep(1);
                }
                // Ends after 121 misses, each costing at least 1 s, so at least 121 s and more
                // when scans run.
                if (times > 120) {
                    Logger.e("SoftAP 找热点超时");
                    break;
                }
            }
            // Configuration stopped during the scan: return without broadcasting or registering
            // anything.
            if (!wifiConfigLoop) {
                // 如果没有开启配网流程直接跳出
                return;
            }
            if (discovery) {
                Logger.i("SoftAP发现成功，通知其它配网方式停止发现。如果targetSDKVersion>30，需要手工去连接 WHR_AP 热点。当前值=" + AppUtils.getAppTargetSdkVersion());
                Intent intent = new Intent(SmartLinkConstants.BROADCAST_DISCOVER);
                // The sender's class name travels with the broadcast, so the receiving side can
                // tell which mode found the device.
                intent.putExtra(SmartLinkConstants.BROADCAST_DISCOVER_KEY, getClass().getSimpleName());
                context.sendBroadcast(intent);
                smartLinkListener.onDiscoverySuccess(EnumConfigType.softAp);
                // This callback only calls super. The joined network is instead observed by the
                // receiver through CONNECTIVITY_ACTION.
                IWifiUtil.createUtil(context).changeToWhrAp(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                    }
                });
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(SmartLinkConstants.BIND_SUCCESS);
                filter.addAction(SmartLinkConstants.BIND_TIMEOUT);
                softApWifiReceiver = new SoftApWifiReceiver(new IWifiEvent() {
                    @Override
                    public void onWhrApConnect() {
                        smartLinkListener.onWifiConnectSuccess();
                        // Runs on every connect event, and each call starts another TCP worker
                        // thread.
                        connectGateway();
                    }

                    @Override
                    public void onWhrApDisconnect() {
                        if (smartLinkListener == null) {
                            Logger.e("apListener为空");
                        } else {
                            Logger.i("下面切回家庭热点");
                            // Null when the access point dropped before the TCP exchange with the
                            // module finished.
                            if(jsonFromModule!=null) {
                                homeWifiAndBind(jsonFromModule);
                            } else {
                                JSONObject errorJs = new JSONObject();
                                errorJs.put(EnumConfigKey.msg.toString(), "模块返回数据为空");
                                errorJs.put(EnumConfigKey.step.toString(), EnumConfigStep.discovery);
                                smartLinkListener.onError(errorJs);
                            }
                        }
                    }

                    @Override
                    public void onBindSuccess(JSONObject bindInfo) {
                        smartLinkListener.onBindSuccess(bindInfo);
                    }

                    @Override
                    public void onBindTimeout(JSONObject deviceInfo) {
                        smartLinkListener.onError(deviceInfo);
                    }
                });
                // Registered from the worker thread; by default its onReceive runs on the main
                // thread.
                context.registerReceiver(softApWifiReceiver, filter);
            } else {
                Logger.e("没找到AP，应当加大循环次数限制，避免程序运行到这里，超时的话最外侧会停止配网。");
            }


        });
        // The thread ends once the scan task has run.
        threadPoolExecutor.shutdown();


    }

    @Override
    public void connectGateway() {
        // A new single-thread executor is created on every call, and ends after its task.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1,
                1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(50),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy()
        );
        // The whole TCP exchange runs off the calling thread.
        threadPoolExecutor.execute(SoftApConfig.this::tcpConnectAndReceive);
        threadPoolExecutor.shutdown();
    }

    /**
     * 和模块建立连接的主要工作方法
     */
    private void tcpConnectAndReceive() {
        // 首先按照常规解析网关和本机地址，如果网关是 0.0.0.0，循环去解析，最多解析50次，如果还还是0.0.0.0，通知到界面，建议延长时间。

        int gatewayWaitCount = 0;
        // Read once before waiting, so the waiting log keeps showing this first value.
        final String localIpAddress = NetworkUtils.getIpAddressByWifi();
        while ("0.0.0.0".equals(NetworkUtils.getGatewayByWifi()) && wifiConfigLoop) {
            Logger.i("尝试 50 次查看获取动态IP是否成功，网关:0.0.0.0 ;PHONE IP=" + localIpAddress);
            SystemUtils.sleep(1);
            gatewayWaitCount++;

            if (gatewayWaitCount > 50) {
                if (smartLinkListener == null) {
                    Logger.e("apListener为空");
                } else {
                    JSONObject errorJs = new JSONObject();
                    errorJs.put(EnumConfigKey.msg.toString(), "网关地址0.0.0.0，非有效网关地址");
                    errorJs.put(EnumConfigKey.step.toString(), EnumConfigStep.discovery);
                    smartLinkListener.onError(errorJs);
                }
                return;
            }
        }
        // Read again here. If the loop ended because configuration stopped, the TCP loop below
        // returns at once.
        String gateway = NetworkUtils.getGatewayByWifi();
        Logger.i("本机地址:" + localIpAddress + ","
                + "获取到网关IP:" + gateway + "，下面尝试6次建立 TCP 连接");
        boolean tcpConnected = false;

        // The same error object is reported for every null read.
        JSONObject apErrorJson = new JSONObject();
        apErrorJson.put(EnumConfigKey.configType.toString(), EnumConfigType.softAp);
        apErrorJson.put(EnumConfigKey.step.toString(), EnumConfigStep.discovery);
        int tcpErrorCount = 0;
        // Up to 30 attempts. Once a socket opens the count is at least 3, leaving at most 27 more
        // for later IOExceptions. A null read reports onError and counts as an attempt, after 1 s.
        // A successful exchange sets 30 to leave the loop.
        while (tcpErrorCount < 30) {
            if (!wifiConfigLoop) {
                // 如果没有开启配网流程直接跳出
                return;
            }
            // try-with-resources closes the socket at the end of every pass, including right after
            // a successful send.
            try (SocketUtils socketUtils = new SocketUtils(gateway, SmartLinkConstants.FIX_MODULE_TCP_PORT, localIpAddress);) {
                // Reported once, when the first socket opens.
                if (!tcpConnected) {
                    tcpConnected = true;
                    smartLinkListener.onTcpConnectSuccess();
                }
                tcpErrorCount = Math.max(tcpErrorCount, 3);
                // Reads at most 512 bytes from the module.
                byte[] moduleBytes = socketUtils.read(512);
                if (moduleBytes == null) {
                    Logger.d("apListener fail,tcp 8200 data is null");
                    if (smartLinkListener == null) {
                        Logger.e("apListener为空");
                    } else {
                        smartLinkListener.onError(apErrorJson);
                    }
                    tcpErrorCount++;
                    SystemUtils.sleep(1);
                } else {
                    // Stored for onWhrApDisconnect, which binds with it after switching back to
                    // the home network.
                    jsonFromModule = analysisModuleData(false, moduleBytes, gateway, EnumConfigType.softAp);
                    socketUtils.send(jsonFromModule.getData());
                    smartLinkListener.onSendToModuleSuccess();
                    tcpErrorCount = 30;
                }

            } catch (IOException e) {
                // With no listener the count is not raised, so the attempts continue until
                // wifiConfigLoop clears.
                if (smartLinkListener == null) {
                    Logger.e("apListener为空");
                } else {
                    Logger.w("与模组建立 TCP 连接出现第" + tcpErrorCount + "次异常," +
                            "网关=" + gateway + ":8200," +
                            "ip=" + localIpAddress + ";" +
                            "error=" + e.toString());
                    tcpErrorCount++;
                }
                SystemUtils.sleep(1);
            }
        }
    }

    @Override
    public void stopConfig() {
        // Calls the base class first, then clears bindLoop. The null check and reset let this run
        // before discovery or more than once without unregistering twice.
        Logger.i(TAG + "停止SoftAp配网");
        super.stopConfig();
        bindLoop = false;
        if (softApWifiReceiver != null) {
            context.unregisterReceiver(softApWifiReceiver);
            softApWifiReceiver = null;
        }
    }
}
