/*
 * Drives the SmartSocket Cordova plugin under Robolectric through App against a ServerSocket on
 * the loopback interface. Each frame on the wire is a 2-byte big-endian length, then the frame in
 * the AES outer wrapper keyed by SocketConstantsUtils.key and iv. Inside the wrapper, "type;MAC;"
 * comes before a body that is AES-encrypted again with the device's key and iv. The plugin reports
 * back by loading javascript: URLs on window.whr.plugins.socket, which the tests wait for. Every
 * test gets its own server on a free port, and tearDown disconnects every connection before
 * closing that server.
 */
package com.cn.sylaren.app.smartsocket.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cn.sylaren.iot.android.smartsocket.BroadCastConstants;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.SocketConstantsUtils;
import com.cn.sylaren.iot.control.smartsocket.decoder.DecoderFactory;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyClient;
import com.sylaren.whrsmart.App;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The control server is played on 127.0.0.1; the app's NettyService is started as Android would. */
@RunWith(RobolectricTestRunner.class)
public class SocketPluginImplTest {
    private static final String AUTHORIZATION = "00112233-44556677-8899aabb-ccddeeff";
    private static final String MAC = "a0b1c2d3e4f5";
    /**
     * 16 ASCII characters each, so they give a 16-byte AES-128 key and a 16-byte CBC iv.
     */
    private static final String DEVICE_KEY = "devkey0123456789";
    private static final String DEVICE_IV = "deviv01234567890";

    private final App app = new App();
    private final ServerSocket server;
    /**
     * The connection key that connect answers with and that disconnect, isConnected and
     * encryptAndSendBinary take.
     */
    private final String key;

    public SocketPluginImplTest() throws Exception {
        // Port 0 lets the system pick a free port; backlog 5, bound to loopback only.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        key = "127.0.0.1:" + server.getLocalPort();
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects before closing, so the client does not keep retrying a port that has gone.
        app.exec("SmartSocket", "disconnectAll");
        server.close();
    }

    private Socket connect() throws Exception {
        assertEquals("OK \"" + key + "\"", app.exec("SmartSocket", "connect", "user1", AUTHORIZATION, "127.0.0.1", server.getLocalPort(), false).next());
        // Blocks until the client's connection arrives; after that, the plugin must report it to
        // JavaScript under the same key.
        Socket peer = server.accept();
        assertEquals("javascript:window.whr.plugins.socket.dispatchConnect(\"" + key + "\");", app.awaitUrl("dispatchConnect"));
        return peer;
    }

    private void setTarget(String deviceId) throws Exception {
        // Keeps the fixed MAC and varies only the device id.
        setTarget(MAC, deviceId);
    }

    private void setTarget(String mac, String deviceId) throws Exception {
        // The arguments are MAC, device id, user, device key, device iv and authorization.
        assertEquals("OK \"OK\"", app.exec("SmartSocket", "setTarget", mac, deviceId, "user1", DEVICE_KEY, DEVICE_IV, AUTHORIZATION).next());
    }

    /** Waits past the client's 5 s reconnect interval for a connection that should not come. */
    private static void assertNoReconnect(ServerSocket listener) throws Exception {
        // 6 s is longer than the 5 s reconnect interval; accept throws SocketTimeoutException if
        // nothing arrives in that time.
        listener.setSoTimeout(6000);
        try {
            listener.accept();
            // Only the timeout is caught, so this error escapes and fails the test.
            throw new AssertionError("reconnected");
        } catch (SocketTimeoutException expected) {
        }
    }

    /** Sends a frame from the target device: "0;MAC;" and the body, in the outer wrapper. */
    private static void send(DataOutputStream out, byte[] body) throws Exception {
        // Type byte '0', then the MAC between ';' separators, the same layout WhrSocketDecoderV1
        // reads.
        byte[] frame = AesUtils.aesEncrypt(ByteArrayUtils.concat(("0;" + MAC + ";").getBytes(), body),
                SocketConstantsUtils.key, SocketConstantsUtils.iv);
        // writeShort writes the low 16 bits big-endian, the same two bytes that
        // ByteArrayUtils.intToByteArray produces.
        out.writeShort(frame.length);
        out.write(frame);
        out.flush();
    }

