/*
 * Static helpers for device calls to the info cloud: listing a user's bound devices, the older
 * bind request, lookups and PCB updates by MAC, two unbind variants, a mode query and AP-mode
 * binding. Each builds a URL from InfoCloudConstants.INFO_URL and a form-style parameter string,
 * then sends it asynchronously through HttpUtils. Results reach the caller only through the
 * IHttpCallback. Most methods return false without sending when INFO_URL is null, so true means
 * dispatched, not succeeded. getDevices and requestBindDevice wrap the caller's callback to check
 * the JSON reply and reshape it with RetFormatter before passing it on.
 */
package com.cn.sylaren.iot.info.sdk.http;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.http.HttpUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.crm.entity.CrmUserDevices;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.sdk.constants.EnumBindMode;
import com.cn.sylaren.iot.info.sdk.constants.EnumCloudCode;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.cn.sylaren.iot.info.sdk.model.RetFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备工具类，包含：获取某个用户的设备列表、绑定设备、解绑设备、获取设备信息
 */
public class PrdDevicesUtils {

    private static final Logger log = LoggerFactory.getLogger(PrdDevicesUtils.class);

    /**
     * Lists the devices of one brand, with no onlyConfirmRemove filter.
     */
    public static boolean getDevices(String authorization, String brandId, IHttpCallback callback)
    {
        return getDevices(authorization, brandId, null,callback);
    }

    /**
     * Lists devices of all brands; this overload returns nothing, dropping the dispatch flag of
     * the full overload.
     */
    public static void getDevices(String authorization, IHttpCallback callback)
    {
        getDevices(authorization, null, null,callback);
    }
    /**
     * 根据用户列表
     * brandId 为null时，查询所有品牌的设备，否则，查询指定品牌的设备
     * onlyConfirmRemove 为非null时，作为查询参数传给服务端
     */
    public static boolean getDevices(String authorization, String brandId, String onlyConfirmRemove, IHttpCallback callbackContext)
    {
        boolean isOk = true;
        if (InfoCloudConstants.INFO_URL == null) {
            if(log.isErrorEnabled())
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            isOk = false;
        }else
        {
            String urlStr = InfoCloudConstants.INFO_URL + "rest/Crm/S_Crm_UserDevices/GetBindDevice/";

            StringBuilder sb = new StringBuilder();
            // Paging is fixed to the first page of 500 rows, and the optional filters are appended
            // only when non-null, e.g. brandId "7" and onlyConfirmRemove "1" give
            // "page=1&rows=500&brandId=7&onlyConfirmRemove=1".
            sb.append("page=1&rows=500");
            if(brandId != null)
            {
                sb.append("&brandId=").append(brandId);
            }

            if(onlyConfirmRemove != null)
            {
                sb.append("&onlyConfirmRemove=").append(onlyConfirmRemove);
            }
            
            if(log.isInfoEnabled())
            {
            	log.info("PrdDevices:device list url = " + urlStr);
            }

            // Wraps callbackContext so that a reply counts as success only when it holds a JSON
            // object d that in turn holds a JSON object Table. Each missing level becomes an error
            // with its own code and message.
            IHttpCallback callback = new IHttpCallback() {
				
				@Override
				public void success(JSONObject ret) 
				{
					if(null == ret)
					{
						if(log.isErrorEnabled())
			            {
							log.error("PrdDevices:ret is null");
			            }
						
						JSONObject jsRet = RetFormatter.get(false, EnumCloudCode.SERVER_EMPTY);
						callbackContext.error(jsRet);
					}
					else
					{
						//查看返回内容是否包含d和d.Table
						JSONObject dObj = ret.getJSONObject("d");
						if(null == dObj)
						{
							JSONObject jsRet = RetFormatter.get(false, EnumCloudCode.PARSE_JSON_ERROR,"没有d属性");
							callbackContext.error(jsRet);
						}
						else
						{
							JSONObject tableObj = dObj.getJSONObject("Table");
							if(null == tableObj)
							{
								JSONObject jsRet = RetFormatter.get(false, EnumCloudCode.PARSE_JSON_ERROR,"没有d.Table属性");
								callbackContext.error(jsRet);
							}
							else
							{
								// On success the whole raw reply, not just d.Table, is serialized
								// to a string and sent as the payload, so callers must parse it
								// again.
								JSONObject jsRet = RetFormatter.get(true, EnumCloudCode.SERVER_REQUEST_SUCCESS ,ret.toJSONString());
								callbackContext.success(jsRet);
							}
						}
					}
				}
				
				@Override
				public void error(JSONObject ret) 
				{
					// Request or server errors are re-wrapped as SERVER_ERROR, with the original
					// error JSON carried as text.
					JSONObject jsRet = RetFormatter.get(false, EnumCloudCode.SERVER_ERROR ,ret.toJSONString());
					callbackContext.error(jsRet);
				}
			};

            // Unlike the POST helpers, the list is fetched with GET and takes no trailing integer
            // argument.
            HttpUtils.sendGetAsync(urlStr, sb.toString(), authorization, callback);
        }
        return isOk;
    }

