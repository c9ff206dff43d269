/*
 * Binds a freshly provisioned device to the user's account, then sends the device its cloud
 * settings over the local network. The constructor captures the device MAC, the user
 * authorization, the model, the location and the brand. GetModelAndBind first asks PrdModels for
 * bind data and appends the MAC to it. It then builds a JSON access payload from the returned key
 * and IV plus the server URLs, encrypts it with AES, and sends it over TCP to the device's local
 * IP. The device's reply bytes are uploaded as PCB info through PrdDevices, and only after that
 * upload succeeds does the caller's callback receive the combined result.
 */
package com.cn.sylaren.app.smartlink;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.app.utils.SmartLinkConstants;
import com.cn.sylaren.app.utils.SocketUtils;
import com.cn.sylaren.app.utils.SystemUtils;
import com.cn.sylaren.iot.cloud.PrdDevices;
import com.cn.sylaren.iot.cloud.PrdModels;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.UserInfo;

public class SmartLinkBind {

    private String TAG = SmartLinkBind.class.getSimpleName();
    private Context context;
    private String info_url;
    private String mac;
    private String authorization;
    private String modelId;
    private String latitude;
    private String longitude;
    private String brandId;

    public SmartLinkBind(Context _context, String _mac, String _info_url, String _authorization, String _modelId, String _latitude, String _longitude, String _brandId) {
        context = _context;
        mac = _mac;
        info_url = _info_url;
        authorization = _authorization;
        modelId = _modelId;
        latitude = _latitude;
        longitude = _longitude;
        brandId = _brandId;
    }

    /**
     * Maps a one-character string through a fixed substitution table and returns an empty string
     * for any input outside the table. Its outputs feed only the key and IV strings assembled in
     * GetModelAndBind. A null argument throws NullPointerException.
     */
    private String analysis(String str) {
        String result = "";

        if (str.equals("q")){
            result="p";
        }else if (str.equals("h")){
            result="f";
        }else if (str.equals("n")){
            result="v";
        }else if (str.equals("o")){
            result="w";
        }else if (str.equals("j")){
            result="F";
        }else if (str.equals("!")){
            result="+";
        }else if (str.equals("@")){
            result="_";
        }else if (str.equals("#")){
            result=")";
        }else if (str.equals("$")){
            result="*";
        }else if (str.equals("%")){
            result="&";
        }else if (str.equals("*")){
            result="$";
        }
        return result;
    }

