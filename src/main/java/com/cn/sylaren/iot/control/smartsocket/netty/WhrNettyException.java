/*
 * Checked exception that carries an int value with its message; the no-argument form leaves the
 * value at 0.
 */
package com.cn.sylaren.iot.control.smartsocket.netty;

public class WhrNettyException extends Exception {
    private int value;


    public int getValue() {
        return value;
    }

    public WhrNettyException() {

    }

    public WhrNettyException(String msg,int value) {
        super(msg);
        this.value = value;
    }
}