    @Test
    public void connectStartsTheServiceAndDispatchesConnect() throws Exception {
        // With too few arguments the call fails at once with a "Missing arguments" error and
        // starts nothing.
        assertTrue(app.exec("SmartSocket", "connect", "user1").next().startsWith("ERROR \"Missing arguments"));
        connect();
        // A successful connect has started exactly one service.
        assertEquals(1, app.services.size());
    }

    /** Connects to a port that no server holds; returns the port once the failure is dispatched. */
    private int connectToAClosedPort() throws Exception {
        int port = server.getLocalPort();
        // Closing the server leaves the port with no listener, so the connection is refused.
        server.close();
        app.exec("SmartSocket", "connect", "user1", AUTHORIZATION, "127.0.0.1", port, false);
        assertEquals("javascript:window.whr.plugins.socket.dispatchCantconnect();", app.awaitUrl("dispatchCantconnect"));
        return port;
    }

    @Test
    public void refusedPortDispatchesCantconnect() throws Exception {
        int port = connectToAClosedPort();
        // The key is built from the same port, so this disconnect targets the failed connection
        // and must stop its retries.
        app.exec("SmartSocket", "disconnect", key);
        try (ServerSocket again = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            // Listens on the same port again; a retry after the disconnect would be accepted and
            // fail.
            assertNoReconnect(again);
        }
    }

    @Test
    public void retriesEndWhenNoneAreLeft() throws Exception {
        connectToAClosedPort();
        // the client waits 5 s before its next try, which is now the last
        NettyClient.getInstance().setReconnectNum(0);
        // Setting the count after the first failure turns the pending retry into the last one; its
        // failure brings dispatchNeverReconnect.
        assertEquals("javascript:window.whr.plugins.socket.dispatchNeverReconnect();", app.awaitUrl("dispatchNeverReconnect"));
    }

    @Test
    public void tlsWithoutAContextNeverConnectsInPlainText() throws Exception {
        // No TLS context can be built from files that do not exist.
        NettyClient.getInstance().setTlsParams("missing.p12", "missing.p12", "secret", "secret");
        app.exec("SmartSocket", "connect", "user1", AUTHORIZATION, "127.0.0.1", server.getLocalPort(), true);
        // Waits for any socket.dispatch URL, so a dispatchConnect from a plain connection would be
        // returned here and fail the equality.
        assertEquals("javascript:window.whr.plugins.socket.dispatchCantconnect();", app.awaitUrl("socket.dispatch"));
        app.exec("SmartSocket", "disconnect", key);
        // A connection made earlier in plain text would still sit in the backlog, be accepted here
        // and fail the test.
        assertNoReconnect(server);
    }

    @Test
    public void disconnectDestroysTheServiceWithoutReconnect() throws Exception {
        Socket peer = connect();
        // isConnected answers 1 or 0.
        assertEquals("OK 1", app.exec("SmartSocket", "isConnected", key).next());
        assertEquals("OK \"OK\"", app.exec("SmartSocket", "disconnect", key).next());
        // disconnect stops the service as well as the connection.
        assertEquals(0, app.services.size());
        // read() returning -1 shows the client closed its end of the socket.
        assertEquals(-1, peer.getInputStream().read());
        assertEquals("javascript:window.whr.plugins.socket.dispatchClosed();", app.awaitUrl("dispatchClosed"));
        assertEquals("OK 0", app.exec("SmartSocket", "isConnected", key).next());
        assertNoReconnect(server);
    }

    @Test
    public void disconnectAllClosesTheConnection() throws Exception {
        Socket peer = connect();
        assertEquals("OK \"OK\"", app.exec("SmartSocket", "disconnectAll").next());
        assertEquals(-1, peer.getInputStream().read());
        assertEquals("javascript:window.whr.plugins.socket.dispatchClosed();", app.awaitUrl("dispatchClosed"));
        assertEquals(0, app.services.size());
    }

