/*
 * Keeps one shared client that holds a list of known devices keyed by MAC, a selected target
 * device and a single Netty TCP connection to a control server. Device records arrive as
 * DeviceInfo objects or as JSON in several shapes and are merged into prdDevices by MAC.
 * setTargetMac then picks the entry whose access key and IV are used for sending. connect() builds
 * an event loop with the pipeline from NettyClientInitializer, starts NettyHeartbeat on success
 * and routes failures, like channel closes reported by NettyClientHandler, into reconnect(), which
 * counts down reconnectNum before giving up. Outgoing payloads go through sendMsgToServer, which
 * encrypts them according to deviceMode and hands them to sendRawData; deviceMode must be set
 * before connect() or sendMsgToServer().
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.ByteArrayUtils;
import com.cn.ralrivia.commonutils.StringUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.ralrivia.whrsocket.WhrHexDataAnalysis;
import com.cn.sylaren.app.smartsocket.utils.SmartSocketCoreConstants;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.UserInfo;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NettyClient {
    /**
     * Host part only; setControlUrl moves any ":port" suffix into controlPort.
     */
    String controlUrl;
    int controlPort;
    UserInfo userInfo;
    WhrPublicConstants.DEVICE_MODE deviceMode;

    /**
     * Holds a position in prdDevices, not a MAC, so removing or replacing entries does not update
     * it. sendMsgToServer checks it against the list size; getTargetDevice does not.
     */
    int deviceIndexInList  = -1;                            //指定值，便于取到当前操作的设备对象用
    /**
     * Holds at most one entry per MAC as long as entries are added through insertPrdDevice;
     * setPrdDevices swaps in the caller's list as is.
     */
    List<DeviceInfo> prdDevices = new ArrayList<DeviceInfo>();


    private EventLoopGroup group;
    NettyListener nettyListener;
    /**
     * Assigned only in connect()'s success listener; sendRawData writes to it only while isConnect
     * is also true.
     */
    private Channel channel;
    /**
     * Set true by a successful connect and by NettyClientHandler.channelActive, false on failure,
     * disconnect and channelInactive. connect() opens nothing while it is true.
     */
    boolean isConnect = false;
    /**
     * Retries left; getInstance starts it at RECONNECT_TRY_COUNT and disconnect() sets it to 0.
     */
    int reconnectNum ;
    private boolean reconnecting; // set by reconnect() for the connect() it makes

    public String getControlUrl() {
        return controlUrl;
    }

    public void setControlUrl(String controlUrl) {
        String url = controlUrl;
        if (controlUrl.contains(":")){
            String[] array = controlUrl.split(":");
            this.controlUrl = array[0];
            if(array.length > 1 && StringUtils.isInteger(array[1])){
                this.controlPort = Integer.parseInt(array[1]);
            }
        }else{
            this.controlUrl = url;
        }
    }

    public int getControlPort() {
        return controlPort;
    }

    public void setControlPort(int controlPort) {
        this.controlPort = controlPort;
    }


    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Changed only by setTargetMac when a match is found; sendMsgToServer turns null into "".
     */
    String targetMac = null;
    public String getTargetMac() {
        return targetMac;
    }

    public int getDeviceIndexInList() {
        return deviceIndexInList;
    }

    public void setDeviceIndexInList(int deviceIndexInList) {
        this.deviceIndexInList = deviceIndexInList;
    }

    public List<DeviceInfo> getPrdDevices() {
        return prdDevices;
    }

    /**
     * Keeps the given list object itself and leaves deviceIndexInList unchanged.
     */
    public void setPrdDevices(List<DeviceInfo> prdDevices) {
        this.prdDevices = prdDevices;
    }

    public NettyListener getNettyListener() {
        return nettyListener;
    }

    public void setNettyListener(NettyListener nettyListener) {
        this.nettyListener = nettyListener;
    }

    public boolean isConnect() {
        return isConnect;
    }

    /**
     * Called by NettyClientHandler when the channel becomes active or inactive.
     */
    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    public int getReconnectNum() {
        return reconnectNum;
    }

    public void setReconnectNum(int reconnectNum) {
        this.reconnectNum = reconnectNum;
    }

    public WhrPublicConstants.DEVICE_MODE getDeviceMode() {return deviceMode;}
    public void setDeviceMode(WhrPublicConstants.DEVICE_MODE deviceMode) {this.deviceMode = deviceMode;}

    private static NettyClient _instance;

    /**
     * Creates the shared instance on first call and starts its retry budget at
     * RECONNECT_TRY_COUNT; connect() and the success listener write that budget through _instance.
     */
    public static NettyClient getInstance() {
        if(null==_instance){
            _instance=new NettyClient();
            _instance.reconnectNum = SmartSocketCoreConstants.RECONNECT_TRY_COUNT;
        }
        return _instance;
    }

    /**
     * 添加已落地到设备列表
     * @param preDevice
     */
    public boolean insertPrdDevice(DeviceInfo preDevice){

        // Looks for the first entry with the same MAC, skipping null entries.
        int sameInfo = -1;// 相同mac设备的下标
        for(int i=0;i<prdDevices.size();i++){
            DeviceInfo t = prdDevices.get(i);
            if(t == null){
                System.err.println("(NettyClient insertPrdDevice) prd device mac is null");
                continue;
            }
            if(t.getMac().equals(preDevice.getMac())){
                sameInfo = i;
                break;
            }
        }

        // On a match, copies keys, ids, platform fields, location and control address onto the
        // stored object, keeping its MAC and identity, and returns false; otherwise appends
        // preDevice itself and returns true.
        if(sameInfo > -1){
            prdDevices.get(sameInfo).setAccessKey(preDevice.getAccessKey());
            prdDevices.get(sameInfo).setAccessIv(preDevice.getAccessIv());
            prdDevices.get(sameInfo).setDeviceDescription(preDevice.getDeviceDescription());
            prdDevices.get(sameInfo).setDeviceId(preDevice.getDeviceId());
            prdDevices.get(sameInfo).setPcbPlatformId(preDevice.getPcbPlatformId());
            prdDevices.get(sameInfo).setBindMainUser(preDevice.getBindMainUser());
            prdDevices.get(sameInfo).setSupplierId(preDevice.getSupplierId());
            prdDevices.get(sameInfo).setPcbPlatformModelVersion(preDevice.getPcbPlatformModelVersion());
            prdDevices.get(sameInfo).setModelId(preDevice.getModelId());
            prdDevices.get(sameInfo).setLatitude(preDevice.getLatitude());
            prdDevices.get(sameInfo).setLongitude(preDevice.getLongitude());
            prdDevices.get(sameInfo).setPcbPlatformModelLow(preDevice.getPcbPlatformModelLow());
            prdDevices.get(sameInfo).setPcbPlatformModelHigh(preDevice.getPcbPlatformModelHigh());
            prdDevices.get(sameInfo).setControlPort(preDevice.getControlPort());
            prdDevices.get(sameInfo).setControlIp(preDevice.getControlIp());

            return false;
        }else{

            prdDevices.add(preDevice);
            return true;
        }
    }
    /**
     * Converts each element through insertJSPrdDevice and returns true whether elements were added
     * or merged.
     */
    public boolean insertPrdDevice(JSONArray list){
        for(int i=0;i<list.size();i++){
            JSONObject t = list.getJSONObject(i);

            insertJSPrdDevice(t);
        }
        return true;
    }
    /**
     * Reads one snake_case list item. device_description is stored as a string and read again as
     * an object for control_cloud_url, so if either level is missing a NullPointerException is
     * thrown.
     */
    private boolean insertJSPrdDevice(JSONObject t){
        DeviceInfo dt = new DeviceInfo();
        dt.setDeviceDescription(t.getString("device_description"));
        dt.setAccessKey(t.getString("accessKey"));
        dt.setAccessIv(t.getString("accessIv"));
        dt.setDeviceId(t.getString("id"));

        UserInfo mainUser = new UserInfo();
        mainUser.setUserId(t.getString("user_id"));
        dt.setBindMainUser(mainUser);

        JSONObject js_deviceControl = t.getJSONObject("device_description").getJSONObject("control_cloud_url");
        // fastjson's getIntValue yields 0 when "port" is absent.
        dt.setControlPort(js_deviceControl.getIntValue("port"));
        dt.setControlIp(js_deviceControl.getString("ip"));

        dt.setModelId(t.getString("model_id"));
        dt.setMac(t.getString("mac_addr"));

        // True when the device was new, false when it was merged into an existing entry.
        return insertPrdDevice(dt);
    }

    /**
     * 把一个json数据总体插入到prd device列表中
     * @param device
     * @return
     */
    public boolean insertPrdDevice(JSONObject device){

        // Reads camelCase fields at the top level and the description under prdModels; a missing
        // prdModels throws NullPointerException. modelId, latitude and longitude are not read, so
        // on a MAC match the stored values are replaced by those of a fresh DeviceInfo.
        JSONObject js_prdModel = device.getJSONObject("prdModels");
        DeviceInfo dt = new DeviceInfo();
        dt.setDeviceDescription(js_prdModel.getString("deviceDescription"));
        dt.setAccessKey(device.getString("accessKey"));
        dt.setAccessIv(device.getString("accessIv"));
        dt.setDeviceId(device.getString("deviceId"));
        dt.setPcbPlatformId(device.getString("pcbPlatformId"));

        UserInfo mainUser = new UserInfo();
        mainUser.setUserId(device.getString("userId"));
        dt.setBindMainUser(mainUser);

        dt.setPcbPlatformModelVersion(device.getString("pcbPlatformModelVersion"));
        dt.setPcbPlatformModelLow(device.getString("pcbPlatformModelLow"));
        dt.setPcbPlatformModelHigh(device.getString("pcbPlatformModelHigh"));

        JSONObject js_deviceControl = js_prdModel.getJSONObject("deviceDescription").getJSONObject("control_cloud_url");
        dt.setControlPort(js_deviceControl.getIntValue("port"));
        dt.setControlIp(js_deviceControl.getString("ip"));

        dt.setMac(device.getString("macAddr"));

        return insertPrdDevice(dt);
    }
    /**
     * 添加已落地到设备列表,用于 rows 列表
     * @param jsonstr
     */
    public boolean insertPrdDevice(String jsonstr) {
        // Expected shape: {"d":{"Table":{"rows":[{"prdDevices":{...}}]}}}. Returns true as soon as
        // rows exists, even when empty. Any missing level returns false and leaves the list
        // unchanged; a row without prdDevices returns false after the rows before it.
        boolean ret = false;
        JSONObject t = JSONObject.parseObject(jsonstr);
        if(t !=null) {
            JSONObject d = t.getJSONObject("d");
            if(d != null) {
                JSONObject Table = d.getJSONObject("Table");
                if (Table != null) {
                    JSONArray rows = Table.getJSONArray("rows");
                    if (rows != null) {
                        for(int i=0;i<rows.size();i++){
                            JSONObject js_row = rows.getJSONObject(i);
                            JSONObject js_prdDevice = js_row.getJSONObject("prdDevices");
                            if (js_prdDevice == null) {
                                return false;
                            }
                            // Whether each row added or merged a device is not kept; only reaching
                            // the end of rows sets the result.
                            insertPrdDevice(js_prdDevice);
                        }
                        ret = true;
                    }
                }
            }
        }
        return  ret;
    }
    /**
     * 移除设备
     * @param mac
     */
    public boolean removePrdDevice(String mac){
        // Removes only the first entry with this MAC. deviceIndexInList is left as is, so removing
        // an entry at or before it changes which device getTargetDevice returns.
        Iterator<DeviceInfo> it = prdDevices.iterator();
        boolean ret = false;
        while(it.hasNext()){
            DeviceInfo temp = it.next();
            if(temp.getMac().equals(mac)){
                it.remove();
                ret = true;
                break;
            }
        }
        return ret;
    }
    /**
     * 检查该设备是否已经插入到列表中
     * @param mac
     * @return
     */
    public boolean isExistsPrdDevice(String mac){
        // Same MAC match as removePrdDevice, without changing the list.
        Iterator<DeviceInfo> it = prdDevices.iterator();
        boolean ret = false;
        while(it.hasNext()){
            DeviceInfo temp = it.next();
            if(temp.getMac().equals(mac)){
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * 设置要操作的管理目标（设备）mac，设置后，所有动作均会更改该目标
     * 该方法内会处理所有关联accessKey和accessIv的动作
     * @param mac
     */
    public void setTargetMac(String mac){
        // Cleared first so a null, empty or unknown MAC leaves no selection, while targetMac keeps
        // its previous value. For example, with list [A, B], setTargetMac("B") gives index 1.
        deviceIndexInList = -1;
        for(int i=0;i<prdDevices.size();i++){
            DeviceInfo dt = prdDevices.get(i);
            if(mac!=null && dt.getMac().equals(mac) && !mac.equals("")){
                targetMac = mac;
                deviceIndexInList = i;
                break;
            }
        }

        if(deviceIndexInList==-1){
            System.err.println("when set target mac but neither accessKey or accessIv");
        }
    }

    public DeviceInfo getTargetDevice(){
        // Returns null when no target is selected.
        return deviceIndexInList > -1 ? prdDevices.get(deviceIndexInList) : null;
    }


    /**
     * 连接服务器
     */
    public synchronized NettyClient connect() throws WhrNettyException {
        // Each explicit connect restores the full retry budget; one made by reconnect() keeps the
        // retries that are left.
        if (!reconnecting) {
            _instance.reconnectNum = SmartSocketCoreConstants.RECONNECT_TRY_COUNT;
        }
        reconnecting = false;
        // Both checks run before the connected check, so they throw even when already connected.
        if(deviceMode == null){
            throw new WhrNettyException("in NettyClient: deviceMode not set" ,0);
        }
        // MOBILEV2 needs a userId because the blank query sent on connect is addressed by
        // userInfo.getUserId().
        if(deviceMode.equals(WhrPublicConstants.DEVICE_MODE.MOBILEV2) && (userInfo == null || userInfo.getUserId() == null)){
            throw new WhrNettyException("in NettyClient:user或userId is null , cant connect to server." ,1);
        }
        // When already connected, returns this without opening a second channel. Each attempt
        // makes a new NioEventLoopGroup, and disconnect() shuts the previous one down.
        if (!isConnect) {
            group = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap()
                    .group(group)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .channel(NioSocketChannel.class)
                    .handler(new NettyClientInitializer(nettyListener));

            try {

                System.out.println("in NettyClient: connect to server:" + controlUrl + ":" + controlPort);
                // sync() waits for the attempt and rethrows its failure cause, which lands in the
                // catch block.
                bootstrap.connect(controlUrl, controlPort).addListener((ChannelFuture channelFuture) ->{
                    if(channelFuture.isSuccess()){
                        //重连次数重置
                        _instance.reconnectNum = SmartSocketCoreConstants.RECONNECT_TRY_COUNT;
                        isConnect = true;

                        channel = channelFuture.channel();

                        System.out.println("in NettyClient: connect future success,deviceMode="+deviceMode);
                        // Only MOBILEV2 sends a query right after connecting; it runs on the event
                        // loop thread inside this listener.
                        if(deviceMode == WhrPublicConstants.DEVICE_MODE.MOBILEV2){
                            System.out.println("in NettyClient: send state when connect");

                            /**
                             * 连接成功后就发送的请求
                             */
                            authenticData();
                        }
                        // A repeat start() while the heartbeat runs only logs, so reconnecting
                        // does not stack schedulers.
                        NettyHeartbeat.start();

                    }else{
                        isConnect = false;
                    }
                }).sync();
            } catch (Exception e) {

                // reconnect() runs on this thread, sleeping and nesting further connect() calls
                // while retries remain. The caller gets a WhrNettyException either way: from here
                // when a retry succeeded or the wait was interrupted, or from the innermost
                // attempt when retries ran out.
                isConnect = false;
                nettyListener.onServiceStatusConnectChanged(SmartSocketCoreConstants.STATUS.STATUS_CONNECT_ERROR);
                NettyHeartbeat.shutdown();

                reconnect();
                if(e==null){
                    throw new WhrNettyException("netty Exception e is null",0);
                }else{
                    throw new WhrNettyException("netty Exception"+e.toString(),0);
                }
            }
        }

        return this;
    }

    /**
     * 断开服务器
     */
    public void disconnect() {
        // Zeroing the count means that reconnect(), when called from
        // NettyClientHandler.channelInactive as the channel closes, takes the give-up branch
        // instead of retrying.
        isConnect = false;
        reconnectNum = 0;
        if (group != null) {
            group.shutdownGracefully();
        }
        NettyHeartbeat.shutdown();
    }

    /**
     * 重新连接
     */
    public void reconnect() throws WhrNettyException {

        // Waits RECONNECT_INTERVAL before tearing down and reopening; an interrupt ends the
        // retries. disconnect() zeroes reconnectNum, so the retries left are put back for the
        // connect() that follows.
        if (reconnectNum > 0 && !isConnect) {
            // Decremented before the wait, so the log shows the retries left after this one.
            reconnectNum--;
            try {
                Thread.sleep(SmartSocketCoreConstants.RECONNECT_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            System.out.println("in NettyClient: reconnect,reduce count="+reconnectNum);
            int left = reconnectNum;
            disconnect();
            reconnectNum = left;
            reconnecting = true;
            connect();
        } else {
            // Also reached while isConnect is true. The count is restored for a later explicit
            // connect, and the listener is told STATUS_NEVER_RETRY.
            reconnectNum = SmartSocketCoreConstants.RECONNECT_TRY_COUNT;
            disconnect();
            nettyListener.onServiceStatusConnectChanged(SmartSocketCoreConstants.STATUS.STATUS_NEVER_RETRY);
            //不需要再重新连接
            NettyHeartbeat.shutdown();
        }
    }


    private void authenticData() throws WhrNettyException{        //连接后发送空查询

        // The callback only forwards to the superclass; the send result is not acted on.
        WhrCallbackContext callback = new WhrCallbackContext(){
            public void success(String message) {
                super.success(message);
            }
            public void error(String message) {
                super.error(message);
            }
        };

        sendBlankQuery(callback);
    }

    public boolean sendBlankQuery(WhrCallbackContext callbackContext) throws WhrNettyException {
        // Goes through sendMsgToServer like any payload, so it is encrypted and addressed to the
        // current target.
        String blankQuery = "1a03";

        byte[] result = WhrEncryptUtils.hexStringToBytes(blankQuery.replace(" ",""));
        return sendMsgToServer(result, callbackContext);
    }


    /**
     * 发送hex传输格式的字符串数据
     * @param data
     * @param callbackContext
     */
    public boolean sendHexStringToServer(String data,WhrCallbackContext callbackContext){
        // Spaces are removed before hex decoding, e.g. "1a 03" becomes "1a03". Null data, or a
        // WhrNettyException when deviceMode is unset, results in false instead of an exception.
        try {
            if (data == null) {
                System.err.println("send data is null");
            }else{
                return sendMsgToServer(WhrEncryptUtils.hexStringToBytes(data.replace(" ","")),callbackContext);
            }

        } catch (WhrNettyException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 生成数据后直接发送数据到服务器
     * @param data
     */
    public boolean sendMsgToServer(byte[] data,WhrCallbackContext callbackContext) throws WhrNettyException {
        if(deviceMode ==null){
            throw new WhrNettyException("in NettyClient: deviceMode not set", 0);
        }
        System.out.println("in NettyClient: deviceMode="+deviceMode);
        byte[] result;
        boolean ret = false;
        String accessKey = null;
        String accessIv = null;

        // Key and IV come from the selected entry only when its index is inside the list;
        // otherwise they stay null.
        if(deviceIndexInList > -1 && prdDevices.size() > deviceIndexInList){
            accessKey = prdDevices.get(deviceIndexInList).getAccessKey();
            accessIv = prdDevices.get(deviceIndexInList).getAccessIv();
        }

        // ret starts as the connection check and stays the result unless encryption returns null.
        ret =  channel != null && isConnect;
        if (!ret) {
            System.err.println("channel is null or not connect when send data");
        }else{
            if(targetMac==null){
                targetMac="";
            }

            // DEVICE mode requires key and IV and addresses the frame by targetMac; the
            // empty-target check only logs, and encryption still runs.
            if(deviceMode.equals(WhrPublicConstants.DEVICE_MODE.DEVICE)){

                if(accessKey==null){
                    System.err.println("in NettyClient: decrypt data error,accessKey is null");
                    return false;
                }
                if(accessIv==null){
                    System.err.println("in NettyClient: decrypt data error,accessIv is null");
                    return false;
                }
                if(targetMac == null || targetMac.equals("")){
                    System.err.println("send data from device,target should not be empty,please call setTarget()");
                }

                result = WhrHexDataAnalysis.encrypt(WhrPublicConstants.WhrProtocalType.Mac,targetMac,null,"",data,accessKey,accessIv);


            }else if(deviceMode.equals(WhrPublicConstants.DEVICE_MODE.MOBILEV2)){                          // 移动v2 使用 start & targetMac & device's key&iv
                    // Mobile modes use userId as source and targetMac as destination, with a
                    // missing key or IV passed as "", so they can send without a selected device;
                    // userInfo must be non-null here.
                    result = WhrHexDataAnalysis.encrypt(WhrPublicConstants.WhrProtocalType.UserId2,userInfo.getUserId(),targetMac,"",data,accessKey==null?"":accessKey,accessIv==null?"":accessIv);

            }else if(deviceMode.equals(WhrPublicConstants.DEVICE_MODE.MOBILEV1)){                          // 移动v1 使用 start & targetMac & device's key&iv
                result = WhrHexDataAnalysis.encrypt(WhrPublicConstants.WhrProtocalType.UserId,userInfo.getUserId(),targetMac,"",data,accessKey==null?"":accessKey,accessIv==null?"":accessIv);
            }else{
                if(accessKey==null){
                    System.err.println("in NettyClient: decrypt data error,accessKey is null");
                    return false;
                }
                if(accessIv==null){
                    System.err.println("in NettyClient: decrypt data error,accessIv is null");
                    return false;
                }

                result = WhrHexDataAnalysis.encrypt(WhrPublicConstants.WhrProtocalType.Mac,userInfo.getUserId(),targetMac,"",data,accessKey==null?"":accessKey,accessIv==null?"":accessIv);
            }

            // A null result sets ret false, so nothing is written and the method returns false.
            if(result !=null){
                // 去除包装的前两字节长度码
                result = ByteArrayUtils.subBytes(result,2,result.length-2);

            }else{
                System.err.println("in NettyClient: encry data error,byte[] is:" + WhrEncryptUtils.bytesToHexString(result));
                ret = false;
            }
            System.out.println("in NettyClient: prepare send byte[] is:" + WhrEncryptUtils.bytesToHexString(result));

            // True means the write was queued; its outcome reaches callbackContext later.
            if(ret){
                sendRawData(result,callbackContext);
            }
        }

        return ret;
    }

    /**
     * Sends bytes without encryption, as the heartbeat does; the pipeline's LengthFieldPrepender
     * still adds the two-byte length. When not connected, only logs, and callbackContext is never
     * called.
     */
    public void sendRawData(byte[] result,WhrCallbackContext callbackContext){
        boolean flag = channel != null && isConnect;
        if (!flag) {
            System.err.println("channel is null or not connect when send data");
        }else {
            // copiedBuffer copies the array, so the caller may reuse it after this call.
            ByteBuf bbuf = Unpooled.copiedBuffer(result);
            // Runs on the event loop thread when the write completes; callbackContext must be
            // non-null.
            channel.writeAndFlush(bbuf).addListener((Future<? super Void> future1) ->{
                if( future1.isSuccess() ){
                    System.out.println("in NettyClient: send data successful");
                    callbackContext.success("send data success");
                }else{
                    System.err.println("in NettyClient: send data failure");
                    callbackContext.error("send data error");
                }
            });

        }
    }
}
