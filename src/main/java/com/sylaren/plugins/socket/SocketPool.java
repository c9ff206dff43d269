package com.sylaren.plugins.socket;

/**
 * SocketPlugin代理接口，处理数据返回及错误回调
 */
public interface SocketPool {
	/**
	 * socket连接事件
	 *
	 * @param buildKey	全局唯一标识
	 * @param c	socket连接
	 */
	void connectEvent(String buildKey, Connection c);

	/**
	 * 重连失败回调
	 *
	 * @param buildKey	全局唯一标识
	 * @param c	socket连接
	 */
	void cantconnectEvent(String buildKey, Connection c);

	/**
	 * 发送事件回调
	 */
	void sendEvent(String host, int port, String buildKey);

	/**
	 * 接收回调
	 *
	 * @param host	地址
	 * @param port	端口号
	 * @param chunk	底层代理返回数据
	 */
	void receiveEvent(String host, int port, byte[] chunk);
}
