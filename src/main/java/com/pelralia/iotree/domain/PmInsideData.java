/*
 * One indoor sample: a long datetime and a float PM2.5 value.
 */
package com.pelralia.iotree.domain;

public class PmInsideData {
   //日期
    public long datetime;
    //室内pm
    public float pm25;
}
