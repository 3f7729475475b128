/*
 * Turns a numeric error code from the server into display text, taken from string resources for
 * the known codes.
 */
package com.pelralia.iotree.utils;

import android.content.Context;

import com.pelralia.iotree.R;

public class ErrorCodeUtil {
	
	public static String ErrorString(Context context, int errorCode){
		String error;
		switch(errorCode){
			// Code 100001 has no resource, so its own digits are returned as the message.
			case 100001: error = "100001";break;
			case 100002: error = context.getString(R.string.password_error);break;
			case 100003: error = context.getString(R.string.user_not_exist);break;
			case 100004: error = context.getString(R.string.permit_login_error_times);break;
			case 100005: error = context.getString(R.string.sms_error);break;
			case 100006: error = context.getString(R.string.user_exist_error);break;
			case 100007: error = context.getString(R.string.email_illegal);break;
			// Any unlisted code, including 0 and negative values, falls back to the generic error
			// string.
			default: error = context.getString(R.string.error);break;
		}
		return error;
	}

}
