/*
 * Runs one TCP connection on its own daemon thread. run connects with a 10-second timeout, reports
 * the connection to the SocketPool, then reads messages and passes each to receiveEvent as bytes
 * until close sets mustClose or a read fails. Framing is picked by hasHead (two-byte length
 * prefix), else hasNewline (one line per message), else whatever one read returns. write and
 * writeBinary use the socket's output stream from the caller's thread. A Timer sends the heartbeat
 * every 40 seconds when either payload is non-empty.
 */
package com.sylaren.plugins.socket;

import android.util.Log;

import com.cn.ralrivia.commonutils.WhrEncryptUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * socket连接
 *
 */
public class Connection extends Thread {

	/**
	 * 订阅的绑定键值
	 */
	private String buildKey;
	private String host;
	private int port;
	/**
	 * Set by close; the read loop ends when it sees it.
	 */
	private Boolean mustClose;
	private Socket socket;
	private PrintWriter writer;
	private DataInputStream dataInputStream;
	private BufferedReader bufferedReader;
	private SocketPool socketPool;
	private OutputStream outputStream;
	private InputStream inputStream;
	private Timer timer;
	private boolean hasHead;
	private boolean hasNewline;
	/**
	 * Text heartbeat; sent only when not the empty string.
	 */
	private String heartbeatStr;
	/**
	 * Byte heartbeat as JSON numbers; sent only when non-empty.
	 */
	private JSONArray heartbeatArr;
	private String TAG = "whr.socket";

	public Connection(SocketPool socketPool, String host, int port) {
		// As a daemon, this reader does not keep the JVM alive.
		this.setDaemon(true);
		mustClose = false;
		this.host = host;
		this.port = port;
		this.socketPool = socketPool;
	}

	public Connection(SocketPool socketPool, String host, int port, String buildKey, boolean hasHead,
			boolean hasNewline, String heartbeatStr, JSONArray heartbeatArr) {
		this(socketPool, host, port);
		this.buildKey = buildKey;
		this.hasHead = hasHead;
		this.hasNewline = hasNewline;
		this.heartbeatStr = heartbeatStr;
		this.heartbeatArr = heartbeatArr;
	}

	/**
	 * check whether the device is connected or not
	 */
	public boolean isConnected() {
		// All socket state checks must pass, then available() probes the stream; an IOException
		// from it marks the connection as down.
		boolean re = false;
		if (socket != null && socket.isConnected() && socket.isBound() && !socket.isClosed() && !socket.isInputShutdown()
				&& !socket.isOutputShutdown()) {
			re = true;
		}
		if (re) {
			try {
				socket.getInputStream().available();
			} catch (IOException ex) {
				re = false;
			}
		}
		return re;
	}

