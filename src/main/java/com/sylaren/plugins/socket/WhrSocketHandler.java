/*
 * Callbacks that SocketPoolImpl forwards connection, failure, send and receive events to.
 */
package com.sylaren.plugins.socket;

public interface WhrSocketHandler {
    public void connectEvent(String host, Connection socket);

    public void cantconnectEvent(String host);

    public void sendEvent(String host, int port, String line);

    public void receiveEvent(String host, int port, byte[] data);

}
