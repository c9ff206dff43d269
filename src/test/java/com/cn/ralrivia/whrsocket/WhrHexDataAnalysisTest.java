/*
 * Checks the ralrivia WhrHexDataAnalysis entry points. One test gets a state from 16 zero bytes
 * with no description. The other gets a state from a frame and a JSON description whose "reg"
 * pattern picks named values out of the frame's bits.
 */
package com.cn.ralrivia.whrsocket;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.WhrPublicConstants;

import org.junit.Test;

public class WhrHexDataAnalysisTest {
    @Test
    public void oneByteAfterTheHeaderIsTheOfflineState() {
        JSONObject state = WhrHexDataAnalysis.analysisStateByfirstDecryptedBytes("{}", new byte[16], null, null);
        assertEquals(70, state.getIntValue("state"));
    }

    @Test
    public void onlyTheBytes3b51MarkAnUnbind() {
        // Java and JSON escaping both apply, so \\\\d in the source reaches the pattern as \d. The
        // pattern skips four 8-digit groups and captures the next three as a, b and c.
        String description = "{\"receive\":{\"type\":\"reg\",\"reg\":\"(?:\\\\d{8} ){4}(\\\\d{8}) (\\\\d{8}) (\\\\d{8})\",\"regName\":\"[a,b,c]\"}}";
        // the hex text 303b0a3b13b510 holds "3b51" across the bytes 13 and b5
        JSONObject state = WhrHexDataAnalysis.analysisAfterDecryptedState(description, new byte[] {'0', ';', 0x0a, ';', 0x13, (byte) 0xb5, 0x10});
        // The ralrivia test expects WhrPublicConstants.RETURN_STATE, not the smartsocket
        // EnumReturnState.
        assertEquals(WhrPublicConstants.RETURN_STATE.MACHINE_STATE, state.get("state"));
        assertEquals(181, state.getJSONObject("command").getIntValue("b"));
    }
}
