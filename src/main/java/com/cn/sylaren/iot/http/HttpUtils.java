package com.cn.sylaren.iot.http;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.constants.WhrPublicConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * http请求工具类,适用于android等程序
 *
 */
public class HttpUtils {

    /**
     * getSslClient matches this case-insensitively anywhere in the URL, not only at its start.
     */
    private static final String HTTPS_PREFIX = "https://";
    private static final String PARAM_AUTH_KEY = "Authorization";
    /**
     * These separators append the query to a GET URL and split "a=1&b=2" style parameter strings
     * into form fields.
     */
    private static final String PARAM_SPLIT = "?";
    private static final String PARAM_AND = "&";
    private static final String PARAM_EQUAL = "=";

    /**
     * HTTP: client
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared base client: plain HTTP calls use it directly, and every HTTPS client is built from
     * it with newBuilder.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().build();


    /**
     * Timeouts are in seconds. With readTimeout <= 0 the given client is returned unchanged, so a
     * timeout of 0 keeps whatever getSslClient produced; any positive value derives a client from
     * it with these two timeouts, keeping its certificates and pool.
     */
    private static OkHttpClient getTimeoutBuilderClient(OkHttpClient client,long connectTimeout,long readTimeout){

        //readTimeout大于0时按传入参数设置超时，否则使用原client
        return readTimeout > 0 ? client.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build() : client;

    }
    /**
     * 获取https
     * @return
     */
    private static OkHttpClient getSslClient(String url) {
        if (StringUtils.isEmpty(url) || !url.toLowerCase().contains(HTTPS_PREFIX)) {
            // 不是https连接
            return CLIENT;
        }

        OkHttpClient sslClient;
        // 安卓环境
        if (WhrPublicConstants.OS.contains("android")) {
            try{
                // On Android the certificate is read as a classpath resource at RUN_PATH +
                // separator + CERTIFICATE_PATH. If the resource is absent, getResourceAsStream
                // returns null, and getSslClientIgnoreExpire then builds a client with default
                // trust instead of a pinned one.
                try (InputStream inputStream = HttpUtils.class.getResourceAsStream(WhrPublicConstants.RUN_PATH + File.separator + WhrPublicConstants.CERTIFICATE_PATH)) {
                    sslClient = OkHttpClientUtil.getSslClientIgnoreExpire(CLIENT, inputStream);
                }
            }
            catch (IOException ex) {
                // A read failure falls back to the shared client, which keeps default trust and
                // CLIENT's own timeouts rather than the 55/40 second ones.
                System.err.println("安卓加载证书错误" + ex.getLocalizedMessage());
                sslClient = CLIENT;
            }
        } else {
            // 其他环境
            if (StringUtils.isNotEmpty(WhrPublicConstants.CERTIFICATE_PATH) && !"null".equals(WhrPublicConstants.CERTIFICATE_PATH)) {
                // Outside Android, CERTIFICATE_PATH is a filesystem path, and the literal string
                // "null" is treated the same as no path.
                if (new File(WhrPublicConstants.CERTIFICATE_PATH).exists()) {
                    try (InputStream inputStream = Files.newInputStream(Paths.get(WhrPublicConstants.CERTIFICATE_PATH))) {
                        sslClient = OkHttpClientUtil.getSslClientIgnoreExpire(CLIENT, inputStream);
                    } catch (IOException ex) {
                        System.err.println("加载证书错误" + ex.getLocalizedMessage() );
                        sslClient = CLIENT;
                    }
                } else {
                    // A configured but missing file falls back to the shared client. The no-path
                    // case below differs: it still gets a derived client with longer timeouts and
                    // a smaller pool.
                    System.err.println("证书未找到:" + WhrPublicConstants.CERTIFICATE_PATH);
                    sslClient =CLIENT;
                }
            } else {
                // With no certificate path a null stream is passed, so the result keeps default
                // trust but gets the timeouts and pool set in OkHttpClientUtil.
                if (StringUtils.isNotEmpty(url)) {
                    System.out.println("没有证书，默认信任,url=" + url);
                }
                // 没有路径，使用系统默认信任
                sslClient = OkHttpClientUtil.getSslClientIgnoreExpire(CLIENT, null);
            }
        }

        return sslClient;
    }


