/*
 * Pulls a six-digit verification code out of incoming SMS and hands it to a listener. onReceive
 * joins the bodies of all PDUs in one broadcast, so a code split across the parts of a long
 * message is still found. The first match is passed to the static listener set through
 * setOnReceivedMessageListener.
 */
package com.pelralia.iotree.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSBroadcastReceiver extends BroadcastReceiver{
	//系统短信广播的Action
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Static, so a listener set on any instance is seen by the instance the system creates for
	 * each broadcast.
	 */
	private static MessageListener mMessageListener;
	private String verficationCode;
	private String content;
	@Override
	public void onReceive(Context context, Intent intent) {
		//读出短信内容，取出其中的六位验证码交给监听者
		if (SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			StringBuilder body = new StringBuilder();
			Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
			// A missing pdus extra yields an empty body, so no code is found and the listener is
			// not called.
			for (Object pdu : pdus == null ? new Object[0] : pdus) {
				// From API 23 the format extra is passed, so the PDU is decoded as 3GPP or 3GPP2
				// as the broadcast says.
				SmsMessage message = Build.VERSION.SDK_INT >= 23
						? SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"))
						: SmsMessage.createFromPdu((byte[]) pdu);
				if (message != null) {
					body.append(message.getMessageBody());
				}
			}
			content = body.toString();
			// The lookarounds demand exactly six digits in a row. In "1234567 or 654321" the
			// seven-digit run is skipped and 654321 is returned.
			Matcher matcher = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)").matcher(content);
			if (matcher.find()) {
				verficationCode = matcher.group();
				if (mMessageListener != null) {
					mMessageListener.onReceived(verficationCode);
				}
			}
		}
	}
		/**
	     * set on receive message listener
	     *
	     * @param listener message listener
	     */
	    public void setOnReceivedMessageListener(MessageListener listener) {
	        mMessageListener = listener;
	    }

	    /**
	     * message listener
	     */
	    public interface MessageListener {

	        /**
	         * on received message
	         *
	         * @param message message
	         */
	        void onReceived(String message);
	    }


}