    /**
     * @deprecated
     * 绑定设备请求
     */
    @Deprecated
    public static boolean requestBindDevice(CrmUserDevices userDevices, IHttpCallback callback) {

        if (InfoCloudConstants.INFO_URL == null) {
            if(log.isErrorEnabled())
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            return false;
        }

        // The device entity must be filled in beforehand; it is also the object the success
        // handler writes the returned keys and ids back into.
        PrdDevices prdDevices = userDevices.getPrdDevices();

        if (prdDevices == null) {
            if(log.isErrorEnabled())
                log.error("请先给DeviceInfo赋值");
            return false;
        }

        String urlStr = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/RequestBindDeviceJson/";

        String macAddress = prdDevices.getMacAddr();
        String pcbPlatformId = prdDevices.getPcbPlatformId();
        String pcbPlatformModelHigh = prdDevices.getPcbPlatformModelHigh();
        String pcbPlatformModelLow = prdDevices.getPcbPlatformModelLow();
        String pcbPlatformModelVersion = prdDevices.getPcbPlatformModelVersion();
        int supplierId = prdDevices.getSupplierId();
        Float longitude = prdDevices.getLongitude();
        Float latitude = prdDevices.getLatitude();
        String token = prdDevices.getToken();
        String modelId = prdDevices.getModelId();

        // Values are joined as they are, so a null Float latitude or longitude is written as the
        // text "null"; supplierId is held in an int and is always a number.
        String paramStr = "mac=" + macAddress
                + "&pcbPlatformId=" + pcbPlatformId
                + "&pcbPlatformModelHigh=" + pcbPlatformModelHigh
                + "&pcbPlatformModelLow=" + pcbPlatformModelLow
                + "&pcbPlatformModelVersion=" + pcbPlatformModelVersion
                + "&supplierId=" + supplierId
                + "&longitude=" + longitude
                + "&latitude=" + latitude
                + "&token=" + token
                + "&modelId=" + modelId;
        //超时时间给到15
        HttpUtils.sendPostAsync(urlStr, paramStr, "", new IHttpCallback() {
            
            @Override
            public void success(JSONObject ret) {
                // The reply must contain a data object with a nested prdDevices object; if either
                // is missing, an errMsg is added to the original reply and it goes to
                // callback.error.
                final JSONObject d = ret.getJSONObject("data");
                if (d == null) {
                    ret.put("errMsg", "服务器返回空");
                    callback.error(ret);
                } else {
                    JSONObject prdDevicesObj = d.getJSONObject("prdDevices");
                    if (prdDevicesObj == null) {
                        ret.put("errMsg", "设备信息为空");
                        callback.error(ret);
                    } else {
                        //插入accessKey、accessIv的值
                        prdDevices.setAccessKey(prdDevicesObj.getString("accessKey"));
                        prdDevices.setAccessIv(prdDevicesObj.getString("accessIv"));
                        prdDevices.setDeviceId(prdDevicesObj.getString("deviceId"));
                        prdDevices.setUserAuthorization(prdDevicesObj.getString("userAuthorization"));

                        JSONObject prdModels = prdDevicesObj.getJSONObject("prdModels");
                        if (prdModels != null) {
                            // When the reply includes prdModels, getPrdModels() on the entity must
                            // already return a non-null object.
                            prdDevices.getPrdModels().setDeviceDescription(prdModels.getString("deviceDescription"));
                        }
                        // userAuthorization is assigned twice; this later value from data replaces
                        // the one just read from prdDevicesObj.
                        prdDevices.setUserAuthorization(d.getString("userAuthorization"));
                        
                      //判断设备是否被绑定
    					if(prdDevicesObj.getString("userId") !=null && !"0".equals(prdDevicesObj.getString("userId")))
    					{
    						// A userId other than null or "0" means the device is linked to a
    						// user. In that case the control address is required before anything
    						// else is decided, and a blank CONROL_URL ends with SERVER_ERROR.
    						if(StringUtils.isEmpty(InfoCloudConstants.CONROL_URL))
	    					{
	    						if(log.isErrorEnabled())
	    							log.error("[API] PrdDevicesUtils InfoCloudConstants.CONTROL_URL 未设置");
	    						JSONObject jsRet = RetFormatter.get(false, EnumCloudCode.SERVER_ERROR);
	    						callback.error(jsRet);
	    						return;
	    					}
	    					String[] controlIpAndPort = InfoCloudConstants.CONROL_URL.split(":");
    						//判断绑定模式，如果是被绑定的状态
	    					int modeTemp = prdDevicesObj.getInteger("mode");
	    					// The check compares against the enum's ordinal. Reordering the
	    					// constants of EnumBindMode changes which mode value counts as already
	    					// bound and is answered with DUPLICATE_BIND.
	    					if(modeTemp == EnumBindMode.BINDED.ordinal())
	    					{
	    						JSONObject jsRet = RetFormatter.get(false, EnumCloudCode.DUPLICATE_BIND);
	    						callback.error(jsRet);
	    					}
	    					else
	    					{
	    						JSONObject jsRet = new JSONObject();
	    						jsRet.put("controlIp", controlIpAndPort[0]);
	    						jsRet.put("controlPort", controlIpAndPort[1]);
	    						jsRet.put("userId", prdDevicesObj.getString("userId"));
	    						// Any other mode counts as the first bind step succeeding: the
	    						// control address and userId are sent as a JSON string inside a
	    						// BIND_STEP1_OK result.
	    						callback.success(RetFormatter.get(true, EnumCloudCode.BIND_STEP1_OK ,jsRet.toJSONString()));
	    					}
    					}
                        else
                        {
                        	if(log.isInfoEnabled())
                        		log.info("PrdDevices:手机没有扫描二维码");
                        	// A userId of null or "0" is reported as SERVER_ERROR with a message,
                        	// not as a separate code.
                        	callback.error(RetFormatter.get(false, EnumCloudCode.SERVER_ERROR, "手机没有扫描二维码"));
                        }
                    }
                }
            }
            
            @Override
            public void error(JSONObject errRet) {

                // Request-level errors pass through unchanged, unlike getDevices, which re-wraps
                // them.
                callback.error(errRet);
            }
        },15);
        
        // True only confirms that the request was sent; the outcome of the bind arrives later
        // through the callback.
        return true;
    }

