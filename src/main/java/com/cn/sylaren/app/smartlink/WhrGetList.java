/*
 * Fetches the user's device list synchronously over HTTPS and returns the raw response body.
 * getList first has OkHttpClientUtil rebuild the shared static client using the bundled info.cer.
 * It then appends paging, filter and brand parameters to the URL and sends a GET with the
 * Authorization header. It returns an empty string on a non-2xx status or an I/O failure. Because
 * the call blocks, Android requires it to run off the main thread.
 */
package com.cn.sylaren.app.smartlink;

import android.content.Context;
import android.util.Log;

import com.cn.sylaren.app.utils.OkHttpClientUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Deprecated
public class WhrGetList {

    static String TAG = "WhrGetList";
    private static OkHttpClient client = new OkHttpClient();

    public static String getList(String urlStr ,String onlyConfirmRemove, String brandId , String Authorization , Context context) {
        String deviceListRet = "";
        client = OkHttpClientUtil.getSSLClientIgnoreExpire(client, context, "info.cer");
        //onlyConfirmRemove = 0 ,虚拟设备和真实设备都显示
        //onlyConfirmRemove = 1，只显示真实设备
        urlStr += urlStr.lastIndexOf("?") == urlStr.length()-1 ? "" : urlStr.contains("?") ? "&" : "?";
        // Always requests only the first page, with at most 500 rows.
        urlStr += "page=1&rows=500&onlyConfirmRemove="+onlyConfirmRemove+"&brandId="+brandId;

        Request request = new Request.Builder().url(urlStr)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", Authorization)
                .build();

        Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    // The body is read before the status check, so the body of a failed response
                    // is logged and then discarded.
                    deviceListRet = response.body().string();
                    Log.i(TAG, deviceListRet);

                    if(!response.isSuccessful()){
                        deviceListRet = "";
                        Log.e(TAG, "get device list not success");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                    deviceListRet = "";
                }

        return deviceListRet;
    }

}
