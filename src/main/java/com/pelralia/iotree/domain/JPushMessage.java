/*
 * Carries one push message record in plain public fields with no checks. toString prints every
 * field except delete, in a single line meant for logging.
 */
package com.pelralia.iotree.domain;

public class JPushMessage {
    public int _id;
    //消息ID,8位的毫秒时间
    public String id;
    //消息类容
    public String content;
    //消息类型,1表示个人体检报告,2表示个人健康报告
    public int type;
    //发布消息时间,8位的毫秒时间
    public long time;
    //1表示消息未读,2消息已读
    public int direction;
    //1表示不需要商家处理,等待发送方回应，2表示需要商家处理
    public int result;
    //消息接收方,手机号或mac地址
    public String username;
    public String macAddress;
    //是否需要接收方回应,1表示需要，大于1表示不需要
    public int needHandle;
    public int isRead;
    /**
     * Not included in toString, so log output never shows this value.
     */
    public int delete;

	@Override
	public String toString() {
		return "JPushMessage{" +
				"_id=" + _id +
				", id='" + id + '\'' +
				", content='" + content + '\'' +
				", type=" + type +
				", time=" + time +
				", direction=" + direction +
				", result=" + result +
				", username='" + username + '\'' +
				", macAddress='" + macAddress + '\'' +
				", needHandle=" + needHandle +
				", isRead=" + isRead +
				'}';
	}
}