    /**
     * 根据mac 和 type列表
     */
    public static boolean getListsByMac(CrmUserDevices userDevices, IHttpCallback callback) {
        boolean isOk = true;
        if (InfoCloudConstants.INFO_URL == null) {
            if(log.isErrorEnabled())
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            isOk = false;
        } else {
            String urlStr = InfoCloudConstants.INFO_URL + "rest/Crm/S_Crm_UserDevices/GetListsByMacService/";
            // mode is always sent as 1, and no authorization is sent. The MAC is read through
            // getPrdDevices(), which must be non-null.
            String param = "mac=" + userDevices.getPrdDevices().getMacAddr() + "&mode=1";

            HttpUtils.sendPostAsync(urlStr, param, "", callback,-1);
        }
        return isOk;
    }

    /**
     * 根据mac, 修改pcb信息
     */
    @Deprecated
    public static boolean updatePcbInfoByMac(JSONObject jsPcbInfo,IHttpCallback callback) {
        boolean isOk = true;
        if (InfoCloudConstants.INFO_URL == null) {
            if(log.isErrorEnabled())
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            isOk = false;
        } else {
            String urlStr = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/UpdatePCBInfoByMac/";
            // The MAC is read from the JSON key macAddress but sent as macAddr; the authorization
            // token is read from the same JSON object under authorization.
            String param = "macAddr=" + jsPcbInfo.getString("macAddress") +
                    "&pcbPlatformId=" + jsPcbInfo.getString("pcbPlatformId") +
                    "&pcbPlatformModelHigh=" + jsPcbInfo.getString("pcbPlatformModelHigh") +
                    "&pcbPlatformModelLow=" + jsPcbInfo.getString("pcbPlatformModelLow") +
                    "&pcbPlatformModelVersion=" + jsPcbInfo.getString("pcbPlatformModelVersion");

            HttpUtils.sendPostAsync(urlStr, param, jsPcbInfo.getString("authorization"), callback,-1);
        }
        return isOk;
    }

