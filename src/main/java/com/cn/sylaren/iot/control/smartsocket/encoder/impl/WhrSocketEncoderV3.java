/*
 * Builds a v3 frame from a message: a type byte, then uid, device ID, MAC and the current time,
 * each added through LocalArrayUtils.appendLenArray, then the frame type and a one-byte body size,
 * followed by the content. The content is AES-encrypted only when the header has an identity, is
 * flagged encrypted, and key and salt are present. Every frame that is produced goes through
 * WhrEncryptUtils.wrapperEncrypt and may get the wrapped length as an int prefix.
 */
package com.cn.sylaren.iot.control.smartsocket.encoder.impl;

import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.encoder.IWhrSocketEncoder;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.utils.LocalArrayUtils;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrEncryptUtils;

public class WhrSocketEncoderV3 implements IWhrSocketEncoder {
    @Override
    public byte[] encode(EnumDeviceName deviceName, WhrSocketMessage wrapper,String key,String salt,boolean prefixLength,EnumFrameVersion version) {
    	byte typeByte = EnumFrameVersion.MOBILEV3.getValue();
    	if (version==EnumFrameVersion.MOBILEV3) {
    		typeByte = EnumFrameVersion.DEVICEV3.getValue();
    	}
    	// Bit 7 of the type byte mirrors WhrSocketHeader.isEncrypt: cleared means encrypted, set
    	// means plain.
    	if(wrapper.getHeader().isEncrypt()) {
    		typeByte = (byte)(typeByte & 0x7F);
    	}else {
    		typeByte = (byte)(typeByte | 0x80);
    	}
        byte[] headbytes = new byte[1];
        headbytes[0]=typeByte;
        headbytes = LocalArrayUtils.appendLenArray(wrapper.getHeader().getUid(),headbytes);
        headbytes = LocalArrayUtils.appendLenArray(wrapper.getHeader().getDeviceId(),headbytes);
        headbytes = LocalArrayUtils.appendLenArray(wrapper.getHeader().getMacAddress(),headbytes);
        // The timestamp is taken at encode time, so encoding the same message twice gives
        // different header bytes.
        byte[] tmsbytes = ByteArrayUtils.longToBytes(System.currentTimeMillis());
        headbytes = LocalArrayUtils.appendLenArray(tmsbytes, headbytes);
        byte[] flagbytes = new byte[1];
        flagbytes[0] = wrapper.getHeader().getFrameType();
        headbytes = ByteArrayUtils.concat(headbytes, flagbytes);
        // An explicit bodyLen wins. Otherwise the content length is cast to one byte, keeping only
        // its low 8 bits, so 300 bytes of content records 44. The size is the plain content
        // length, not the AES output length.
        byte size=0;
        if(wrapper.getHeader().getBodyLen()!=0)
        	size = wrapper.getHeader().getBodyLen();
        else if (wrapper.getContent().length>0)
        	size = (byte)wrapper.getContent().length;
        byte[] len = new byte[1];
        len[0] = size;
        headbytes = ByteArrayUtils.concat(headbytes, len);
        // Without an identity the content goes out unencrypted whatever the encrypt flag says,
        // even though the type byte already carries that flag.
        if(StringUtils.isEmpty(wrapper.getHeader().getIdentity())) {
        	byte[] finalBody = ByteArrayUtils.concat(headbytes, wrapper.getContent());
            finalBody = WhrEncryptUtils.wrapperEncrypt(finalBody);
            if(prefixLength) {
                byte[] datalenbytes = ByteArrayUtils.intToByteArray(finalBody.length);
                finalBody = ByteArrayUtils.concat(datalenbytes, finalBody);
            }
            return finalBody;
        }
        byte[] finalBody = null;
        // AES needs key, salt and the header's encrypt flag all present. A header marked
        // encrypted without a key or salt gives no frame (null), so its content never goes out
        // in plain text.
        if(key!=null && salt !=null && wrapper.getHeader().isEncrypt()) {
            finalBody = AesUtils.aesEncrypt(wrapper.getContent(), key, salt);
            finalBody = ByteArrayUtils.concat(headbytes,finalBody);
        }
        else if (wrapper.getHeader().isEncrypt()) {
            return null;
        }
        else {
        	finalBody = ByteArrayUtils.concat(headbytes,wrapper.getContent());
        }
        
        finalBody = WhrEncryptUtils.wrapperEncrypt(finalBody);
        if(prefixLength) {
            byte[] datalenbytes = ByteArrayUtils.intToByteArray(finalBody.length);
            finalBody = ByteArrayUtils.concat(datalenbytes, finalBody);
        }
        return finalBody;
    }
}
