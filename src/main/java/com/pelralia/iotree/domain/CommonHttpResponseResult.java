/*
 * Success flag, error code and message shared by the response classes that add data.
 */
package com.pelralia.iotree.domain;

public class CommonHttpResponseResult {

    public boolean success;
    public int errorCode;
    public String errorMsg;

}
