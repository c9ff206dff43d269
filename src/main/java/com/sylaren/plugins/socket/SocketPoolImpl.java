/*
 * Keeps one process-wide map from "host:port" keys to Connection objects and passes data and
 * events between them and a WhrSocketHandler. start builds and starts a Connection, which reports
 * back through the SocketPool callbacks. Only a successful connectEvent puts the connection into
 * the shared map, and a failure removes it. The static send, sendBinary, isConnected and
 * disconnect methods all look connections up by the key that start returns.
 */
package com.sylaren.plugins.socket;

import android.util.Log;

import com.cn.ralrivia.commonutils.WhrEncryptUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class SocketPoolImpl implements SocketPool {

    /**
     * Static, so every SocketPoolImpl instance sees the same connections; ConcurrentHashMap allows
     * lookups and removals from different threads.
     */
    private static Map<String, Connection> pool = new ConcurrentHashMap<>();

    /**
     * Held per instance and replaced on each start call; events from connections started by this
     * instance are forwarded to it.
     */
    private WhrSocketHandler socketHandler;

    static String TAG = "whr.socket";

    public  void push(String host, String port) {

    }

    public static void pull() {



    }

    public static void put(String host, Connection socket) {
        pool.put(host, socket);

    }

    /**
     * 开启连接，返回值为连接的key（host:port）
     *
     * @param hostName IP地址
     * @param port     端口
     */
    public  String start(String hostName, int port, WhrSocketHandler socketHandler,boolean hasHead,boolean hasNewline,String heartbeatStr,JSONArray heartbeatArr) {
        this.socketHandler = socketHandler;
        // The host is lowercased, so "Example.COM" with port 80 and "example.com" with port 80
        // both give the key "example.com:80".
        String key = hostName.toLowerCase() + ":" + port;

        // A new Connection is made only when none is stored or the stored one is not connected;
        // the key is returned at once, before a new connection has finished connecting.
        if (!(pool.get(key) != null && pool.get(key).isConnected())) {
            Connection socket = new Connection(this, hostName, port, key,hasHead,hasNewline,heartbeatStr,heartbeatArr);
            socket.start();

        }

        return key;
    }

    public static Connection get(String key) {
        return pool.get(key);
    }

    public static void remove(String key) {
        pool.remove(key);
    }

    public static String disconnectAll() {
        Connection socket = null;
        // Removing through the iterator is allowed on a ConcurrentHashMap entry set; every entry
        // is removed, but only connected ones are closed first.
        for (Iterator<Map.Entry<String, Connection>> it = pool.entrySet().iterator();it.hasNext();) {
            Map.Entry<String, Connection> pairs = it.next();
            socket = pairs.getValue();
            if (socket.isConnected()) {
                socket.close();
            }
            it.remove();

        }
        return "All connections were closed.";
    }

    /**
     * Checks run in order: missing key, unconnected socket, then empty text; only when all pass is
     * the data written and "True" returned. A null data value throws NullPointerException at the
     * length check.
     */
    public static String send(String key, String data) {
        String message = null;
        Connection socket = pool.get(key);
        if (socket == null) {
            message = "No connection found with host " + key;
        } else if (!socket.isConnected()) {
            message = "Invalid connection with host " + key;
        } else if (data.length() == 0) {
            message = "Cannot send empty data to " + key;
        } else {
            socket.write(data);
            message = "True";
        }
        return message;
    }

    /*
        发送btye[]数组
     */
    public static String sendBinary(String key,byte[] data)
    {
        String message = null;
        Connection socket = pool.get(key);
        if(socket==null)
        {
            message = "No connection found with host " + key;
        }
        else if (!socket.isConnected())
        {
            message = "Invalid connection with host " + key;
        }
        else if(data==null||data.length==0)
        {
            message = "Cannot send empty data to " + key;
        }
        else {
            try {
                Log.i(TAG,"准备发送数据:"+ WhrEncryptUtils.bytesToHexString(data));
                socket.writeBinary(data);
                message = "True";
            } catch (IOException e) {
                // An I/O failure is reported as a message string instead of being thrown to the
                // caller.
                message = "I/O error sending to " + key;

            }
        }
        return message;
    }

    public static boolean isConnected(String key) {
        Connection socket = pool.get(key);
        boolean result = false;
        if (socket == null) {
            result = false;
        } else {
            result = socket.isConnected();
        }
        return result;
    }

    public static String disconnect(String key) {
        Connection socket = get(key);

        if (socket != null) {
            if (socket.isConnected()) {
                socket.close();
            }
            remove(key);
        }
        // Returns this message even when no connection was stored under the key.
        return "Disconnected from " + key;
    }

    @Override
    public synchronized void connectEvent(String key, Connection socket) {
        // The pool learns of a connection only here, once it has connected, and then forwards the
        // event to the handler.
        pool.put(key, socket);
        socketHandler.connectEvent(key, socket);

    }

    @Override
    public synchronized void cantconnectEvent(String key, Connection socket) {
        pool.remove(key);
        socketHandler.cantconnectEvent(key);
    }

    @Override
    public synchronized void sendEvent(String host, int port, String line) {
        socketHandler.sendEvent(host, port, line);
    }

    @Override
    public synchronized void receiveEvent(String host, int port, byte[] line) {
        socketHandler.receiveEvent(host, port, line);
    }
}
