/*
 * Drives the WhrSocket plugin against a ServerSocket on the loopback address, checking both what
 * reaches the peer and the javascript: URLs the plugin loads. JUnit builds a new instance for each
 * test, so every test gets a fresh App and a fresh server on a free port. That makes key, the
 * plugin's name for the connection, unique to the test, and tearDown drops every connection before
 * closing the server. Frames travel as a two-byte length and a body under the public key and iv,
 * which readFrame and writeFrame unwrap and wrap; dataOf then checks the UserId2 header inside and
 * returns the data after it.
 */
package com.sylaren.plugins.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.sylaren.whrsmart.App;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The control server is played on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SocketPluginImplTest {
    /**
     * Four groups of eight hex digits; the receive test shows the plugin joins the first two into
     * a key and the last two into an iv.
     */
    private static final String AUTHORIZATION = "00112233-44556677-8899aabb-ccddeeff";
    /**
     * Sixteen characters each, handed to encryptAndSendBinary; the plugin then also tries them on
     * incoming payloads.
     */
    private static final String ACCESS_KEY = "accesskey0123456";
    private static final String ACCESS_IV = "accessiv01234567";

    private final App app = new App();
    private final ServerSocket server;
    private final String key;

    public SocketPluginImplTest() throws Exception {
        // Port 0 takes any free port, and binding to loopback keeps the server off other
        // interfaces.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        key = "127.0.0.1:" + server.getLocalPort();
    }

    @After
    public void tearDown() throws Exception {
        // Runs before the server is closed so that no connection or pending retry outlives the
        // test; closing a ServerSocket that is already closed, as in the refused-port test, does
        // nothing.
        app.exec("WhrSocket", "disconnectAll");
        server.close();
    }

    /** Connects, and returns the server's end once the plugin has dispatched the connect. */
    private Socket connect(boolean hasHead, boolean hasNewline) throws Exception {
        assertEquals("OK \"" + key + "\"", app.exec("WhrSocket", "connect", "user1", AUTHORIZATION, "127.0.0.1", server.getLocalPort(), hasHead, hasNewline, "", new JSONArray()).next());
        // accept returns once the plugin's socket arrives; awaiting the dispatch afterwards still
        // works, because awaitUrl scans every URL kept so far.
        Socket peer = server.accept();
        assertEquals("javascript:window.whr.plugins.socket.dispatchConnect(\"" + key + "\");", app.awaitUrl("dispatchConnect"));
        return peer;
    }

    /** Reads one length-prefixed frame and removes the outer wrapper. */
    private static byte[] readFrame(DataInputStream in) throws Exception {
        // The length is an unsigned big-endian short, so a frame holds up to 65535 bytes;
        // readFully blocks until all of them arrive.
        byte[] frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        return AesUtils.aesDecrypt(frame, WhrPublicConstants.key, WhrPublicConstants.iv);
    }

    private static void writeFrame(DataOutputStream out, byte[] plain) throws Exception {
        byte[] frame = AesUtils.aesEncrypt(plain, WhrPublicConstants.key, WhrPublicConstants.iv);
        out.writeShort(frame.length);
        out.write(frame);
        out.flush();
    }

    /** The UserId2 frame: '9', then length-prefixed user id, target id, command type and trace id, then the data. */
    private static byte[] dataOf(byte[] frame, String userId, String targetId) {
        // Layout for user "user1" and an empty target: frame[1] = 5 and bytes 2 to 6 hold the
        // name, frame[7] = 0, frame[8] is the command type's length n, frame[9+n] must be 8, and
        // the data starts at 18+n.
        assertEquals('9', frame[0]);
        int at = 1;
        assertEquals(userId, new String(frame, at + 1, frame[at], StandardCharsets.UTF_8));
        at += 1 + frame[at];
        assertEquals(targetId, new String(frame, at + 1, frame[at], StandardCharsets.UTF_8));
        at += 1 + frame[at];
        // The command type is skipped without a check; only its length byte is read.
        at += 1 + frame[at];
        assertEquals(8, frame[at]);
        // One length byte plus the eight bytes of the trace id.
        at += 9;
        return Arrays.copyOfRange(frame, at, frame.length);
    }

    @Test
    public void connectDispatchesConnectAndSendsBlankQuery() throws Exception {
        // With only the user id, connect answers with an error at once instead of a key.
        assertEquals("ERROR \"Missing arguments when calling 'connect' action.\"", app.exec("WhrSocket", "connect", "user1").next());
        Socket peer = connect(true, false);
        // With hasHead true, the plugin's first frame is a blank query: a UserId2 frame from user1
        // with an empty target and no data.
        assertEquals(0, dataOf(readFrame(new DataInputStream(peer.getInputStream())), "user1", "").length);
    }

    @Test
    public void refusedPortDispatchesCantconnect() throws Exception {
        int port = server.getLocalPort();
        // With the server closed, the port refuses connections, so connect fails and the plugin
        // dispatches dispatchCantconnect with no arguments.
        server.close();
        app.exec("WhrSocket", "connect", "user1", AUTHORIZATION, "127.0.0.1", port, true, false, "", new JSONArray());
        assertEquals("javascript:window.whr.plugins.socket.dispatchCantconnect();", app.awaitUrl("dispatchCantconnect"));
        // the retry waits ten seconds; a disconnect before then cancels it
        app.exec("WhrSocket", "disconnect", key);
        // Rebinding the port and waiting 11 seconds, one more than the retry delay, shows that no
        // retry comes; the timeout is the passing outcome.
        try (ServerSocket again = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            again.setSoTimeout(11000);
            again.accept();
            throw new AssertionError("reconnected after disconnect");
        } catch (java.net.SocketTimeoutException expected) {
        }
    }

    @Test
    public void peerClosingDispatchesCantconnect() throws Exception {
        connect(false, true).close();
        assertEquals("javascript:window.whr.plugins.socket.dispatchCantconnect();", app.awaitUrl("dispatchCantconnect"));
        // awaitUrl scans every URL kept so far, so without clearing it would return the first
        // failure at once.
        app.urls.clear();
        // The second round runs with newline mode off, after the first ran with it on.
        connect(false, false).close();
        assertEquals("javascript:window.whr.plugins.socket.dispatchCantconnect();", app.awaitUrl("dispatchCantconnect"));
    }

    @Test
    public void disconnectClosesTheConnectionWithoutReconnect() throws Exception {
        Socket peer = connect(false, true);
        // isConnected answers 1 or 0 as a number, so the value has no quotes.
        assertEquals("OK 1", app.exec("WhrSocket", "isConnected", key).next());
        assertEquals("OK \"Disconnected from " + key + "\"", app.exec("WhrSocket", "disconnect", key).next());
        // read returning -1 means the plugin closed its end of the socket.
        assertEquals(-1, peer.getInputStream().read());
        assertEquals("OK 0", app.exec("WhrSocket", "isConnected", key).next());
    }

    @Test
    public void disconnectAllClosesEveryConnection() throws Exception {
        Socket peer = connect(false, true);
        assertEquals("OK \"All connections were closed.\"", app.exec("WhrSocket", "disconnectAll").next());
        assertEquals(-1, peer.getInputStream().read());
        assertEquals("OK 0", app.exec("WhrSocket", "isConnected", key).next());
    }

    @Test
    public void sendWritesTheLine() throws Exception {
        Socket peer = connect(false, true);
        assertEquals("OK \"OK\"", app.exec("WhrSocket", "send", key, "hello").next());
        // readLine returning "hello" shows that, with hasNewline true, the text was written
        // followed by a line end.
        assertEquals("hello", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
        assertEquals("ERROR \"No connection found with host 127.0.0.1:1\"", app.exec("WhrSocket", "send", "127.0.0.1:1", "hello").next());
    }

    @Test
    public void encryptAndSendBinarySendsTheEncryptedFrame() throws Exception {
        DataInputStream in = new DataInputStream(connect(false, false).getInputStream());
        // The two empty arguments don't replace the connection's user, since the frame still names
        // user1, with group7 as target; the data is given as spaced hex text.
        assertEquals("OK \"OK\"", app.exec("WhrSocket", "encryptAndSendBinary", key, "", "", "group7", ACCESS_KEY, ACCESS_IV, "0A 1B 2C").next());
        byte[] data = dataOf(readFrame(in), "user1", "group7");
        // Inside the outer wrapper, the data is encrypted once more under the access key and iv.
        assertArrayEquals(new byte[] {0x0a, 0x1b, 0x2c}, AesUtils.aesDecrypt(data, ACCESS_KEY, ACCESS_IV));
    }

    @Test
    public void receivedFramesReachJavaScriptDecrypted() throws Exception {
        Socket peer = connect(true, false);
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        // Host, port and key, followed by the received bytes as lowercase hex.
        String receive = "javascript:window.whr.plugins.socket.receive(\"127.0.0.1\"," + server.getLocalPort() + ",\"" + key + "\",\"";
        // under the access key
        app.exec("WhrSocket", "encryptAndSendBinary", key, "", "", "group7", ACCESS_KEY, ACCESS_IV, "00");
        writeFrame(out, ByteArrayUtils.concat("6;dev;".getBytes(), AesUtils.aesEncrypt(new byte[] {1, 2}, ACCESS_KEY, ACCESS_IV)));
        // 363b6465763b is the hex of "6;dev;", kept as sent, and 0102 is the decrypted payload.
        assertEquals(receive + "363b6465763b0102\");", app.awaitUrl("0102"));
        // under the key and iv taken from the authorization
        assertNull(AesUtils.aesDecrypt(AesUtils.aesEncrypt(new byte[] {3, 4}, "0011223344556677", "8899aabbccddeeff"), ACCESS_KEY, ACCESS_IV));
        writeFrame(out, ByteArrayUtils.concat("6;dev;".getBytes(), AesUtils.aesEncrypt(new byte[] {3, 4}, "0011223344556677", "8899aabbccddeeff")));
        assertEquals(receive + "363b6465763b0304\");", app.awaitUrl("0304"));
        // a control frame is passed on as it is
        out.writeShort(1);
        out.write('H');
        out.flush();
        // The quotes make the match fall on the data field alone, not on a port number that
        // happens to contain 48.
        assertEquals(receive + "48\");", app.awaitUrl("\"48\""));
    }

    @Test
    public void sendBlankQuerySendsABlankQueryFrame() throws Exception {
        DataInputStream in = new DataInputStream(connect(true, false).getInputStream());
        // Discards the blank query sent at connect, so the next frame read is the one
        // sendBlankQuery writes.
        readFrame(in);
        assertEquals("OK \"OK\"", app.exec("WhrSocket", "sendBlankQuery", key).next());
        assertEquals(0, dataOf(readFrame(in), "user1", "").length);
    }
}
