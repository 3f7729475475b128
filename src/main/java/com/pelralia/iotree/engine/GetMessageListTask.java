/*
 * Fetches the user's message list with a GET request carrying only the token. On success the raw
 * JSON goes to the handler under a code picked by the tag: 1 or 2 give 4369, 3 gives 4387, and 4
 * gives 8481. Only tags 1 and 2 also hear about failures: 4370 for an empty, rejected or
 * unparsable reply and 4371 for a transport failure. Error code 1 sends a login broadcast for any
 * tag.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.MessageList;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class GetMessageListTask implements Runnable {

	private static final String TAG = GetMessageListTask.class.getSimpleName();

	private Context context;
	private Handler handler;
	private PreferenceStorage ps;
	/**
	 * The tag chooses the success code and whether failures are reported. Tags other than 1 to 4
	 * never produce a message.
	 */
	private int tag;

	public GetMessageListTask(Handler handler, Context context,int tag) {
		this.handler = handler;
		this.context = context;
		this.tag = tag;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		getMessageListTask();
	}

	private void getMessageListTask() {
		Map<String, String> values = new HashMap<String, String>();
		// A missing token is sent as an empty string.
		values.put("token", TextUtils.isEmpty(ps.getToken()) ? "":ps.getToken());
		XutilsHttp.getInstance().get(HttpConstants.MESSAGE_LIST, values, new XutilsHttp.XCallBack() {

			public void onResponse(String result) {
				if(TextUtils.isEmpty(result)){
					switch (GetMessageListTask.this.tag) {
					case 1:
						handler.sendEmptyMessage(4370);
						break;
					case 2:
						handler.sendEmptyMessage(4370);
					// Case 2 has no break but falls into default, which only breaks, so exactly
					// one 4370 is sent.
					default:
						break;
					}
				}else{
					try {
						// MessageList is parsed only for the success and error fields. The handler
						// receives the unparsed JSON string.
						MessageList r = new Gson().fromJson(result, MessageList.class);
						if (r.success) {
							switch (GetMessageListTask.this.tag) {
							case 1:
								handler.sendMessage(handler.obtainMessage(4369, result));
								break;
							case 2:
								handler.sendMessage(handler.obtainMessage(4369, result));
								break;
							case 3:
								handler.sendMessage(handler.obtainMessage(4387, result));
								break;
							case 4:
								// Case 4 falls through to default, which just breaks, so one 8481
								// message is sent.
								handler.sendMessage(handler.obtainMessage(8481, result));
							default:
								break;
							}
						} else {
							// Error code 1 sends the login broadcast and returns before any
							// handler message, for every tag.
							if (r.errorCode == 1) {
								BroadcastUtil.sendToLoginBroadcast(r.errorCode);
								return;
							}
							switch (GetMessageListTask.this.tag) {
							case 1:
								// For tags 1 and 2 the obj is errorMsg, or "" when it is empty.
								// Tags 3 and 4 get no failure message.
								handler.sendMessage(handler.obtainMessage(4370, !TextUtils.isEmpty(r.errorMsg) ? r.errorMsg : ""));
								break;
							case 2:
								handler.sendMessage(handler.obtainMessage(4370, !TextUtils.isEmpty(r.errorMsg) ? r.errorMsg : ""));
							default:
								break;
							}
						}
					} catch (Exception e) {
						// A parse exception is reported as 4370 with no obj, again only for tags 1
						// and 2.
						e.printStackTrace();
						switch (GetMessageListTask.this.tag) {
						case 1:
							handler.sendEmptyMessage(4370);
							break;
						case 2:
							handler.sendEmptyMessage(4370);
						default:
							break;
						}
					}
				}
			}

			// Request failure uses 4371, which is separate from 4370, and only tags 1 and 2
			// receive it.
			public void onFail(String error) {
				switch (GetMessageListTask.this.tag) {
				case 1:
					handler.sendEmptyMessage(4371);
					break;
				case 2:
					handler.sendEmptyMessage(4371);
				default:
					break;
				}
			}
		});
	}
}
