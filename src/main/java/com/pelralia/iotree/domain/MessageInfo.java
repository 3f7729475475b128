/*
 * Recipient, result and response state for one message, held in public fields.
 */
package com.pelralia.iotree.domain;

public class MessageInfo {
    //1表示接收人未回应，2接收人已回应
    public int direction;
    public int result;
    public String username;
    public String macAddress;
    //1表示需要回应，其他不需要处理
    public int needHandle;
}
