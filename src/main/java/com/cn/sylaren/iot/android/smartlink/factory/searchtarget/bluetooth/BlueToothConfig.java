/*
 * Runs Bluetooth-based provisioning. startConfig scans on a worker thread for up to 120 s for an
 * LE device named FIX_BLUETOOTH_NAME. The first match stops discovery, tells other provisioning
 * methods by broadcast to stop, and calls connectGateway, which opens a BleDevice, watches its
 * status and registers a receiver for bind results. Each packet the module sends is parsed by
 * analysisModuleData, and a complete result is written back, after which homeWifiAndBind runs and
 * the BLE link is dropped. discoveryLoop, moduleMacAddress, bluetoothName, context and
 * smartLinkListener come from the base class and are shared with it.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartlink.constants.EnumBleStatus;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigStep;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigType;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.factory.searchtarget.BaseSearchTargetConfig;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.whrsocket.WhrCallbackContext;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.subscriptions.CompositeSubscription;

public class BlueToothConfig extends BaseSearchTargetConfig {

    final static String TAG = BlueToothConfig.class.getSimpleName();

    /**
     * Scan time limit in seconds; scanBle multiplies it by 1000 for postDelayed, giving 120000 ms.
     */
    private static final long LIMIT_SECOND = 120;
    /**
     * Cached by isOpen or scanBle; isConnect needs it set and returns without any callback
     * otherwise.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only once scanBle finds an enabled adapter, which is why stopConfig checks it for null.
     */
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // discoveryLoop is cleared on the first match, so results still delivered after that
            // are ignored.
            if (!discoveryLoop) {
                Logger.v(TAG + " 蓝牙已经被通知停止配网");
                return;
            }

            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Null guards are needed because a device may advertise no name.
            if (device != null && device.getName() != null && device.getName().startsWith(SmartLinkConstants.FIX_BLUETOOTH_NAME)) {
                moduleMacAddress = device.getAddress();
                bluetoothName = device.getName();
                // Cleared before stopScan so that a result delivered in between cannot start a
                // second connection.
                discoveryLoop = false;
                scanner.stopScan(scanCallback);
                device.getName().replace(bluetoothName + "_", "");

                // The broadcast carries this class's simple name as the sender, so receivers can
                // tell which method found the device.
                Intent intent = new Intent(SmartLinkConstants.BROADCAST_DISCOVER);
                String sender = BlueToothConfig.class.getSimpleName();
                Logger.i(TAG + " 广播通知其它配网方式停止，本配网方式是" + sender);
                intent.putExtra(SmartLinkConstants.BROADCAST_DISCOVER_KEY, sender);
                context.sendBroadcast(intent);

                smartLinkListener.onDiscoverySuccess(EnumConfigType.bluetooth);

                // connectGateway reads moduleMacAddress set above, so those assignments must stay
                // before this call.
                connectGateway();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Logger.i(TAG + " onBatchScanResults");
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.e(TAG + " 错误代码:" + errorCode);
            super.onScanFailed(errorCode);
            // A scan failure is reported as a discovery-step error with a user-facing message; the
            // scan is not restarted here.
            JSONObject error = new JSONObject();
            error.put(EnumConfigKey.step.name(), EnumConfigStep.discovery);
            error.put(EnumConfigKey.msg.name(), "请重新启动蓝牙再重试，仍然失败需要卸载APP重新安装。");
            smartLinkListener.onError(error);
        }
    };
    /**
     * Previous status seen by connectGateway's subscriber, used to tell a failed attempt
     * (CONNECTING then DISCONNECTED) apart from other transitions.
     */
    private EnumBleStatus enumBleStatusLast = EnumBleStatus.DISCONNECTED;
    private BleWifiReceiver joinGroupReceiver;

    /**
     * 创建一个实例
     *
     * @param context         上下文
     */
    public BlueToothConfig(Context context) {
        super(context);
    }

    @Override
    public void startConfig() {
        wifiConfigLoop = true;
        // 创建一个线程池
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(50),
                Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        // scanBle blocks in Looper.loop for up to LIMIT_SECOND, so it runs on its own
        // single-thread pool rather than on the caller's thread.
        executor.execute(this::scanBle);
        // The thread ends once the scan task has run.
        executor.shutdown();
        super.startConfig();
    }

    public boolean isOpen() {
        // Also caches bluetoothAdapter as a side effect, which isConnect depends on.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            // getAdapter() 获取本地蓝牙适配器。
            bluetoothAdapter = bluetoothManager.getAdapter();
            // bluetoothAdapter若为空,表示该设备不支持蓝牙
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        }
        return false;
    }

    @Override
    public void stopConfig() {
        Logger.i(TAG + "BlueToothConfig 停止配网");
        super.stopConfig();
        // scanner is null if no scan was ever started.
        if (null != scanner) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * 连接设备
     */
    @Override
    public void connectGateway() {
        // A new BleDevice is created on each call, and its connection starts before the status
        // subscription, so the subscriber first receives CONNECTING.
        IBleDevice bleDevice = new BleDevice(context, moduleMacAddress);
        bleDevice.bleConnect();
        // Attached right after bleConnect so packets published once the link is up reach the
        // parser; the data subject does not replay earlier ones.
        setReceiveListener(bleDevice);
        CompositeSubscription subscriptions = new CompositeSubscription();
        subscriptions.add(
                bleDevice.getBleStatus().subscribe(enumBleStatus -> {
                    // Typical trace: CONNECTING is emitted at subscribe time, then CONNECTED
                    // reports onTcpConnectSuccess. CONNECTING followed by DISCONNECTED is only
                    // logged as a failed connection.
                    if (enumBleStatus == EnumBleStatus.CONNECTING) {
                        Logger.v(TAG + " 正在连接设备 mLastStatus: " + enumBleStatusLast + " bleStatus: " + enumBleStatus);
                    } else if (enumBleStatusLast == EnumBleStatus.CONNECTING && enumBleStatus == EnumBleStatus.DISCONNECTED) {
                        Logger.v(TAG + " 蓝牙连接失败，可能调用了disconnect函数 mLastStatus: " + enumBleStatusLast + " bleStatus: " + enumBleStatus);
                    } else if (enumBleStatus == EnumBleStatus.CONNECTED) {
                        Logger.v(TAG + " 建立蓝牙连接，接下来收发数据 mLastStatus: " + enumBleStatusLast + " bleStatus: " + enumBleStatus);
                        generateResult("发现设备", EnumConfigStep.discovery).put(EnumConfigKey.configType.toString(), EnumConfigType.bluetooth);
                        smartLinkListener.onTcpConnectSuccess();
                    }
                    // Updated after every emission, including CONNECTING, so the next comparison
                    // sees the true predecessor.
                    enumBleStatusLast = enumBleStatus;
                })
        );
        // Only the newest device's receiver stays registered.
        if (joinGroupReceiver != null) {
            context.unregisterReceiver(joinGroupReceiver);
        }
        // Bind results arrive as broadcasts: a success is forwarded as success and a timeout as an
        // error.
        joinGroupReceiver = new BleWifiReceiver(new IBleEvent() {
            @Override
            public void onBindSuccess(JSONObject object) {
                smartLinkListener.onBindSuccess(object);
            }

            @Override
            public void onBindTimeout(JSONObject object) {
                smartLinkListener.onError(object);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(SmartLinkConstants.BIND_SUCCESS);
        filter.addAction(SmartLinkConstants.BIND_TIMEOUT);
        // From API 33 a runtime-registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(joinGroupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(joinGroupReceiver, filter);
        }
    }

    /**
     * Links the device's incoming packets to the protocol: each packet is parsed, and a complete
     * result's getData() bytes are written back to the module.
     */
    private void setReceiveListener(IBleDevice ibleDevice) {
        Observable<byte[]> observable = ibleDevice.subscribeSubjects();
        CompositeSubscription subscriptions = new CompositeSubscription();
        subscriptions.add(
                observable.subscribe(receiveBytes -> {
                    PrdDevices prdDevices = analysisModuleData(true, receiveBytes, bluetoothName, EnumConfigType.bluetooth);
                    // analysisModuleData returns null when it has no complete result yet; this
                    // packet sends nothing, and later packets are parsed again.
                    if (prdDevices == null) {
                        Logger.i(TAG + " 可能在进行分包处理，本次解析结果为空，原始数据包:" + HexUtils.bytesToHexString(receiveBytes));
                        return;
                    }
                    byte[] modulePack = prdDevices.getData();
                    Logger.i(TAG + " 准备发给模块的数据加密后:" + HexUtils.bytesToHexString(modulePack));
                    // Subscribing runs BleDevice.write synchronously on this callback's thread,
                    // including its 3 s gaps between packets.
                    ibleDevice.write(modulePack)
                            .subscribe(new Observer<byte[]>() {
                                @Override
                                public void onCompleted() {
                                    //发送完成，走这里。
                                    Logger.i(TAG + " onComplete,准备连接家庭路由器,停止蓝牙连接");
                                    // Order of steps: the listener is told first, then
                                    // homeWifiAndBind runs, then the BLE link is released.
                                    smartLinkListener.onSendToModuleSuccess();
                                    homeWifiAndBind(prdDevices);
                                    ibleDevice.bleDisconnect();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    ibleDevice.bleDisconnect();
                                    Logger.e(TAG + " " + e.getLocalizedMessage());
                                }

                                @Override
                                public void onNext(byte[] bytes) {
                                    //仅记录日志
                                    Logger.i(TAG + " onNext:" + HexUtils.bytesToHexString(bytes));
                                }

                            });
                })
        );
    }

    /**
     * 扫描 BLE
     */
    private void scanBle() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            // bluetoothAdapter若为空,表示该设备不支持蓝牙
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                Logger.i(TAG + " 开始扫描蓝牙");
                //创建扫描过滤器
                List<ScanFilter> scanFilterList = new ArrayList<>();
                // ScanFilter.setDeviceName matches the whole advertised name, so only devices
                // named exactly FIX_BLUETOOTH_NAME reach the callback.
                ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName(SmartLinkConstants.FIX_BLUETOOTH_NAME).build();
                scanFilterList.add(scanFilter);
                //创建扫描设置
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                //开始扫描（需要两个参数：一个是过滤设备集合，一个是ScanSettings，最后一个参数是回调）
                scanner.startScan(scanFilterList, scanSettings, scanCallback);

                // The pool thread has no Looper. Preparing one lets the Handler post the timeout
                // to this thread, and Looper.loop then blocks the thread until that timeout quits
                // the loop.
                Looper.prepare();
                Handler handler = new Handler();
                // After LIMIT_SECOND the scan is stopped whether or not a device was found.
                handler.postDelayed(() -> {
                    //停止扫描
                    scanner.stopScan(scanCallback);
                    Looper.myLooper().quit();
                }, LIMIT_SECOND * 1000);
                Looper.loop();
            } else {
                Logger.i(TAG + " Start BLE Service");
            }
        }
    }

    /**
     * BLE连接判断
     *
     * @param callback 回调
     */
    public void isConnect(String bluetoothName, WhrCallbackContext callback) {
        // Precondition: isOpen or scanBle must have cached the adapter, otherwise the callback is
        // never invoked.
        if (bluetoothAdapter == null) {
            Logger.e(TAG + " PLEASE call scanBle() method first");
            return;
        }
        // Profiles are checked in the order headset, A2DP, health, and only the first connected
        // one is queried.
        int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);//可操作蓝牙设备
        int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);// 可操作多媒体
        int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);// 可操作蓝牙健康设备
        int flag = -1;
        if (headsetState == BluetoothProfile.STATE_CONNECTED) {
            flag = BluetoothProfile.HEADSET;
        } else if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            flag = BluetoothProfile.A2DP;
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            flag = BluetoothProfile.HEALTH;
        }

        // If none of the three profiles is connected, the callback receives no result.
        if (flag != -1) {
            // getProfileProxy answers asynchronously through this listener.
            bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                    if (mDevices != null && mDevices.size() > 0) {
                        for (BluetoothDevice device : mDevices) {
                            Logger.i(TAG + " device name: " + device.getName());
                            //对比连接的蓝牙设备名
                            if (device.getName() != null && device.getName().equalsIgnoreCase(bluetoothName)) {
                                callback.success(device.getAddress());
                                return;
                            }
                        }
                        // Some devices were connected but none matched the name.
                        callback.error("no");
                    } else {
                        Logger.i(TAG + " mDevices is null");
                        callback.error("error");
                    }
                }

                @Override
                public void onServiceDisconnected(int i) {
                    callback.error("close");
                }
            }, flag);
        }
    }

}
