/*
 * Builds an outgoing v1 socket frame from a message: a type byte, ';', the MAC address bytes and
 * another ';', followed by the content. The content is AES-encrypted only when both key and salt
 * are given. The whole frame is then passed through WhrEncryptUtils.wrapperEncrypt and, if asked,
 * prefixed with the wrapped length. A missing MAC, or any exception while encrypting, is logged
 * and yields null instead of a frame.
 */
package com.cn.sylaren.iot.control.smartsocket.encoder.impl;

import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.encoder.IWhrSocketEncoder;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrEncryptUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrSocketEncoderV1 implements IWhrSocketEncoder {
    private static final Logger log = LoggerFactory.getLogger(WhrSocketEncoderV1.class);
    // separator between the fields of the v1 header
    private static final byte DATA_DELIMITER = ';';
    
    @Override
    public byte[] encode(EnumDeviceName deviceName, WhrSocketMessage wrapper,String key,String salt,boolean prefixLength,EnumFrameVersion version) {
        // Defaults to the MOBILEV1 type. Only a MOBILEV1 or MOBILEV2 version request switches it
        // to DEVICEV1, so every other version keeps MOBILEV1.
        byte typeByte = EnumFrameVersion.MOBILEV1.getValue();
        if(!StringUtils.isEmpty(wrapper.getHeader().getMacAddress())) {
        	if (version==EnumFrameVersion.MOBILEV1 || version==EnumFrameVersion.MOBILEV2) {
        		typeByte = EnumFrameVersion.DEVICEV1.getValue();
        	}
            byte[] typeLengthBytes = new byte[]{typeByte, DATA_DELIMITER};
            byte[] idbytes = ByteArrayUtils.concat(typeLengthBytes,wrapper.getHeader().getMacAddress().getBytes());
            byte[] headerbytes = ByteArrayUtils.concat(idbytes,new byte[]{DATA_DELIMITER});
            byte[] finalBody = null;
            try {
                if(key!=null && salt !=null)
                    finalBody = AesUtils.aesEncrypt(wrapper.getContent(), key, salt);
                else
                    finalBody = wrapper.getContent();
                finalBody = ByteArrayUtils.concat(headerbytes, finalBody);
                // Wrapping runs over header and body together, after AES, so the MAC header is
                // covered by the outer wrap but the length prefix added below is not.
                finalBody = WhrEncryptUtils.wrapperEncrypt(finalBody);
                if(prefixLength) {
                    byte[] datalenbytes = ByteArrayUtils.intToByteArray(finalBody.length);
                    finalBody = ByteArrayUtils.concat(datalenbytes, finalBody);
                }
                return finalBody;
            }catch (Exception ex) {
                if(log.isErrorEnabled())
                    log.error(ex.toString(), ex);
            }
        }else {
            if(log.isErrorEnabled())
                    log.error("encoder v1协议，mac不能为空");
        }
        return null;
    }
}
