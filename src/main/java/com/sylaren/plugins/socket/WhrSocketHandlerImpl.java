/*
 * A single shared handler opens a pooled connection, reconnects after failures, and wraps outgoing
 * and unwraps incoming protocol data. connect stores the settings and starts a connection through
 * SocketPoolImpl. Its events come back to connectEvent, cantconnectEvent, sendEvent and
 * receiveEvent, which pass them on to the SocketPlugin callback. While retry is set, a failed
 * connection is tried again every ten seconds, up to 30 failures in a row. Incoming packets are
 * unwrapped once and split at the second semicolon, and the part after it is AES-decrypted with
 * the stored access key or with a key derived from the authorization string.
 */
package com.sylaren.plugins.socket;

import android.util.Log;

import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.ralrivia.whrsocket.WhrHexDataAnalysis;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;

import org.json.JSONArray;

public class WhrSocketHandlerImpl implements WhrSocketHandler {
    String TAG = "whr.socket";
    /**
     * Static, and reset to zero on each successful connection or once the failure limit is
     * reached.
     */
    static int failureCount = 0;//连接服务器连续失败的次数

    private static WhrSocketHandlerImpl single = null;
    String host;//服务器ip地址
    int port;//端口号
    SocketPlugin callback;//回调函数

    String user_id;
    String accessKey;
    String accessIv;
    String authorization;
    boolean hasHead;
    boolean hasNewLine;
    String heartbeatStr;
    JSONArray heartbeatArr;

    //是否自动重连，连接时为true，当客户端调用断开连接api时变成false，不再自动重连
    boolean retry=false;


    private WhrSocketHandlerImpl() {
    }

    /**
     * Creates the instance on the first call, and later calls return the same object, so all
     * connects share one set of stored settings.
     */
    public static WhrSocketHandlerImpl getInstance() {
        if (single == null) {
            single = new WhrSocketHandlerImpl();
        }
        return single;
    }


    /**
     * 主动请求连接服务器,指定服务器的ip和端口号。服务器连接成功与否会调用相关的回调函数，并将回调数据带回。
     * @param user_id  用户id
     * @param authorization  用户授权码，用于生成备用解密密钥
     * @param hostName 待连接的ip地址
     * @param port     端口号
     * @param callback 回调函数
     * @param hasHead  是否添加头部数据包
     * @param hasNewline 是否在数据包尾部添加换行符 \n
     * @param heartbeatStr 心跳包字符串
     * @param heartbeatArr 心跳包的JSON数组
     */
    public String connect(String user_id,String authorization, String hostName, int port,  SocketPlugin callback,boolean hasHead,boolean hasNewline,String heartbeatStr,JSONArray heartbeatArr) {
        this.user_id=user_id;
        this.authorization = authorization;
        this.host = hostName;
        this.port = port;
        this.callback = callback;
        this.hasHead=hasHead;
        this.hasNewLine=hasNewline;
        this.heartbeatStr=heartbeatStr;
        this.heartbeatArr=heartbeatArr;

        retry =true;
        // A new pool object is used each time, but the connection map is static, so an existing
        // connected entry for the same key is reused.
        String result= new SocketPoolImpl().start(hostName, port, this,hasHead,hasNewline,heartbeatStr,heartbeatArr);
        return result;
    }

    /*
    手动关闭连接，同时关闭自动重连
     */
    public String disconnect(String key) {
        retry=false;//在客户端主动调用了disconnectSocket的API，则关闭所有自动重连
        return SocketPoolImpl.disconnect(key);
    }
    public String disconnectAll() {
        retry=false;//在客户端主动调用了disconnectSocket的API，则关闭所有自动重连
        Log.i(TAG,"retry value is:"+ retry);
        return SocketPoolImpl.disconnectAll();
    }

    //判断socket是否还处于连接中
    public boolean isConnected(String key) {
        return SocketPoolImpl.isConnected(key);
    }

    @Override
    public void connectEvent(String key, Connection socket) {
        failureCount = 0;//连接服务器成功，计数变量归零
        callback.connectEvent(key);
        // The empty packet is sent only when a user id is known and the header option was chosen;
        // the empty key strings keep the stored access key and IV unchanged.
        if(user_id!=null&&hasHead) {
            //连接后发送空包建立后续通讯
            sendBinary(key, "", "", "", new byte[] {});
        }

    }

    /*
        重连后发送空包建立后续通讯
     */
    public void sendBlankQuery(String host){
        if(user_id!=null&&hasHead) {

            //构造发送内容，开始发送
            sendBinary(host, "", "", "", new byte[] {});
        }

    }

    @Override
    public void cantconnectEvent(String key) {

        callback.cantconnectEvent(key);
        Log.i(TAG,"retry value is:"+ retry);
        if(retry) {
                try {
                    // Example: on the 31st failure in a row the count exceeds 30, is reset, and
                    // the client is told that no more reconnects will follow.
                    failureCount++;
                    if (failureCount > 30) {
                        failureCount=0;
                        Log.e(TAG,"尝试连接服务器30次失败，不再自动重连。");
                        callback.neverReconnectEvent(key);//通知客户端不再自动重连
                    } else {
                        Log.i(TAG,"");
                        //每隔10秒左右重连一次
                        Thread.sleep(10000);
                        // retry is checked again because disconnect may have cleared it during the
                        // sleep; connect sets retry back to true.
                        if (retry && !isConnected(key))
                            connect(user_id,authorization, this.host, port, callback,hasHead,hasNewLine,heartbeatStr,heartbeatArr);
                    }
                } catch (InterruptedException ee) {

                }


        }

    }


    @Override
    public void sendEvent(String host, int port, String line) {
        callback.sendEvent();
    }

