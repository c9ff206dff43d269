/*
 * Wraps one BLE peripheral, addressed by MAC, behind RxJava streams. bleConnect binds
 * BlueToothService, and once it is bound the connection callback initializes the service, connects
 * to the address and installs an IBleChange listener. That listener turns service events into
 * status changes and received packets. Status lives in enumBleStatus and is pushed through
 * publishSubBleStatus only when it changes; getBleStatus emits the current value and then follows
 * the subject. write splits outgoing bytes into framed packets, queues them on the service and
 * completes its subscriber when the service reports that sending finished.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cn.sylaren.iot.android.smartlink.constants.EnumBleStatus;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.orhanobut.logger.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

class BleDevice implements IBleDevice {

    private static final String TAG = BleDevice.class.getSimpleName();
    private final Context context;
    /**
     * Set only while bound and cleared on disconnect or unbind; write dereferences it, so call
     * write only after the service has connected.
     */
    private BlueToothService bluetoothService;
    private final ServiceConnection serviceConnection;
    /**
     * Carries status changes only, and a new subscriber sees nothing emitted before it subscribed,
     * which is why getBleStatus emits enumBleStatus first.
     */
    private final PublishSubject<EnumBleStatus> publishSubBleStatus = PublishSubject.create();
    /**
     * Non-empty packets received from the service; as a PublishSubject it does not replay packets
     * that arrived before a subscriber attached.
     */
    public PublishSubject<byte[]> publishSubjectReceiveBleData = PublishSubject.create();
    private EnumBleStatus enumBleStatus = EnumBleStatus.DISCONNECTED;
    /**
     * Subscriber of the most recent write, completed by onSendComplete; each new write replaces
     * it.
     */
    private Subscriber<?> mWriteDataSubscriber = null;

    protected BleDevice(Context context, String macAddress) {
        this.context = context;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is the service's LocalBinder, so this cast relies on the service
                // living in the same process.
                bluetoothService = ((BlueToothService.LocalBinder) service).getService();
                if (!bluetoothService.initialize()) {
                    Logger.e(TAG + " initialize fail");
                }
                //初始化完成后，进行连接操作
                bluetoothService.connect(macAddress);
                // Maps service events onto this device: service discovery becomes CONNECTING,
                // connect becomes CONNECTED and disconnect becomes DISCONNECTED. bleStatusChange
                // drops repeats of the current status.
                bluetoothService.setiBleChange(new IBleChange() {
                    @Override
                    public void serviceDiscover() {
                        Logger.i(TAG + " 找到蓝牙服务,正在连接中");
                        bleStatusChange(EnumBleStatus.CONNECTING);
                    }

                    @Override
                    public void bleConnect() {
                        bleStatusChange(EnumBleStatus.CONNECTED);
                    }

                    @Override
                    public void disconnect() {
                        Logger.v(TAG + "disconnect被 触发");
                        bleStatusChange(EnumBleStatus.DISCONNECTED);
                    }

                    @Override
                    public void dataAvailable(byte[] bytePackage) {
                        // Null or empty packets are dropped, so subscribers only ever receive
                        // data.
                        if (null != bytePackage && bytePackage.length > 0) {
                            publishSubjectReceiveBleData.onNext(bytePackage);
                        }
                    }

                    @Override
                    public void onSendComplete() {
                        // Null until a write has been subscribed; completing it triggers that
                        // write observer's onCompleted path.
                        if (null != mWriteDataSubscriber) {
                            mWriteDataSubscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        Logger.e(TAG + " " + errorMsg);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Logger.v(TAG + "onServiceDisconnected,componentName=" + componentName);
                // Unexpected loss of the service clears the reference, so a later bleDisconnect
                // skips service.disconnect and only unbinds.
                bleStatusChange(EnumBleStatus.DISCONNECTED);
                bluetoothService = null;
            }
        };
    }

    /**
     * 连接设备
     */
    @Override
    public void bleConnect() {
        try {
            // Tears down any earlier binding first so the same ServiceConnection is not bound
            // twice; bleDisconnect already swallows unbind errors itself.
            bleDisconnect();
        } catch (Exception e) {
            Logger.w("蓝牙service 卸载失败，可能还没有启动，下面尝试启动。");
        }
        // Set before binding, so a getBleStatus subscriber attached right after this call first
        // receives CONNECTING.
        bleStatusChange(EnumBleStatus.CONNECTING);
        Intent gattServiceIntent = new Intent(context, BlueToothService.class);
        /*BIND_AUTO_CREATE设定通过此方法绑定遵循通过的服务
         *context中定义的绑定到service的行为。*/
        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 断开bluetooth连接
     */
    @Override
    public void bleDisconnect() {
        Logger.v(TAG + "调用 bleDisconnect方法");
        // Only a bound service is told to disconnect, and DISCONNECTED is published before that
        // call.
        if (null != bluetoothService) {
            bleStatusChange(EnumBleStatus.DISCONNECTED);
            bluetoothService.disconnect();
            bluetoothService = null;
        }
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound, for
            // example on the first bleConnect; that case is logged and ignored.
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            Logger.i(TAG + " 本错误可以忽略, 尝试卸载Service时发生错误:" + e);
        }

    }

    /**
     * bleStatus
     *
     * @return Observable<EnumBleStatus>
     */
    @Override
    public Observable<EnumBleStatus> getBleStatus() {
        // Each subscriber receives the current status immediately and then every later change;
        // errors from the subject are forwarded, completion is not.
        return Observable.create((Observable.OnSubscribe<EnumBleStatus>) subscriber -> {
            subscriber.onNext(enumBleStatus);
            // Added to the subscriber, so unsubscribing it also ends this inner subscription.
            subscriber.add(publishSubBleStatus.subscribe(new Subscriber<EnumBleStatus>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    subscriber.onError(e);
                }

                @Override
                public void onNext(EnumBleStatus enumBleStatus) {
                    subscriber.onNext(enumBleStatus);
                }
            }));
        });
    }

    /**
     * publishSubjectReceiveBleData
     *
     * @return Observable<byte [ ]>
     */
    @Override
    public Observable<byte[]> subscribeSubjects() {
        return publishSubjectReceiveBleData.asObservable();
    }

    /**
     * @param newStatus newStatus
     */
    private void bleStatusChange(EnumBleStatus newStatus) {
        Logger.v(TAG + " bleStatusChange,newStatues=" + newStatus);
        // Deduplicates, so CONNECTING followed by CONNECTING emits only once.
        if (enumBleStatus != newStatus) {
            enumBleStatus = newStatus;
            publishSubBleStatus.onNext(newStatus);
        }
    }

    /**
     * 写数据到Ble
     *
     * @param bytes byte []
     * @return Observable<byte [ ]>
     */
    @Override
    public Observable<byte[]> write(byte[] bytes) {
        // The body runs on the thread that subscribes, at subscribe time, including the sleeps
        // between packets.
        return Observable.create(subscriber -> {
            int mtu = SmartLinkConstants.PACKAGE_BLUETOOTH_SIZE;
            int length = bytes.length;
            //按每包mtu字节计算需要发送的包数
            int countMtu = Math.max(1, (length + mtu - 1) / mtu);
            for (int i = 0; i < countMtu; i++) {
                byte[] packet;
                // Waits 3 s before every packet after the first, so n packets take at least
                // 3*(n-1) s to queue; an interrupt is printed and the loop carries on.
                if (i > 0) {
                    try {
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Multi-packet payloads get a 5-byte header: 0x05, 0x00, sequence index, total
                // count and chunk length. For 45 bytes with mtu 20 the headers are 05 00 00 03 14,
                // 05 00 01 03 14 and 05 00 02 03 05. The (byte) casts keep only the low 8 bits, so
                // values above 255 wrap.
                if (countMtu > 1) {
                    //计算当前数据要发多大
                    int bytesLength = bytes.length;
                    //当前包在原始数据中的起始位置
                    int currentLength = i * mtu;
                    //如果需要复制的数据大于一包数据 赋值长度为一包数据
                    int lengthWillCopy = bytesLength - currentLength > mtu ?
                            mtu : bytesLength - currentLength;
                    //复制数据
                    byte[] netBytes = ByteArrayUtils.subBytes(bytes, currentLength, lengthWillCopy);
                    byte sequence = (byte) i;
                    byte countPack = (byte) countMtu;
                    byte realLength = (byte) lengthWillCopy;
                    packet = ByteArrayUtils.concat(
                            new byte[]{0x05,
                                    0x00,
                                    sequence,
                                    countPack,
                                    realLength
                            }, netBytes);
                }else {
                    // A payload that fits in one mtu is sent as it is, with no header.
                    packet = bytes;
                }

                Logger.i(TAG + " 发第" + i + "个数据包,长度" + packet.length + ":" + HexUtils.bytesToHexString(packet));
                // Packets are only queued here; startQueue begins sending once all of them are
                // queued.
                bluetoothService.pushQueue(packet);
            }
            bluetoothService.startQueue();
            // Stored so that the service's onSendComplete callback can complete this write.
            mWriteDataSubscriber=subscriber;
        });
    }
}
