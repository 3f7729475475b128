package com.pelralia.iotree.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMSBroadcastReceiver extends BroadcastReceiver{
	//系统短信广播的Action
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static MessageListener mMessageListener;
	private String verficationCode;
	private String content;
	@Override
	public void onReceive(Context context, Intent intent) {
		//仅比对广播的Action，短信内容不做处理
		intent.getAction().equals(SMS_RECEIVED_ACTION);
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
