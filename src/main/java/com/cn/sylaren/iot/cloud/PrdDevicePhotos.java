/*
 * Uploads an image file to the device-photo endpoint via HttpUtils.uploadImage, sent as form field
 * imgUrl with camera and index as extra parameters, and returns whatever that call reports.
 */
package com.cn.sylaren.iot.cloud;

import com.cn.ralrivia.commonutils.HttpUtils;
import com.cn.sylaren.iot.InfoCloudConstants;

/**
 * Description： 云端通信工具类
 */
public class PrdDevicePhotos {
    /**
     * onvif设备图片上传
     * @param imgPath
     * @param camera
     * @param index
     * @param userAuthorization
     * @return
     */
    public static boolean uploadPhoto(String imgPath,int camera,int index,String userAuthorization) {

        // Delegates with a timeout of 0.
        return uploadPhoto(imgPath,camera,index,userAuthorization,0);
    }
    /**
     * onvif设备图片上传
     * @param imgPath
     * @param camera
     * @param index
     * @param userAuthorization
     * @param timeout
     * @return
     */
    public static boolean uploadPhoto(String imgPath,int camera,int index,String userAuthorization,int timeout) {

        String url=InfoCloudConstants.INFO_URL + InfoCloudConstants.URL_PRD_DEVICE_PHOTO;
        // For example, camera 2 and index 5 give camera=2&index=5.
        String paramStr="camera="+camera+"&index="+index;
        return HttpUtils.uploadImage(url,imgPath,"imgUrl",paramStr,userAuthorization,timeout);


    }
}