    /**
     * Asynchronous: the outcome reaches callback only from inside the nested PrdModels and
     * PrdDevices callbacks, never on return.
     */
    public void GetModelAndBind( final String ip , final String control_url , final WhrCallbackContext callback) {

        PrdModels.getModelAndBind( this.authorization, this.mac, this.modelId, "", this.latitude, this.longitude, this.brandId,
            new WhrCallbackContext() {
                @Override
                public void success(final String resultBind) {

                    // The sentinel replies are checked in this order: null, the literal array
                    // ["Timeout"], "server error", then the empty string. Each maps to its own
                    // error text, and the comparisons ignore case.
                    if(resultBind==null){
                        Log.e(TAG, "GetModelAndBind_V2 return null");
                        callback.error("server error,receive null");
                    }else if(resultBind.equalsIgnoreCase("[\"Timeout\"]")){
                        Log.e(TAG, "GetModelAndBind_V2 return Timeout");
                        callback.error("time out");
                    }else if(resultBind.equalsIgnoreCase("server error")){
                        Log.e(TAG, "GetModelAndBind_V2 return Server Error");
                        callback.error("server error");
                    }else if(resultBind.equalsIgnoreCase("")){
                        Log.e(TAG, "GetModelAndBind_V2 return Empty,check authorization.");
                        callback.error("server error,receive string empty");
                    }else{
                        Log.i(TAG, "GetModelAndBind_V2 return responseBody=" + resultBind);
                        String plainKey = null;
                        String iv = null;
                        String msg = "";
                        try {
                            // The reply must be a JSON array whose elements 2 and 3 hold the key
                            // and the IV. After the MAC is appended, msg is the serialized array
                            // with the MAC last. For example, [a,b,k,v] becomes [a,b,k,v,"mac"],
                            // and it is later returned to the caller.
                            JSONArray newModel = JSONArray.parseArray(resultBind);
                            //原始数据拼参数
                            String content = newModel.getString(0);
                            // if fail return string only
                            if (content != null && content.equals("WrongBrand")) {
                                // This early return, like the one in the catch below, skips
                                // super.success at the end of this method.
                                callback.error(content);
                                return;
                            }
                            newModel.add(mac);

                            plainKey = newModel.getString(2);
                            iv = newModel.getString(3);
                            msg = newModel.toString();
                        } catch (Exception e) {
                            // Reached when the body does not parse as a JSON array; the caller
                            // gets an error and no socket is opened.
                            Log.e(TAG, "server error,parse JSON error");
                            callback.error("server error,parse JSON error");
                            return;
                        }

                        Log.i(TAG, "TcpSocket: ip=" + ip + " port = " + SmartLinkConstants.FIX_AP_TCP_PORT);
                        // Connects to the device's local IP on the fixed AP TCP port, not to the
                        // cloud.
                        final SocketUtils socket = new SocketUtils(ip, SmartLinkConstants.FIX_AP_TCP_PORT);

                        int f = 3;
                        // Carries the cloud-issued key and IV, both server URLs, and the
                        // up-command value. SystemUtils.getUpCmd is inserted without quotes, so it
                        // must already be a valid JSON value.
                        String _access ="{\"key\":\""+plainKey+"\",\"iv\":\""+iv+"\",\"server\":\""+control_url+"\",\"upcmd\":"+SystemUtils.getUpCmd(context)+",\"infoServer\":\""+info_url+"\"}";
                        byte[] access = _access.getBytes();

                        // the AES key and IV for the device channel are assembled at runtime
                        String key = 92 + "h";
                        String iv_key = "va" + f + "*&f" + 2;
                        iv_key += analysis("n")+analysis("j");
                        iv_key += analysis("n")+analysis("o");
                        iv_key += analysis("h")+"e"+analysis("h");
                        iv_key += "oi";

                        byte[] encrypt = AesUtils.aes_encrypt(access, key+"2893"+"#("+analysis("$")+analysis("*")+"unk"+analysis("q")+"q", iv_key);

                        Log.i(TAG, "prepare socket send and read and close");
                        // Sends the ciphertext, reads the device's reply and closes the socket in
                        // one call; the socket is not used again afterward.
                        byte[] result = socket.sendAndReadAndClose(encrypt);
                        Log.w(TAG, "socket may timeout,please attention if this line be called.");
                        //uplaod WHR Data
                        final String msg1=msg;
                        try {
                            DeviceInfo deviceInfo = new DeviceInfo();
                            deviceInfo.setMac(mac);
                            // Reply bytes 1 to 4 become the PCB platform id, model high, model low
                            // and model version. Each is stored as the decimal text of a signed
                            // Java byte, so 0xC8 becomes "-56". A null or too-short reply throws
                            // here and is reported as "server error".
                            deviceInfo.setPcbPlatformId(result[1]+"");
                            deviceInfo.setPcbPlatformModelHigh(result[2]+"");
                            deviceInfo.setPcbPlatformModelLow(result[3]+"");
                            deviceInfo.setPcbPlatformModelVersion(result[4]+"");
                            UserInfo userInfo = new UserInfo();
                            userInfo.setAuthorization(authorization);
                            deviceInfo.setBindMainUser(userInfo);
                            PrdDevices.updatePCBInfoByMac(deviceInfo, new WhrCallbackContext() {
                                @Override
                                public void success(String message) {
                                    // Defaults to the string "null". If the response parses but
                                    // has no extObject field, getString returns null, and the
                                    // concatenation below still prints null.
                                    String extModelSubversion = "null";
                                    try {
                                        JSONObject newModel = JSONObject.parseObject(message);
                                        extModelSubversion = newModel.getString("extObject");
                                    }catch(Exception e) {
                                        callback.error("server error");
                                        return;
                                    }
                                    // Reply byte 0, the bind array and extObject are joined raw.
                                    // For example, byte 1, msg1 ["a","b","k","v","m"] and
                                    // extObject {"s":2} give [1,["a","b","k","v","m"],{"s":2}].
                                    String resultStr = "["+result[0]+","+msg1+","+extModelSubversion+"]";
                                    callback.success(resultStr);
                                    super.success(message);
                                }
                                @Override
                                public void error(String message) {
                                    // An upload failure goes only to the base class; the caller's
                                    // callback is not called in this case.
                                    super.error(message);
                                }
                            });
                        } catch (Exception e) {
                            callback.error("server error");
                        }
                    }
                    // Runs after every branch above that does not return early, including the
                    // sentinel error branches. So the base class sees success whenever any bind
                    // reply arrived.
                    super.success(resultBind);
                }

                @Override
                public void error(String message) {
                    // A failed bind request is forwarded only to the base class; the caller's
                    // callback receives nothing.
                    super.error(message);
                }
            }
        );
    }

}
