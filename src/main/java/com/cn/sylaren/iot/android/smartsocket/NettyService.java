/*
 * Android service that links NettyClient events to app broadcasts. Each start registers a listener
 * and connects on a new thread. The listener turns received messages and connection-status changes
 * into JSON strings. Each string is sent as a broadcast that only receivers holding the required
 * permission get. Destroying the service resets the reconnect count and disconnects.
 */
package com.cn.sylaren.iot.android.smartsocket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumConnectStatus;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyListener;
import com.cn.sylaren.iot.control.smartsocket.netty.WhrNettyException;

public class NettyService extends Service {
    private LocalBinder binder = new LocalBinder();


    public void setListener() {
        NettyClient.getInstance().setNettyListener(new NettyListener() {
            @Override
            public void onMessageResponse(WhrSocketMessage message) {
                String hex = message.getContentHex();
                byte[] content = message.getContent();
                // A one-byte RELOGIN frame disconnects the client, but it has no return, so it is
                // still broadcast below. A one-byte heartbeat is dropped without a broadcast.
                if (content.length == 1 && content[0] == EnumFrameVersion.RELOGIN.getValue()) {
                    LogUtils.d("RELOGIN message");
                    //重登陆,断开连接
                    NettyClient.getInstance().disconnect();
                } else if (content.length == 1 && content[0] == EnumFrameVersion.HEARBEAT.getValue()) {
                    LogUtils.d("HEARTBEAT,discard");
                    return;
                }
                // Receivers get the decoded message under "data" and its content as hex under
                // "hex".
                JSONObject notice = new JSONObject();
                notice.put("action", "receive");
                notice.put("result", true);
                notice.put("data", JSONObject.toJSON(message));
                notice.put("hex", hex);
                broadcast(notice.toJSONString());
                LogUtils.d(notice.toJSONString());
            }

            @Override
            public void onServiceStatusConnectChanged(EnumConnectStatus statusCode) {
                if (statusCode ==  EnumConnectStatus.STATUS_CONNECT_CLOSED) {
                    broadcast("{\"action\":\"closed\"}");
                } else if (statusCode == EnumConnectStatus.STATUS_CONNECT_ERROR) {
                    broadcast("{\"action\":\"connect\",\"result\":false}");
                } else if (statusCode == EnumConnectStatus.STATUS_CONNECT_SUCCESS) {
                    broadcast("{\"action\":\"connect\",\"result\":true}");
                } else if (statusCode == EnumConnectStatus.STATUS_NEVER_RETRY) {
                    broadcast("{\"action\":\"neverReconnect\"}");
                }
            }
        });
    }


    @Override
    public void onCreate() {
        super.onCreate();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The listener is set before connecting so that events from the new connection are not
        // missed.
        setListener();
        connect();
        // With START_NOT_STICKY the system does not recreate the service after killing it; it only
        // restarts on a new start request.
        return Service.START_NOT_STICKY;
    }

    private void connect() {
        // Runs on a separate thread so the connect call never blocks the main thread that runs
        // onStartCommand; failures are only printed.
        new Thread(() -> {
            try {
                NettyClient.getInstance().connect();//连接服务器
            } catch (WhrNettyException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void broadcast(String message) {

        final Intent intent = new Intent(BroadCastConstants.ACTION_BROADCAST);
        if (message != null) {
            intent.putExtra(BroadCastConstants.BROAD_KEY, message);
        }
        intent.setAction(BroadCastConstants.ACTION_BROADCAST);
        LogUtils.i("send package = " + getPackageName());
        // Passing the permission means only receivers that hold it get the message.
        this.sendBroadcast(intent, BroadCastConstants.PERMISSION);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NettyClient.getInstance().setReconnectNum(0);
        NettyClient.getInstance().disconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d("onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Lets clients that bind within the same process reach the service instance directly.
     */
    public class LocalBinder extends Binder {
        public NettyService getService() {

            return NettyService.this;
        }
    }


}
