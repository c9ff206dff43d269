/*
 * Sends product-model requests to the cloud's S_Prd_Models REST endpoints, each URL formed by
 * appending a path to InfoCloudConstants.INFO_URL, which must be set before any call. Every method
 * builds a plain key=value&... string and hands it, with an authorization value, to HttpUtils
 * asynchronously, so results arrive only through the WhrCallbackContext passed in. getModelAndBind
 * and bindModelAndUser put their own callback between HttpUtils and the caller: the first turns
 * certain response bodies into errors, the second wraps both outcomes with RetFormatter. Their
 * boolean return only says whether the request was handed off.
 */
package com.cn.sylaren.iot.cloud;

import com.cn.ralrivia.commonutils.HttpUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.InfoCloudConstants;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.RetFormatter;

public class PrdModels {
	
	
	/**
	 * 获取模型信息
	 * @param modelId
	 * @param callback
	 */
	public static void getPrdModel(String modelId,final WhrCallbackContext callback) {
		// Delegates with a null authorization, which the other overload accepts.
		getPrdModel(modelId,null,callback);
	}
	/**
	 * 获取模型信息
	 * @param modelId
	 * @param authorization 可以为null
	 * @param callback
	 */
	public static void getPrdModel(String modelId,String authorization,final WhrCallbackContext callback) {
		// With no base URL the method logs and returns without calling callback, so the caller
		// never hears back.
		if(InfoCloudConstants.INFO_URL==null){
			System.err.println("请先给"+InfoCloudConstants.class.getCanonicalName()+".INFO_URL赋值");
			return;
		}
		String requestUrl = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Models/Query/";
 
		// For example, modelId "M1" gives "modelId=M1"; the value is appended as is.
		String data = "modelId="+modelId;
		HttpUtils.sendGetWithAuthorizationAsync(requestUrl, data,authorization, callback);
	}
	
    /**
     * 向云端请求设备信息，并将用户和该设备绑定
     * @param authorization 用户登陆标识
     * @param mac 设备的mac
     * @param modelId 设备的modelId
     * @param modelName 设备的modelName，不会上传
     * @param latitude 主用户纬度   可以为""
     * @param longitude 主用户经度  可以为""
     * @param brandId 品牌Id
     * @param callback
     * @return true表示请求入列成功
     */
    public static boolean getModelAndBind(String authorization,
    		String mac,
			String modelId,
			String modelName,
			String latitude,
			String longitude,
			String brandId,
			final WhrCallbackContext callback){
    	// Returns false before touching callback; in contrast, the missing-authorization case
    	// below also reports through callback.error.
    	if(InfoCloudConstants.INFO_URL==null){
			System.err.println("(cloud_request_sdk PrdModels)请先给"+InfoCloudConstants.class.getCanonicalName()+".INFO_URL赋值");
			return false;
		}
    	
    	if(authorization==null || authorization.length()==0){
    		String msg = "(cloud_request_sdk PrdModels)未登陆或登陆超时";
			System.err.println(msg);
			callback.error(msg);
			return false;
		}
    	
    	
    	String url = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Models/GetModelAndBind_V2/";
		// modelName is never sent and model is always empty; e.g. mac "AA", modelId "M1", empty
		// coordinates and brandId "7" give
		// "mac=AA&modelId=M1&model=&latitude=&longitude=&brandId=7".
		String data = "mac="+mac+"&modelId="+modelId+"&model="
				+"&latitude="+latitude+"&longitude="+longitude
				+"&brandId="+brandId;
		System.out.println("(cloud_request_sdk PrdModels) call get model and bind");
		HttpUtils.sendPostAsync(url, data, authorization, new WhrCallbackContext(){
			@Override
			public void success(String responseBody) {
				// Some bodies that HttpUtils delivers as success are turned into errors here; null
				// has to be checked first because the later branches call equalsIgnoreCase on the
				// body.
				if(responseBody==null){
					System.err.println("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return null");
					callback.error("server error,receive null");
					return;
				}
				// The comparisons ignore case, so "Server Error" also matches below; any other
				// body is forwarded unchanged to callback.success.
				if(responseBody.equalsIgnoreCase("[\"Timeout\"]")){
					System.err.println("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return Login Timeout");
					callback.error("time out");
				}
				else if(responseBody.equalsIgnoreCase("server error")){
					System.err.println("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return Server Error");
					callback.error("server error");
				}
				else if(responseBody.equalsIgnoreCase("")){
					System.err.println("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return Empty,check authorization.");
					callback.error("server error,receive string empty");
				}
				else {
					System.out.println("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return responseBody="+responseBody);
					callback.success(responseBody);
				}
			}
			@Override
			public void error(String message) {
				callback.error(message);
			}
		},25*1000);
		
    	// true means only that the request was queued; the outcome comes through callback.
    	return true;
    }
    
	/**
	 * 将设备的mac和主用户userId绑定到一起
	 * @param deviceInfo
	 * @param callback
	 * @return true表示请求入列成功
	 */
	public static boolean bindModelAndUser(DeviceInfo deviceInfo,final WhrCallbackContext callback) {
		if(InfoCloudConstants.INFO_URL==null){
			System.err.println("请先给"+InfoCloudConstants.class.getCanonicalName()+".INFO_URL赋值");
			return false;
		}
		
		String requestUrl = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Models/BindModelAndUser";
		
		// Each failed check logs and returns false without invoking callback; a DeviceInfo built
		// with the three-argument constructor has no main user and stops here.
		if(deviceInfo.getBindMainUser()==null){
			System.err.println("PrdModels:deviceInfo的主用户为空");
			return false;
		}
		else if(deviceInfo.getBindMainUser().getUserId()==null){
			System.err.println("PrdModels:deviceInfo的主用户userId为空");
			return false;
		}
		else if(deviceInfo.getBindMainUser().getAuthorization()==null){
			System.err.println("PrdModels:deviceInfo的主用户authorization为空");
			return false;
		}

		// model and modelId are sent empty; only mac and the main user's userId carry values.
		String data = "mac="+deviceInfo.getMac()+"&model="+""+"&modelId="+""+"&userId="+deviceInfo.getBindMainUser().getUserId();
		
		// The header value is the device's userAuthorization field, not the main user's
		// authorization checked above.
		String authorization = deviceInfo.getUserAuthorization();
		System.out.println("(cloud_request_sdk bindModelAndUser)彩屏端调用 BindModelAndUser:"+requestUrl);
		System.out.println("(cloud_request_sdk bindModelAndUser)彩屏端调用 param="+data);	
		HttpUtils.sendPostAsync(requestUrl, data, authorization, new WhrCallbackContext(){
			@Override
			public void success(String message){
				// Any success body is reported with BIND_STEP2_OK and the raw message wrapped by
				// RetFormatter; errors are wrapped the same way with SERVER_ERROR.
				callback.success(RetFormatter.get(true, InfoCloudConstants.CLOUD_CODE.BIND_STEP2_OK,message));
				super.success(message);
			}
			@Override
			public void error(String message){
				callback.error(RetFormatter.get(false, InfoCloudConstants.CLOUD_CODE.SERVER_ERROR,message));
				super.error(message);
			}
		});
		return true;		
	}   
}
