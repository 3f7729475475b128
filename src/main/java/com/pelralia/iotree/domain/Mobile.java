/*
 * Holds one shared, mutable set of connection fields. The synchronized getInstance creates it
 * once, and every caller then reads and writes the same public fields.
 */
package com.pelralia.iotree.domain;

public class Mobile {

    public boolean connected;
    public String key;
    public String mobileMac;
    public String workServerIp;
    public int workServerPort;
    public int interval;//毫秒

    private static Mobile instance;

    public static synchronized Mobile getInstance() {
        if (instance == null) {
            instance = new Mobile();
        }
        return instance;
    }

    private Mobile() {

    }
}