    @Override
    public void receiveEvent(String host, int port, byte[] data) {
        // data must hold at least one byte; packets starting with 'H' or 'F' go to the callback
        // without any decryption.
        if(data[0]=='H') {
            //控制包
            callback.receiveEvent(host, port, data);
        }else if(data[0]=='F')
        {
            //升级失败控制包
            callback.receiveEvent(host, port, data);
        }else {
            byte[] firstDecryptedBytes = WhrEncryptUtils.wrapperDecrypt(data);
            Log.i(TAG,"第一次解密结果:"+WhrEncryptUtils.bytesToHexString(firstDecryptedBytes));
            //分离控制数据和有效载荷，然后分别采用不同密钥解密
            //寻找第二个分隔符 ; (0x3B) 的位置
            int controlDataPosition = 0;
            int count = 0;
            // Example: for the bytes "a;b;xyz" the first ';' at index 1 gives position 2, and the
            // second at index 3 gives position 4, so "xyz" is the encrypted part. With one ';' the
            // position stays just after it, and with none it stays 0, so the whole array is
            // treated as encrypted.
            for (int i = 0; i < firstDecryptedBytes.length; i++) {
                if (firstDecryptedBytes[i] == 0x3B) {
                    if (count > 0) {
                        controlDataPosition = i + 1;//控制数据之后的第一个字节就是有效载荷的第一个字节
                        break;
                    }
                    count++;
                    controlDataPosition = i + 1;
                }
            }

            Log.i(TAG, "control data position " + controlDataPosition);
            byte[] cryptControlData = ByteArrayUtils.subBytes(firstDecryptedBytes, controlDataPosition, firstDecryptedBytes.length - controlDataPosition);
            String cryptControlDataHex = WhrEncryptUtils.bytesToHexString(cryptControlData);
            Log.i(TAG, "" + cryptControlDataHex);

            //控制数据为47时不再自动重连
            if (cryptControlDataHex.equals("47")) {
                //把重试的标志去掉
                retry=false;
            } else {
                // Any other control data turns automatic reconnecting back on, so one packet can
                // re-enable it after an earlier one switched it off.
                retry=true;
            }

            //只有一个字节时直接返回未加密的数据
            if (cryptControlData.length == 1) {
                callback.receiveEvent(host, port, cryptControlData);

                return;
            }

            byte[] decryptedBytes = null;
            // The stored key and IV are tried first, and the authorization-derived key is used if
            // they are missing or if their decryption returns null.
            if (accessIv != null && accessKey != null) {
                //第一次尝试
                Log.i(TAG, "使用accessKey解密");
                decryptedBytes = AesUtils.aesDecrypt(cryptControlData, accessKey, accessIv);
                //如果密钥不正确，密钥使用授权码生成的解密密钥重试
                if (decryptedBytes == null) {
                    if (authorization != null) {
                        String[] accessKeyIv = getAccessKeyIvFromAuthorization(authorization);
                        Log.i(TAG, "使用授权码生成的密钥解密");
                        decryptedBytes = AesUtils.aesDecrypt(cryptControlData, accessKeyIv[0], accessKeyIv[1]);
                    }
                }
            } else {
                if (authorization != null) {
                    String[] accessKeyIv = getAccessKeyIvFromAuthorization(authorization);
                    Log.i(TAG, "使用授权码生成的密钥解密");
                    decryptedBytes = AesUtils.aesDecrypt(cryptControlData, accessKeyIv[0], accessKeyIv[1]);
                }
            }

            Log.i(TAG, "" + WhrEncryptUtils.bytesToHexString(decryptedBytes));

            //把控制数据连接到有效载荷前面
            byte[] controlDataBytes = ByteArrayUtils.subBytes(firstDecryptedBytes, 0, controlDataPosition);
            byte[] lastResult = null;

            // If no key worked or none was available, lastResult stays null and the callback
            // receives null.
            if (decryptedBytes != null) {
                lastResult = ByteArrayUtils.concat(controlDataBytes, decryptedBytes);
            }
            callback.receiveEvent(host, port, lastResult);
        }
    }

    /**
     * Example: a 36-character value with four hyphens leaves 32 characters, split into a
     * 16-character key and a separate 16-character IV; fewer than 16 characters left after
     * removing hyphens makes substring throw.
     */
    private String[] getAccessKeyIvFromAuthorization(String _authorization) {

        String[] result = new String[2];
        String accessPara = _authorization;
        accessPara = accessPara.replace("-", "");
        String secretKey = accessPara.substring(0, 16);
        String iv = accessPara.substring(accessPara.length() - 16, accessPara.length());
        result[0] = secretKey;
        result[1] = iv;
        return result;
    }

    /**
     * Uses the user id stored by connect or by the last six-argument send.
     */
    public void sendBinary(String host, String accessKey,String accessIv,final String targetId, final byte[] data) {    this.sendBinary(host,user_id,accessKey,accessIv,targetId,data);
    }


    public void sendBinary(String host, String user_id,String accessKey,String accessIv,final String targetId, final byte[] data) {
        // Null or empty key and IV arguments keep the values from earlier calls, while user_id is
        // always overwritten, even with null.
        if(accessKey!=null&&!accessKey.equals(""))this.accessKey=accessKey;
        if(accessIv!=null&&!accessIv.equals(""))this.accessIv=accessIv;
        this.user_id=user_id;
        byte[] sendData=WhrHexDataAnalysis.encrypt(WhrPublicConstants.WhrProtocalType.UserId2,user_id,targetId,"",data,this.accessKey,this.accessIv);
        // The status string returned by SocketPoolImpl.sendBinary is discarded, so send failures
        // are not reported to the caller.
        SocketPoolImpl.sendBinary(host, sendData);
    }

}
