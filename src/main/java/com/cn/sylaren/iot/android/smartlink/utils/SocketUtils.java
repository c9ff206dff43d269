/*
 * Wraps a blocking TCP client socket for one request-reply exchange. A constructor connects with a
 * 10-second timeout and closes the socket if that fails. send writes bytes, read fetches one chunk
 * and close releases the streams and the socket. sendAndReadAndClose chains the three and always
 * closes, so the object cannot be used again afterwards.
 */
package com.cn.sylaren.iot.android.smartlink.utils;

import com.orhanobut.logger.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

public class SocketUtils implements AutoCloseable {
    private final Socket socket;
    private DataInputStream dataInputStream;
    private OutputStream out;

    public SocketUtils(String hostName, int port, String sockId) throws IOException {
        socket = new Socket();
        try {
            // 本地端口为目标端口加上随机偏移
            socket.bind(new InetSocketAddress(getRandomNumberInRange() + port));
            socket.connect(new InetSocketAddress(hostName, port), 10000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    public SocketUtils(String hostName, int port) throws IOException {
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(hostName, port), 10000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    private int getRandomNumberInRange() {
        // nextInt(101) yields values from 0 through 100 inclusive.
        return new Random().nextInt(101);
    }

    /**
     * 往socket中写入并发送数据。。
     *
     * @param data 需要传的数据
     */

    public void send(byte[] data) {
        if (data == null) {
            Logger.w("send null data");
            return;
        }
        if (socket == null) {
            Logger.w("socket is null");
            return;
        }
        // Nothing is reported back to the caller; a null payload is skipped and I/O errors are
        // only logged.
        try {
            out = socket.getOutputStream();
            out.write(data);
        } catch (IOException e) {
            Logger.e(e.toString());
        }
    }

    /**
     * 读取返回值.
     *
     * @return 返回值数组
     */
    public byte[] read() throws IOException {
        return read(256);
    }

    public byte[] read(int len) throws IOException {
        if (socket == null) {
            return null;
        }
        dataInputStream = new DataInputStream(socket.getInputStream());
        byte[] retBuf = new byte[len];
        // A single read takes whatever bytes have arrived; the array is always len long, and
        // positions that were not read stay zero.
        dataInputStream.read(retBuf);
        return retBuf;
    }

    @Override
    public void close() {
        // Streams close before the socket; any error is logged, not thrown.
        try {
            if (out != null) {
                out.close();
            }
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException | NullPointerException e) {
            Logger.e(e.toString());
        }
    }

    /**
     * 发送并获取返回值，调用完自动调用close关闭socket
     *
     * @param data 需要发送的socket数据
     */
    public byte[] sendAndReadAndClose(byte[] data) {
        // Returns null when reading fails; the socket is closed in every case through finally.
        send(data);
        try {
            return read();
        } catch (IOException e) {
            Logger.e(e.toString());
        } finally {
            close();
        }
        return null;
    }
}