    /**
     * 根据mac, 设备解绑
     */
    public static boolean unBindFromDevice(String macAddr,String authorization,IHttpCallback callback) 
    {
        boolean isOk = true;
        if (InfoCloudConstants.INFO_URL == null) {
            if(log.isErrorEnabled())
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            isOk = false;
        } else {
            // Differs from unBindFromApp only in the endpoint path; both send just macAddr with
            // the caller's token.
            String urlStr = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/UnBindModelAndUser/";
            String param = "macAddr=" + macAddr;

            HttpUtils.sendPostAsync(urlStr, param, authorization, callback,-1);
        }
        return isOk;
    }

    /**
     * 根据mac, 用户解绑
     */
    public static boolean unBindFromApp(String macAddr,String authorization,IHttpCallback callback) 
    {
        boolean isOk = true;
        if (InfoCloudConstants.INFO_URL == null) {
            if(log.isErrorEnabled())
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            isOk = false;
        } else {
            String urlStr = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/UnBindDevice/";
            String param = "macAddr=" + macAddr;

            HttpUtils.sendPostAsync(urlStr, param, authorization, callback,-1);
        }
        return isOk;
    }

    /**
     * Sends a GET with an empty parameter string; only the authorization goes with it.
     */
    public static boolean getDeviceMode(String authorization,
                                                  IHttpCallback callback) {

        boolean isOK = true;
        if (InfoCloudConstants.INFO_URL == null) {
            if(log.isErrorEnabled())
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            isOK = false;
        } else {
            String urlStr = InfoCloudConstants.INFO_URL
                    + "rest/Prd/S_Prd_Devices/QueryDeviceMode";

            String param = "";
            HttpUtils.sendGetAsync(urlStr,
                    param, authorization, callback);
        }
        return isOK;
    }

    /**
     * AP连接时，绑定设备
     */
    public static void bindForApJson(String authorization,String mac,String modelId,String latitude,String longitude,String brandId,IHttpCallback callback)
    {
        String urlStr = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/BindForApJson/";
        // The five %s slots are filled in the order mac, modelId, latitude, longitude, brandId,
        // and model is always sent empty. For example, mac "AA11", modelId "m1", latitude "30.1",
        // longitude "120.2" and brandId "2" give
        // "mac=AA11&modelId=m1&model=&latitude=30.1&longitude=120.2&brandId=2".
        String param = "mac=%s&modelId=%s&model=&latitude=%s&longitude=%s&brandId=%s";
        param = String.format(param ,mac ,modelId,latitude,longitude,brandId);
        if(log.isInfoEnabled())
        	log.info("BindForAp,param="+param);
        // This method returns nothing, so unlike its neighbours it gives no dispatch flag; it
        // passes 8 as the last argument.
        HttpUtils.sendPostAsync(urlStr, param, authorization, callback,8);
    }
}
