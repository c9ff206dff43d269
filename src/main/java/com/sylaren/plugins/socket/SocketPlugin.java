package com.sylaren.plugins.socket;

/**
 * SocketPlugin代理接口，处理数据返回
 */
public interface SocketPlugin {
	/**
	 * socket连接事件
	 *
	 * @param buildKey	全局唯一标识
	 */
	void connectEvent(String buildKey);

	/**
	 * 重连失败回调
	 *
	 * @param buildKey	全局唯一标识
	 */
	void cantconnectEvent(String buildKey);

	/**
	 * 长时间回调时使用的，在这期间是否打开其他页面
	 *
	 * @param buildKey	全局唯一标识
	 */
	void neverReconnectEvent(String buildKey);

	/**
	 * 发送事件回调
	 */
	void sendEvent();

	/**
	 * 接收socket数据流
	 *
	 * @param host	地址
	 * @param port	端口号
	 * @param chunk	底层代理返回数据
	 */
	void receiveEvent(String host, int port, byte[] chunk);
}
