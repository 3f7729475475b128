/*
 * One message entry; its info field holds the MessageInfo response state for it.
 */
package com.pelralia.iotree.domain;

public class MessageNews {
    //8位的毫秒表示消息ID
    public String id;
    //消息类容
    public String content;
//    消息类型,1表示个人体检报告,2表示个人健康报告
    public int type;
    //添加时间标记，8位毫秒时间
    public long time;
    public MessageInfo info;
}