	/**
	 * Closes this connection
	 */
	public void close() {
		try {
			// mustClose is set first so that run can tell an exception caused by this close from a
			// real failure and skip the cantconnect report.
			mustClose = true;
			if (timer != null) {
				timer.cancel();
			}
			// An already-closed socket is skipped, so a second close only cancels the timer again.
			if (!socket.isClosed()) {
				socket.shutdownInput();
				socket.shutdownOutput();
				writer.close();
				dataInputStream.close();
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the string data to the socket
	 */
	public void write(String data) {
		// println appends the line separator, so each call sends one line.
		writer.println(data);
		writer.flush();
	}

	/**
	 * 向服务器发送二进制数据
	 */
	public void writeBinary(byte[] data) throws IOException {
		// The bytes are sent as given, with no length header added.
		outputStream.write(data);
		outputStream.flush();
	}

	/**
	 * Keeps the connection open, and updates
	 */
	@Override
	public void run() {
		// This 512-byte buffer is used as-is only in the unframed mode; the other modes replace it
		// per message.
		byte[] rawbytes = new byte[512];

		try {
			InputStream in;

			socket = new Socket();
			socket.setTcpNoDelay(true);
			// Wait max. 10 Seconds until timeout
			socket.connect(new InetSocketAddress(host, port), 10 * 1000);

			outputStream = socket.getOutputStream();
			// writer and writeBinary share outputStream, so text and binary writes go out on the
			// same stream.
			writer = new PrintWriter(outputStream, true);

			in = socket.getInputStream();
			inputStream = in;
			dataInputStream = new DataInputStream(in);
			// Both readers wrap the same stream and only one is used, chosen by mode, since
			// BufferedReader reads ahead into its own buffer.
			bufferedReader = new BufferedReader(new InputStreamReader(in));

			// The connection is reported only after every stream exists, so the pool can write to
			// it at once.
			socketPool.connectEvent(buildKey, this);

			// Thread to send heartbeat
			TimerTask heartbeat = new TimerTask() {

				@Override
				public void run() {
					if (!heartbeatStr.equals("")) {
						write(heartbeatStr);
					}
					if (heartbeatArr.length() != 0) {

						try {
							byte[] heartBeat = new byte[heartbeatArr.length()];
							for (int i = 0; i < heartbeatArr.length(); ++i) {
								// Each number is cast to a byte, so 255 is sent as 0xFF.
								heartBeat[i] = (byte) heartbeatArr.getInt(i);
							}
							Log.i(TAG, "发送心跳");
							writeBinary(heartBeat);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			};

			if (!heartbeatStr.equals("") || heartbeatArr.length() != 0) {
				timer = new Timer();
				// The first beat comes 40 seconds after connecting, then one every 40 seconds.
				timer.scheduleAtFixedRate(heartbeat, 40000, 40000);
			}

			while (!mustClose) {

				try {
					int len = 0;
					if (!isConnected()) {
						continue;
					}
					if (hasHead) {
						// Two-byte length header followed by the payload
						len = dataInputStream.readUnsignedShort();
						Log.i(TAG, "收到数据，头表示数据长度为：" + len);
						// Header bytes 0x00 0x05 give len 5. readFully waits for all 5 bytes, or
						// throws EOFException if the stream ends first. len 0 raises no event.
						rawbytes = new byte[len];
						dataInputStream.readFully(rawbytes);

						if (len > 0) {
							Log.i(TAG, "数据区为(未解密)：" + WhrEncryptUtils.bytesToHexString(rawbytes));
							socketPool.receiveEvent(this.host, this.port, rawbytes);
						}

					} else if (hasNewline) {

						String msg = bufferedReader.readLine();

						if(msg != null){
							// Converting string to byte[]
							rawbytes = msg.getBytes();
							// getBytes uses the platform charset, and the line separator is
							// already stripped by readLine.
							len = rawbytes.length;

							byte[] dataBytes = new byte[len];
							System.arraycopy(rawbytes, 0, dataBytes, 0, len);
							if (len > 0) {
								socketPool.receiveEvent(this.host, this.port, dataBytes);
							}
						} else {
							// The end of the stream: the peer has closed the connection.
							throw new IOException("Connection closed by " + host + ":" + port);
						}
					} else {
						// One read returns what has arrived, up to 512 bytes, so a message may be
						// split or merged. At end of stream read gives -1, the array allocation
						// throws, and the generic handler below ends the loop.
						len = inputStream.read(rawbytes);
						byte[] dataBytes = new byte[len];
						System.arraycopy(rawbytes, 0, dataBytes, 0, len);
						if (len > 0) {
							socketPool.receiveEvent(this.host, this.port, dataBytes);
						}
					}

				} catch (EOFException e) {
					e.printStackTrace();
					close();
					socketPool.cantconnectEvent(buildKey, this);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					// Unreported only when close() came first, from a disconnect.
					boolean closing = mustClose;
					close();

					if (!closing) {
						socketPool.cantconnectEvent(buildKey, this);
					}
					break;
				}
			}
		} catch (UnknownHostException e) {
			// Connect-time failures are reported through the same callback as read failures.
			socketPool.cantconnectEvent(buildKey, this);
		} catch (IOException e) {
			socketPool.cantconnectEvent(buildKey, this);
		} catch (Exception e) {
			socketPool.cantconnectEvent(buildKey, this);
			e.printStackTrace();
		}
	}
}
