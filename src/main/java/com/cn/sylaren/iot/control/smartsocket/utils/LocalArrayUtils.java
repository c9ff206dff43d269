/*
 * Builds length-prefixed fields: head, one length byte, then the field. Example: head {1} with
 * "ab" gives {1, 2, 'a', 'b'}.
 */
package com.cn.sylaren.iot.control.smartsocket.utils;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;

import java.nio.charset.StandardCharsets;

public class LocalArrayUtils {
    /**
     * @return head, then one byte with the length of the field, then the field (null counts as empty)
     */
    public static byte[] appendLenArray(byte[] field, byte[] head) {
        if (field == null) {
            field = new byte[0];
        }
        // The length is cast to a byte, so 256 bytes write 0 and 200 write -56.
        return ByteArrayUtils.concat(ByteArrayUtils.concat(head, new byte[] {(byte) field.length}), field);
    }

    public static byte[] appendLenArray(String field, byte[] head) {
        // Text becomes UTF-8 first, so the length counts bytes: "é" counts 2.
        return appendLenArray(field == null ? null : field.getBytes(StandardCharsets.UTF_8), head);
    }
}