    @Test
    public void encryptAndSendBinarySendsToTheTarget() throws Exception {
        setTarget("dev1");
        DataInputStream in = new DataInputStream(connect().getInputStream());
        assertEquals("OK \"OK\"", app.exec("SmartSocket", "encryptAndSendBinary", key, "", "user1", "dev1", "", "", "0A 1B 2C", "0").next());
        // The first two bytes give the length of the wrapped frame.
        byte[] frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        // Removes the outer wrapper with the shared key and iv, then parses the V1 header.
        WhrSocketMessage message = DecoderFactory.decode(EnumDeviceName.MOBILE,
                AesUtils.aesDecrypt(frame, SocketConstantsUtils.key, SocketConstantsUtils.iv));
        assertEquals(MAC, message.getHeader().getMacAddress());
        // The hex text "0A 1B 2C", spaces included, arrives as the body encrypted with the device
        // key and iv.
        assertArrayEquals(new byte[] {0x0a, 0x1b, 0x2c}, AesUtils.aesDecrypt(message.getContent(), DEVICE_KEY, DEVICE_IV));
        // a v1 frame needs the device's MAC
        setTarget("null", "dev2");
        // The MAC given to setTarget is the text "null"; the send to dev2 is refused with an error
        // naming the connection key.
        assertEquals("ERROR \"Cannot send data to " + key + "\"", app.exec("SmartSocket", "encryptAndSendBinary", key, "", "user1", "dev2", "", "", "0A", "0").next());
    }

    @Test
    public void framesForTheTargetReachJavaScriptButHeartbeatsDoNot() throws Exception {
        setTarget("null");
        DataOutputStream out = new DataOutputStream(connect().getOutputStream());
        // A single 'H' byte as body.
        send(out, new byte[] {'H'});
        // A body encrypted with the device key; the plugin decrypts it, so JavaScript gets 010203.
        send(out, AesUtils.aesEncrypt(new byte[] {1, 2, 3}, DEVICE_KEY, DEVICE_IV));
        String url = app.awaitUrl("socket.receive(");
        // The receive call carries host, port, connection key and a JSON object.
        assertTrue(url, url.startsWith("javascript:window.whr.plugins.socket.receive(\"127.0.0.1\"," + server.getLocalPort() + ",\"" + key + "\",{"));
        assertTrue(url, url.contains("\"contentHex\":\"010203\"") && url.contains("\"macAddress\":\"" + MAC + "\""));
        // Exactly one receive URL, so the 'H' frame sent first produced none.
        assertEquals(1, app.urls.stream().filter(u -> u.contains("socket.receive(")).count());
    }

    @Test
    public void receivedDataReachesJavaScriptAsJson() throws Exception {
        // Loads the plugin first, so it is in place before the broadcast is sent.
        app.plugin("SmartSocket");
        app.activity.sendBroadcast(new Intent(BroadCastConstants.ACTION_BROADCAST).setPackage(app.activity.getPackageName())
                .putExtra(BroadCastConstants.BROAD_KEY, "{\"action\":\"receive\",\"hex\":\"\",\"data\":\"text\"}"));
        String url = app.awaitUrl("socket.receive(");
        // The data field reaches JavaScript as the last argument of receive.
        assertTrue(url, url.endsWith(",\"text\");"));
    }

    @Test
    public void reloginDisconnectsAndIsStillPassedOn() throws Exception {
        setTarget("null");
        Socket peer = connect();
        // A single 'G' byte as body.
        send(new DataOutputStream(peer.getOutputStream()), new byte[] {'G'});
        // Hex 47 is 'G', so the frame still reaches JavaScript.
        assertTrue(app.awaitUrl("socket.receive(").contains("\"contentHex\":\"47\""));
        // The client then closes the socket by itself, without a disconnect call.
        assertEquals(-1, peer.getInputStream().read());
        assertEquals("javascript:window.whr.plugins.socket.dispatchClosed();", app.awaitUrl("dispatchClosed"));
    }

    @Test
    public void sendBlankQueryAnswersSuccess() throws Exception {
        connect();
        // After a connect, sendBlankQuery answers OK.
        assertEquals("OK \"OK\"", app.exec("SmartSocket", "sendBlankQuery").next());
    }
}
