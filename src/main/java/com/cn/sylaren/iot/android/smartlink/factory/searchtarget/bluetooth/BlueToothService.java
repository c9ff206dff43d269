/*
 * A bound Android service that manages one Bluetooth Low Energy GATT client and reports its events
 * to an IBleChange listener. Callers set the listener, call initialize, then connect. On
 * connection the service starts discovery. On discovery it enables notifications on the receive
 * characteristic, writes a descriptor on the send characteristic and asks for a larger MTU.
 * Outgoing packets are queued with pushQueue. startQueue sends the first one, and each
 * onCharacteristicWrite callback sends the next until the queue is empty. Incoming notifications
 * are handed to dataAvailable.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.cn.sylaren.iot.commonutil.HexUtils;
import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BlueToothService extends Service{

    private final static String TAG = BlueToothService.class.getSimpleName();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address passed to the last connectGatt. connect reuses the existing client only when asked
     * for this same address.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Current GATT client. It is set by connect and cleared by close, and every write, lookup and
     * callback step goes through it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Receives connection, discovery, data, send-complete and error events. The callbacks call it
     * without a null check, so it must be set before connect.
     */
    private IBleChange iBleChange;

    public void setiBleChange(IBleChange iBleChange) {
        this.iBleChange = iBleChange;
    }

    /**
     * Stays null until initialize succeeds, so pushQueue and startQueue need initialize first.
     */
    private Queue<byte[]> sendCache;

    /**
     * Service that holds both the notification and the write characteristic. It is looked up on
     * discovery and again on every write.
     */
    private static final String WHR_BLE_SERVICE_UUID = "00001104-0000-1000-8000-00805F9B34FB";

    /**
     * 接收数据的uuid
     */
    private static final String NOTIFICATION_UUID = "0000fe72-0000-1000-8000-00805f9b34fb";
    /**
     * 发送数据的uuid
     */
    private static final String WRITE_UUID = "0000fe71-0000-1000-8000-00805f9b34fb";
    /**
     * The client characteristic configuration descriptor, which switches notifications on
     */
    private static final String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    private final IBinder iBinder = new LocalBinder();

    /**
     * Lets a client bound in the same package reach this service instance directly.
     */
    class LocalBinder extends Binder {
        BlueToothService getService() {
            return BlueToothService.this;
        }
    }

    /**
     * 初始化Ble
     * @return
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (mBluetoothManager == null) {
            Logger.e(TAG+" Unable to initialize BluetoothManager.");
            return false;
        }
        // The adapter is fetched on every call. When it is found, the send queue is replaced with
        // a new empty one, so any packets still queued are dropped.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Logger.e(TAG +" Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // Filled by the caller and drained from the GATT callback thread.
        sendCache =  new ConcurrentLinkedQueue<>();
        return true;
    }

    /**
     * 蓝牙gatt回调
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        /**
         * 当蓝牙服务连接状态改变的时候回调
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState decides the branch; the status code is not consulted.
            Logger.v(TAG + "bluetoothGattCallback newState="+newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 成功连接BLE通道后，需要立刻获取服务列表
                Logger.d(TAG + " Connected. discovery service:"+bluetoothGatt.discoverServices());
                // Discovery was already started by the discoverServices call inside the log
                // statement above. Its result arrives later in onServicesDiscovered, after
                // bleConnect has been reported.
                iBleChange.bleConnect();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.d(TAG + " Disconnected.");
                iBleChange.disconnect();
            }
        }

        /**
         * 获取指定服务的时候回调
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Becomes true only when both the service and the notification characteristic exist. A
            // missing write characteristic does not count as a failure.
            boolean isSuccess = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 获取WHR 自己定义的服务
                BluetoothGattService gattService = bluetoothGatt.getService(UUID
                        .fromString(WHR_BLE_SERVICE_UUID));
                if (gattService == null) {
                    Logger.e(TAG + " gattService 没有找到:"+WHR_BLE_SERVICE_UUID);
                } else {
                    // 获取服务下面的指定的接收数据特征
                    BluetoothGattCharacteristic notificationCharacteristic= gattService.getCharacteristic(UUID.fromString(NOTIFICATION_UUID));
                    if (notificationCharacteristic != null) {
                        isSuccess = true;
                        // 需要注册回调用以接收服务器主动推送的数据
                        iBleChange.serviceDiscover();
                        // This only makes the local stack route this characteristic's
                        // notifications to onCharacteristicChanged.
                        bluetoothGatt.setCharacteristicNotification(notificationCharacteristic, true);
                        // The module sends only once its configuration descriptor enables
                        // notifications.
                        BluetoothGattDescriptor descriptor = notificationCharacteristic.getDescriptor(UUID.fromString(CLIENT_CONFIG_UUID));
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            bluetoothGatt.writeDescriptor(descriptor);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Asks for 256 bytes. The negotiated value arrives in onMtuChanged,
                            // which only logs it.
                            bluetoothGatt.requestMtu(256);
                        }
                    }
                    BluetoothGattCharacteristic writeCharacteristic = gattService.getCharacteristic(UUID.fromString(WRITE_UUID));
                    if (writeCharacteristic != null) {
                        BluetoothGattDescriptor descriptor = writeCharacteristic.getDescriptor(UUID.fromString(WRITE_UUID));
                        if (descriptor == null) {
                            // When the characteristic has no descriptor under that UUID, a new
                            // descriptor object with write permission is built and written
                            // instead.
                            descriptor = new BluetoothGattDescriptor(UUID.fromString(WRITE_UUID), BluetoothGattDescriptor.PERMISSION_WRITE);
                        }
                        descriptor.setValue(new byte[]{0x20});
                        bluetoothGatt.writeDescriptor(descriptor);
                    }
                }
            }

            if (!isSuccess) {
                // Covers both a failed discovery status and a missing service or notification
                // characteristic.
                disconnect();
                iBleChange.onError("没有找到服务");
            }
        }

        /**
         * 读取指定特征值的时候回调
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Logger.d(TAG +" 特征值读事件 onCharacteristicRead status: "+status);
        }

        /**
         * 向指定特征值写数据的时候回调
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Each completed write drives the next queued packet. The status is not checked, so
            // failed writes also advance the queue.
            Logger.d(TAG +" 特征值写事件 onCharacteristicWrite status: "+characteristic.toString());
            //如果还有其它数据，将其他数据发送完
            if (!sendCache.isEmpty()) {
                // When the write cannot start, the remaining packets stay queued and
                // onSendComplete is not reported.
                if (startQueue()) {
                    Logger.i(TAG+" 从队列取值通过蓝牙发送");
                }
            } else {
                Logger.i(TAG+" 给蓝牙发送值结束");
                iBleChange.onSendComplete();
            }

        }

        /**
         * 指定的特征值有变化的时候的回调 比如设备推送了什么数据 回到这里解析
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // chars is null for any other characteristic or for an empty value, and that null is
            // passed on to dataAvailable.
            byte[] chars = analysisData(characteristic);
            Logger.d(TAG +" 特征值变化事件,这里收数据 onCharacteristicChanged:"+ HexUtils.bytesToHexString(chars));
            iBleChange.dataAvailable(chars);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Logger.d(TAG +" onMtuChanged mut:"+mtu+","+status);
            super.onMtuChanged(gatt, mtu, status);
        }
    };

    /**
     * 解析数据的方法 特征值变化的时候会回调 回到这里取值
     *
     * @param characteristic
     */
    private byte[] analysisData(BluetoothGattCharacteristic characteristic) {
        // Only the notification characteristic yields data.
        if (UUID.fromString(NOTIFICATION_UUID).equals(characteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                return value;
            }
        }
        return null;
    }

    /**
     * True means connectGatt or reconnect was requested, not that the link is up. The outcome
     * arrives in onConnectionStateChange.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Logger.w(TAG+" BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // 之前获取过远端的蓝牙设备，获取远端BluetoothDevice
        if (address.equals(mBluetoothDeviceAddress) && bluetoothGatt != null) {
            // Same address with a live client: reconnect it instead of creating a new one.
            boolean connect = bluetoothGatt.connect();
            Logger.i(TAG+" 使用已经存在的BlueToothGatt对象建立连接");
            return connect;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.w(TAG+" Device not found. Unable to connect.");
            return false;
        }

        Logger.v(TAG+" 获取BluetoothGatt对象并设置回调函数");
        // autoConnect false makes a direct connection attempt rather than waiting in the
        // background for the device.
        // A GATT client for another address is released first; the system has few of them.
        close();
        bluetoothGatt = device.connectGatt(this, false, bluetoothGattCallback);
        // Remembered so that a later connect to the same address takes the reuse path.
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Keeps the GATT object, so connect can reconnect it; only close releases it. The
     * disconnection is reported later through onConnectionStateChange.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            Logger.e(TAG+" BluetoothAdapter not initialized");
            return;
        }
        Logger.d(TAG+" disconnect");
        bluetoothGatt.disconnect();
    }

    /**
     * Called by connect before a new client and by onUnbind. Nulling the field makes the next
     * connect build a new client.
     */
    public void close() {
        if (bluetoothGatt != null) {
            Logger.d(TAG+" close");
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Only enqueues; nothing is sent until startQueue runs.
     */
    public void pushQueue(byte[] bytes) {
        sendCache.offer(bytes);
    }

    public boolean startQueue() {
        // On an empty queue poll returns null, and that null becomes the characteristic value.
        byte[] packet = sendCache.poll();
        return writeCharacteristic(packet);
    }

    /**
     * Looks the service and characteristic up on each call and returns false if either is missing.
     */
    private boolean writeCharacteristic(byte[] bytes) {
        if (bluetoothGatt == null) {
            return false;
        }
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(WHR_BLE_SERVICE_UUID));
        if (gattService == null) {
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(WRITE_UUID));
        if (gattCharacteristic == null) {
            return false;
        }
        gattCharacteristic.setValue(bytes);
        // Returns whether the write was started; completion is reported in onCharacteristicWrite.
        return bluetoothGatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * Returns null without a client, and the list stays empty until discovery completes.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases the GATT client, so a rebound client must connect again.
        close();
        return super.onUnbind(intent);
    }
}
