/*
 * Classifies a scanned QR string and reports a JSON result through the callback. Checks run in
 * this order: null input, a WeChat link, a share link carrying verifycode and deviceId (rewritten
 * into share JSON), JSON share text, and finally device codes matched by a URL regex or a plain
 * regex. Anything unrecognized goes to error with type "unknown". Device codes return mac, type,
 * model, brand and PCB fields directly. If needProductDetail is set, the model is fetched from
 * PrdModels instead and the mac and a type derived from pairing are added.
 */
package com.cn.sylaren.app.smartlink;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.cloud.PrdModels;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhrQrcode {

    public static void analysisQrcode(String url, String qrcode, boolean needProductDetail, final WhrCallbackContext callbackContext) {

        if (qrcode == null) {
            JSONObject newModel = new JSONObject();
            try {
                newModel.put("type", "unknown");
            } catch (JSONException e) {

                e.printStackTrace();
            }
            callbackContext.error(newModel.toString());
            return;
        }
        // A WeChat code is reported through error, so callers must read type to tell it from a
        // real failure.
        if (qrcode.indexOf("http://weixin.qq.com") > -1) {
            //wechat code for device login
            JSONObject newModel = new JSONObject();
            try {
                newModel.put("type", "wechat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.error(newModel.toString());
            return;
        }
        String qrcode_caculated = qrcode;
        if (qrcode.indexOf("verifycode") > -1 && qrcode.indexOf("deviceId") > -1) {
            Pattern pattern = Pattern.compile("https?://[^/]*/d/\\?m=[0-9a-z]{1,32}\\b&verifycode=(.*)&deviceId=([0-9a-z]*)$");
            Matcher matcher = pattern.matcher(qrcode);
            if (!matcher.find()) {
                JSONObject newModel = new JSONObject();
                try {
                    newModel.put("type", "unknown");
                } catch (JSONException e) {

                    e.printStackTrace();
                }
                callbackContext.error(newModel.toString());
                return;
            } else {
                qrcode_caculated = String.format("{\"message\":\"%s;%s\",\"success\":true}", matcher.group(1), matcher.group(2));
            }
        }

        // Share text must start with "{". The message is split on ";" into token and deviceId. A
        // null message, or one without ";", throws and is reported as unknown.
        if (qrcode_caculated.indexOf("{") == 0) {
            //device share;
            try {

                JSONObject newModel = JSONObject.parseObject(qrcode_caculated);
                newModel.put("type", "share");
                String message = newModel.getString("message");

                String[] messages = message.split(";");
                newModel.put("token", messages[0]);
                newModel.put("deviceId", messages[1]);
                callbackContext.success(newModel.toString());

            } catch (Exception e) {
                JSONObject newModel = new JSONObject();
                try {
                    newModel.put("type", "unknown");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                callbackContext.error(newModel.toString());

            }
            return;
        }
        //device account;
        qrcode_caculated = qrcode_caculated.replace("_", "#");
        Boolean hasUrl = qrcode_caculated.indexOf("http://") == 0 || qrcode_caculated.indexOf("https://") == 0;
        //the regex including http:// or https://
        Pattern reg = null;
        if (hasUrl) {
            reg = Pattern.compile("(https?://[^/]*/d/\\?m=)([a-z0-9]{1,32}\\b)+(&d=(\\d))?(#([A-Za-z0-9]{12}))?\\b(#(\\d*))?(&t=(\\d))?(&b=(\\d))?");
        } else {
            //the regex not including http:// or https://
            reg = Pattern.compile("([A-Za-z0-9]{12,})?#?(whirlpool|diqua|sanyo|royalstar)?#?(washer|fridge|microwave)?\\b#?\\b(\\d+)?\\b#?([a-z0-9\\-]*)?");
        }

        Matcher matcher = reg.matcher(qrcode_caculated);
        if (!matcher.find()) {
            JSONObject newModel = new JSONObject();
            try {
                newModel.put("type", "unknown");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.error(newModel.toString());
            return;
        }
        String mac;
        String type = null;
        String modelName;
        String modelId;
        String pcbPlatformId;
        int brandId = 0;
        if (hasUrl) {
            mac = matcher.group(6);
            if (matcher.group(10) == null) {
                type = "unknown";
            } else if (matcher.group(10).equals("1")) {
                type = "whirlpool_smartlink";
            } else if (matcher.group(10).equals("2")) {
                type = "whirlpool_androidboard";
            } else {
                type = "ali_winnermicro";
            }
            if (matcher.group(12) == null) {
                brandId = 0;
            } else {
                // Group 12 is exactly one ASCII digit, so parseInt always receives a value from 0
                // to 9.
                brandId = Integer.parseInt(matcher.group(12));
            }
            modelName = "";
            modelId = matcher.group(2);
            if (matcher.group(8) == null) {
                pcbPlatformId = "0";
            } else {
                pcbPlatformId = matcher.group(8);
            }
        } else {
            mac = matcher.group(1);
            // The code counts as fridge only when "fridge" appears after index 0; at index 0 it
            // counts as washer.
            String device = qrcode_caculated.indexOf("fridge") > 0 ? "fridge" : "washer";
            // Group 5 is null when absent but "" when present and empty, which is why both are
            // tested. For example, AABBCCDDEEFF#whirlpool#washer#1#x1 gives group 5 "x1" and
            // therefore model 3. The plain form never sets type.
            if (matcher.group(5) == null) {
                modelName = "DG-L8033BHCT";
                modelId = "2";
            } else if (device.equals("fridge")) {
                modelName = "BCD-401WMGBUW鲁克斯棕";
                modelId = "4";
            } else if (matcher.group(5).equalsIgnoreCase("")) {
                modelName = "DG-L8033BHCT";
                modelId = "2";
            } else {
                modelName = "DG-L8033BACT";
                modelId = "3";
            }
            pcbPlatformId = "0";
        }
        // A plain-form code reaches this point with type still null, so its result always reports
        // "unknown".
        if (!needProductDetail) {
            JSONObject newModel = new JSONObject();
            try {
                newModel.put("mac", mac);
                newModel.put("type", type == null ? "unknown" : type);
                newModel.put("modelId", modelId);
                newModel.put("modelName", modelName);
                newModel.put("brandId", brandId);
                newModel.put("pcbPlatformId", pcbPlatformId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(newModel.toString());
        } else {
            // The server model is returned with only the mac and a type added. pairing 1 means
            // smartlink and 2 means androidboard. Anything else means ali_winnermicro, including a
            // missing field, because getIntValue yields 0 when the field is absent.
            WhrCallbackContext whr = new WhrCallbackContext() {
                @Override
                public void success(String message) {
                    try {
                        JSONObject newModel = JSONObject.parseObject(message);
                        newModel.put("mac", mac);
                        String type;
                        if (newModel.getIntValue("pairing") == 1)
                            type = "whirlpool_smartlink";
                        else if (newModel.getIntValue("pairing") == 2)
                            type = "whirlpool_androidboard";
                        else
                            type = "ali_winnermicro";
                        newModel.put("type", type);
                        callbackContext.success(newModel.toString());
                        super.success(message);
                        return;
                    } catch (Exception e) {
                        // The error text is the exception's description followed directly by the
                        // raw server message.
                        callbackContext.error(e.toString() + message);
                        super.error(message);
                    }
                }

                @Override
                public void error(String message) {
                    callbackContext.error(message);
                    super.error(message);
                }
            };
            System.out.println("请求服务端获取机型详细信息");
            // Asynchronous: the result reaches callbackContext only through whr.
            PrdModels.getPrdModel(modelId, whr);

        }
    }
}
