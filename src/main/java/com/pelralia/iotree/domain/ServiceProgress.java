/*
 * One progress step: a long time, a state code and a checked value.
 */
package com.pelralia.iotree.domain;

public class ServiceProgress {
    public long time;
    public int state;
    public int checked;
}