    /**
     * get传输数据
     *
     * @param url
     * @param param
     * @return
     */
    public static String sendGet(String url, String param,String authorization) {
        String urlNameString = url;
        if (urlNameString.endsWith(PARAM_SPLIT)) {
            urlNameString = urlNameString + param;
        } else {
            urlNameString = urlNameString + PARAM_SPLIT + param;
        }

        // Unlike sendGetAsync, this method sets Authorization without checking for an empty value,
        // and it sends a JSON Content-Type on a request that has no body.
        Request request = new Request.Builder()
                .url(urlNameString)
                .header(PARAM_AUTH_KEY, authorization)
                .addHeader("Content-Type", "application/json")
                .build();

        String responseStr;
        // The client is chosen from the bare url, before the query is appended.
        Call call = getSslClient(url).newCall(request);

        // A non-2xx status returns "" just as a network error does, so callers cannot tell the two
        // apart from the result.
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                System.err.println("请求失败, url=" + url);
                response.close();
                return "";
            }
            // requireNonNull turns a missing body into a NullPointerException, which the
            // IOException catch below does not handle.
            responseStr = Objects.requireNonNull(response.body()).string();
        } catch (IOException e) {
            System.err.println("请求失败, url=" + e.getLocalizedMessage());
            responseStr =  "";
        }

        return responseStr;
    }

    /**
     * Both callbacks run on OkHttp's dispatcher thread, not the caller's. Success receives the
     * body parsed as a JSONObject, while transport errors and non-2xx statuses go to error as
     * generateRet(false, message).
     */
    public static void sendGetAsync(String url, String param,String authorization,final IHttpCallback callbackContext) {
        String urlNameString = url;
        if (urlNameString.endsWith(PARAM_SPLIT)) {
            urlNameString = urlNameString + param;
        } else {
            urlNameString = urlNameString + PARAM_SPLIT + param;
        }

        Request request;

        // An empty or null authorization omits the header entirely.
        if(StringUtils.isEmpty(authorization)){
            request = new Request.Builder()
                    .url(urlNameString)
                    .build();
        }else {
            request = new Request.Builder()
                    .url(urlNameString)
                    .addHeader(PARAM_AUTH_KEY, authorization)
                    .build();
        }

        Call call = getSslClient(url).newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException exception) {
                callbackContext.error( generateRet(false, exception.getMessage()));
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    // If the body is not a JSON object, parseObject throws and the exception
                    // leaves onResponse without success or error being called.
                    callbackContext.success(JSONObject.parseObject(Objects.requireNonNull(response.body()).string()));
                } else {
                    response.close();
                    callbackContext.error(generateRet(false, response.message()));
                }
            }
        });
    }


    /**
     * httpClient实现post传输数据
     *
     * @param url
     * @param jsonObject
     * @param authorization
     * @return
     */
    public static String sendPost(String url, JSONObject jsonObject, String authorization) {
        // jsonObject must be non-null. It is serialized once with toJSONString and sent as UTF-8
        // JSON.
        RequestBody body = RequestBody.create(JSON, jsonObject.toJSONString());

        Request request;

        // Only null skips the header here. An empty string is still sent as an empty Authorization
        // value, unlike the form overload, which checks isEmpty.
        if (authorization == null) {
            request =new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        }else {
             request = new Request.Builder()
                    .url(url)
                    .header(PARAM_AUTH_KEY, authorization)
                    .post(body)
                    .build();
        }


        // There are three results: the body on success, null on a non-2xx status, and "" on an
        // IOException, so callers must check for both null and empty.
        try (Response response = getSslClient(url).newCall(request).execute()){
            if (!response.isSuccessful()) {
                System.err.println("send Post同步请求异常,url=" + url + ";响应=" + response);
                return null;
            }
            return Objects.requireNonNull(response.body()).string();

        } catch (IOException e) {
            System.err.println("send Post同步请求异常,url=" + url );
        }
        return "";
    }
    /**
     * httpClient实现post传输数据
     *
     * @param url
     * @param param
     * @param authorization
     * @return
     */
    public static String sendPost(String url, String param, String authorization) {
            // "a=1&b=&c" becomes fields a=1, b="" and c="". Each pair is split on every "=", so
            // "k=a=b" has three parts and is added as k with an empty value. An empty param still
            // adds one field with an empty name. FormBody percent-encodes names and values itself.
            FormBody.Builder builder = new FormBody.Builder();
            String[] params = param.split(PARAM_AND);
            Arrays.stream(params).map(a -> a.split(PARAM_EQUAL)).forEach(p -> {
                if (p.length == 2) {
                    builder.add(p[0], p[1]);
                } else {
                    builder.add(p[0], "");
                }
            });

            FormBody formBody = builder.build();


        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(formBody);
        requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // An empty or null authorization sends no Authorization header.
        Request request = StringUtils.isEmpty(authorization) ?
                requestBuilder.build()
                :
                requestBuilder.addHeader(PARAM_AUTH_KEY, authorization)
                        .build();

        // A non-2xx status and an IOException both yield "".
        try (Response response = getSslClient(url).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                System.err.println("sendPost 请求失败, url=" + url + "; 响应=" +response);
                return "";
            }
            return Objects.requireNonNull(response.body()).string();
        } catch (IOException e) {
            System.err.println("sendPost请求异常, err:" + e.getLocalizedMessage());
            return "";
        }
    }



    /**
     * param is sent unchanged as the JSON body, with no check that it is valid JSON. timeout
     * becomes the read timeout of the derived client.
     */
    public static void sendPostJsonAsync(String url, String param, String authorization, final IHttpCallback callbackContext,long timeout) {
        sendPostBodyAsync(url, RequestBody.create(param, JSON), authorization, callbackContext, timeout);
    }

    /**
     * This uses the same "a=1&b" splitting as the form sendPost, and the resulting FormBody goes
     * through the shared async path.
     */
    public static void sendPostAsync(String url, String param, String authorization, final IHttpCallback callbackContext,long timeout) {
        FormBody.Builder builder = new FormBody.Builder();
        String[] params = param.split(PARAM_AND);
        for (String a : params) {
            String[] p = a.split(PARAM_EQUAL);
            if (p.length == 2) {
                builder.add(p[0], p[1]);
            } else {
                builder.add(p[0], "");
            }
        }
        sendPostBodyAsync(url, builder.build(), authorization, callbackContext, timeout);
    }

    /**
     * Shared async POST with a fixed 5 second connect timeout. A timeout of 0 or less keeps
     * getSslClient's client unchanged, including its 55/40 second timeouts when one was derived.
     */
    @Deprecated
    private static void sendPostBodyAsync(String url, RequestBody body, String authorization, final IHttpCallback callbackContext,long timeout) {
        Request.Builder requestBuilder = new Request.Builder()
                .post(body);
        // Only null skips the header; an empty string is still sent.
        if (authorization != null) {
            requestBuilder.addHeader(PARAM_AUTH_KEY, authorization);
        }
        Request request = requestBuilder.url(url).build();
        // For example, timeout 30 gives a client with a 5 s connect and 30 s read timeout, while
        // timeout 0 reuses the client as is.
        Call call = getTimeoutBuilderClient(getSslClient(url),5,timeout).newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException exception) {
                System.err.println("post body 异步请求失败,exception=" + exception.getLocalizedMessage());
                callbackContext.error(generateRet(false, exception.toString()));
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    // A 2xx response with a body goes to success as parsed JSON. A null body goes
                    // to error with the status message.
                    if(response.body()!= null) {
                        callbackContext.success(JSONObject.parseObject(Objects.requireNonNull(response.body()).string()));
                    }else{
                        callbackContext.error(generateRet(false, response.message()));
                    }
                } else {
                    // On a non-2xx status, a JSON error body from the server is forwarded to error
                    // as-is. An empty body, or one that fails to parse, is wrapped by generateRet
                    // instead.
                    String message = Objects.requireNonNull(response.body()).string();
                    if (StringUtils.isEmpty(message)) {
                        System.err.println("send post 异步请求失败, 服务器返回空,url=" + url);
                        callbackContext.error(generateRet(false, response.message()));
                    } else {
                        try {
                            JSONObject object = JSONObject.parseObject(message);
                            callbackContext.error(object);
                        } catch (Exception e) {
                            callbackContext.error(generateRet(false, e.getLocalizedMessage()));
                        }
                    }
                }
            }
        });

    }

    /**
     * Builds the {success, msg} fallback object handed to IHttpCallback.error. msg is null when
     * the exception carries no message.
     */
    public static JSONObject generateRet(boolean success, String msg) {
        JSONObject object = new JSONObject();
        object.put("success", success);
        object.put("msg", msg);
        return object;
    }

    //上传文件,同步
    public static boolean uploadImage(String url, String filePath, String formName, String param, String authorization, int timeout) {
        File file = new File(filePath);
        RequestBody fileBody;
        if (filePath.toLowerCase().contains(".png")) {
            fileBody = RequestBody.create(MediaType.parse("image/png"), file);
        } else if (filePath.toLowerCase().contains(".jpg")) {
            fileBody = RequestBody.create(MediaType.parse("image/jpg"), file);
        } else {
            fileBody = RequestBody.create(MediaType.parse("image/*"), file);
        }
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // Text fields use the same "a=1&b" splitting as the form POSTs and are added before the
        // file part.
        String[] p = param.split(PARAM_AND);
        for (String a : p) {
            String[] param2 = a.split(PARAM_EQUAL);
            if (param2.length == 2) {
                bodyBuilder.addFormDataPart(param2[0], param2[1]);
            } else {
                bodyBuilder.addFormDataPart(param2[0], "");
            }
        }

        bodyBuilder.addFormDataPart(formName, file.getName(), fileBody); //formName即为服务端的key，也就是提交字段名称
        MultipartBody multipartBody = bodyBuilder.build();
        // Unlike the other methods, authorization is added here without any null or empty check.
        Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .addHeader("Authorization", authorization)
                .build();

        // Timeout 0, as passed by the five-argument overload, keeps getSslClient's client. A
        // positive value sets a 5 s connect timeout and that read timeout.
        Call call = getTimeoutBuilderClient(getSslClient(url),5,timeout).newCall(request);

        try (Response response = call.execute()){
            // The body is read before the status is checked, so an empty body returns false even
            // on a 2xx response.
            if (response.body() == null) {
                System.err.println("uploadImage失败, 返回空,url=" + url + ";path=" + filePath);
                return false;
            }
            String message = Objects.requireNonNull(response.body()).string();
            if (message.isEmpty()) {
                System.err.println("uploadImage失败, 返回空,url=" + url + ";path=" + filePath);
                return false;
            }

            if (!response.isSuccessful()){
                return false;
            }

            // Success needs a 2xx status and a JSON body whose "success" is true. getBoolean
            // returns a Boolean, so a missing field yields null, and unboxing it for the boolean
            // return throws NullPointerException.
            JSONObject object = JSONObject.parseObject(message);
            return object.getBoolean("success");
        } catch (IOException e) {
            System.err.println("uploadImage失败, 返回空,url=" + url + ";path=" + filePath + ";exception=" + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * @param url
     * @param filePath
     * @param formName
     * @param param
     * @param authorization
     * @return
     */
    public static boolean uploadImage(String url, String filePath, String formName, String param, String authorization) {
        // Delegates with timeout 0, which keeps the client from getSslClient unchanged.
        return uploadImage(url,filePath,formName,param,authorization,0);
    }

    /**
     * Reads the whole response into memory. It returns null on a non-2xx status, a missing body or
     * an IOException, and prints the stack trace for the last.
     */
    public static byte[] downloadFile(String url, String authorization) {

        Request request;
        if (authorization == null) {
            request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .header(PARAM_AUTH_KEY, authorization)
                    .get()
                    .build();
        }

        OkHttpClient client = getSslClient(url);

        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return response.body().bytes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The callback runs on OkHttp's thread. It receives the whole body as bytes, or an
     * IOException, including one built here for non-2xx statuses.
     */
    public static void downloadFileAsync(String url, String authorization, DownloadCallback callback) {
        Request request;
        if (authorization == null) {
            request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .header(PARAM_AUTH_KEY, authorization)
                    .get()
                    .build();
        }

        OkHttpClient client = getSslClient(url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        byte[] data = response.body().bytes();
                        callback.onSuccess(data);
                    } catch (IOException e) {
                        callback.onFailure(e);
                    }
                } else {
                    // This branch never reads the body, so the response is closed explicitly.
                    response.close();
                    callback.onFailure(new IOException("Download failed. Response not successful."));
                }
            }
        });
    }

    /**
     * onFailure receives the transport IOException, a body read error, or the non-success
     * IOException built in downloadFileAsync.
     */
    public interface DownloadCallback {
        void onSuccess(byte[] data);

        void onFailure(Throwable t);
    }

}
