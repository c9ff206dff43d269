/*
 * Checks three parts without Android. EncoderFactory must return null for a V3 mobile frame that
 * has no device key and salt. WhrHexDataAnalysis must split a decrypted state frame into named
 * values through a pattern over its bits. SecureNettySslContextFactory must build a client TLS
 * context from a PKCS12 store and a PEM certificate, both made here with keytool. The first test
 * sets the static wrapper key and iv, and they stay set for later tests in the same JVM.
 */
package com.cn.sylaren.iot.control.smartsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumReturnState;
import com.cn.sylaren.iot.control.smartsocket.constants.SocketConstantsUtils;
import com.cn.sylaren.iot.control.smartsocket.encoder.EncoderFactory;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.netty.ssl.SecureNettySslContextFactory;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrHexDataAnalysis;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrSocketGenerator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The SmartSocket frame rules and the client's TLS context. */
public class ProtocolTest {
    @Test
    public void anEncryptedV3FrameNeedsAKey() {
        // Both are 16 characters, so the wrapper cipher can be built.
        SocketConstantsUtils.key = "wrapkey012345678";
        SocketConstantsUtils.iv = "wrapiv0123456789";
        WhrSocketMessage message = WhrSocketGenerator.getWhrSocketMessageRaw(EnumFrameType.COMMON_COMMAND.getValue(),
                EnumFrameVersion.MOBILEV3, new byte[] {1, 2}, null, null, "user1", "dev1", "a0b1c2d3e4f5", null);
        // Without a key and salt the encoder returns null instead of throwing.
        assertNull(EncoderFactory.encode(EnumDeviceName.MOBILE, message, null, null, true));
        // The same message encodes once a 16-character key and salt are given.
        assertNotNull(EncoderFactory.encode(EnumDeviceName.MOBILE, message, "devkey0123456789", "deviv01234567890", true));
    }

    @Test
    public void stateFramesAreParsedIntoEveryGroup() {
        JSONObject rule = JSONObject.parseObject("{\"reg\":\"(?:\\\\d{8} ){4}(\\\\d{8}) (\\\\d{8}) (\\\\d{8})\",\"regName\":\"[a,b,c]\"}");
        // the hex text 303b0a3b13b510 holds "3b51" across the bytes 13 and b5, which is no unbind
        JSONObject state = WhrHexDataAnalysis.analysisAfterDecryptedState(rule, new byte[] {'0', ';', 0x0a, ';', 0x13, (byte) 0xb5, 0x10});
        assertEquals(EnumReturnState.MACHINE_STATE, state.get("state"));
        JSONObject command = state.getJSONObject("command");
        // The seven bytes print as seven 8-digit binary groups. The pattern skips four and
        // captures 00010011, 10110101 and 00010000, which regName names a, b and c in order.
        assertEquals(19, command.getIntValue("a"));
        assertEquals(181, command.getIntValue("b"));
        assertEquals(16, command.getIntValue("c"));
    }

    /** A key store made with the JDK's keytool, and its certificate in a .cer file. */
    @Test
    public void aFailedTlsContextIsNotKeptAndACerFileIsATrustStore() throws Exception {
        // A fresh temporary directory holds the store and the certificate.
        File dir = Files.createTempDirectory("tls").toFile();
        // Uses the keytool next to the running Java, so the test needs a runtime that ships it.
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String store = new File(dir, "client.p12").getPath();
        String cer = new File(dir, "ca.cer").getPath();
        // A PKCS12 store with one RSA 2048 key pair under alias client; store password secret1.
        run(keytool, "-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", "secret1",
                "-alias", "client", "-dname", "CN=client", "-keyalg", "RSA", "-keysize", "2048");
        // -rfc writes the certificate as PEM text, and the .cer file is later used as the trust
        // store.
        run(keytool, "-exportcert", "-keystore", store, "-storepass", "secret1", "-alias", "client", "-rfc", "-file", cer);
        try {
            // The third argument is the key password; passing null must throw
            // NullPointerException.
            SecureNettySslContextFactory.getClientContext(store, store, null, "secret1");
            fail("no key password");
        } catch (NullPointerException expected) {
        }
        // After the failed call, good arguments must still give a working context, so the failure
        // left nothing cached.
        assertNotNull(SecureNettySslContextFactory.getClientContext(store, cer, "secret1", "secret1").createSSLEngine());
    }

    private static void run(String... command) throws Exception {
        // inheritIO shows keytool's output in the test log; a non-zero exit fails the test.
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor());
    }
}
