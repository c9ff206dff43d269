/*
 * Picks the BaseDataHandler subclass for a protocol version. decoder does this from an encrypted
 * module reply: it trims the reply, decrypts it, and chooses by plaintext length. http does it
 * from a version string alone.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.softap;

import com.cn.sylaren.iot.android.smartlink.constants.EnumSmartLinkVer;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.orhanobut.logger.Logger;

public class DataHandlerFactory {
    /**
     * Returns null when the input is null or decryption fails, so callers must check before
     * calling prepareSend or readValues.
     */
    public static BaseDataHandler decoder(byte[] receiveEncrypted, String key,
                                          String homeWifiSsid, String homeWifiPwd, String accessKey,
                                          String accessIv, long code) {
        if (receiveEncrypted==null){
            return null;
        }
        // cut the data at the first run of four zero bytes
        byte[] bytes = ByteArrayUtils.concat(receiveEncrypted, new byte[]{0, 0, 0});
        int offset = 0;
        while (offset + 3 < bytes.length
                && !(bytes[offset] == 0 && bytes[offset + 1] == 0 && bytes[offset + 2] == 0 && bytes[offset + 3] == 0)) {
            offset++;
        }
        byte[] trimmed = ByteArrayUtils.subBytes(bytes, 0, offset);
        // The same key string serves as both AES key and IV.
        byte[] receiveDecrypted = AesUtils.aesDecrypt(trimmed, key, key);
        if (receiveDecrypted == null) {
            Logger.e("解密从模块发过来的数据失败:" + HexUtils.bytesToHexString(receiveEncrypted));
            return null;
        }
        // Exactly 10 plaintext bytes means the V1.2 binary layout (6 MAC bytes and 4 pcb bytes).
        // Any other length is treated as V1.3 JSON.
        if (receiveDecrypted.length == 10) {
            return new DataV12Impl(key, homeWifiSsid, homeWifiPwd, receiveDecrypted, accessKey, accessIv,
                    code);
        } else {
            return new DataV13Impl(key, homeWifiSsid, homeWifiPwd, receiveDecrypted, accessKey, accessIv,
                    code);
        }

    }

    /**
     * Only the exact VER1_2 value gives a V1.2 handler, and any other string gives V1.3. A null
     * ver throws NullPointerException.
     */
    public static BaseDataHandler http(String ver) {
        if (ver.equals(EnumSmartLinkVer.VER1_2.getValue())) {
            return new DataV12Impl(ver);
        } else {
            return new DataV13Impl(ver);
        }
    }
}
