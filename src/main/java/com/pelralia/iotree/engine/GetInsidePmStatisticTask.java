/*
 * Requests PM statistics for one device, identified by MAC address and statistic type, and sends
 * the outcome to the handler. Types 1, 2 and 3 lead to identical messages. Any other type sends
 * the request but never notifies the handler. The handler gets 4369 with the raw JSON on success,
 * 8738 for an empty, rejected or unparsable reply, and 0 when the request itself fails. A
 * rejection with error code 1 sends a login broadcast instead.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.PmInsideList;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class GetInsidePmStatisticTask implements Runnable {

	private static final String TAG = GetInsidePmStatisticTask.class.getSimpleName();
	private Context context;
	private PreferenceStorage ps;
	private Handler handler;
	private String macAddress;
	/**
	 * Sent to the server as statisticType. Here it also gates which replies reach the handler:
	 * only 1, 2 or 3 ever produce a message.
	 */
	private int statisticType;

	public GetInsidePmStatisticTask(Handler handler, Context context, String macAddress,int statisticType) {
		this.handler = handler;
		this.context = context;
		this.macAddress = macAddress;
		this.statisticType = statisticType;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		getInsidePmStatistic();
	}

	private void getInsidePmStatistic() {
		Map<String, String> args = new HashMap<String, String>();
		// A missing token is sent as an empty string, not left out.
		args.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
		args.put("macAddress", macAddress);
		// The int is sent as decimal text, for example 2 becomes "2".
		args.put("statisticType", statisticType + "");
		XutilsHttp.getInstance().get(HttpConstants.PM_INSIDE_OF_DEVICE, args, new XutilsHttp.XCallBack() {

			@Override
			public void onResponse(String result) {
				// An empty body becomes 8738 with no obj for types 1 to 3.
				if (TextUtils.isEmpty(result)) {
					switch (statisticType) {
					case 1:
						handler.sendEmptyMessage(8738);
						break;
					case 2:
						handler.sendEmptyMessage(8738);
						break;
					case 3:
						handler.sendEmptyMessage(8738);
						break;
					default:
						break;
					}
				} else {
					try {
						// PmInsideList is parsed only to read success, errorCode and errorMsg. The
						// handler still receives the original JSON text.
						PmInsideList r = new Gson().fromJson(result, PmInsideList.class);
						if (r.success) {
							switch (statisticType) {
							case 1:
								// result is known to be non-empty here, so the ternary always
								// passes the raw result string.
								handler.sendMessage(handler.obtainMessage(4369,
										TextUtils.isEmpty(result) ? "" : result));
								break;
							case 2:
								handler.sendMessage(handler.obtainMessage(4369,
										TextUtils.isEmpty(result) ? "" : result));
								break;
							case 3:
								handler.sendMessage(handler.obtainMessage(4369,
										TextUtils.isEmpty(result) ? "" : result));
								break;
							default:
								break;
							}
						} else {
							// Error code 1 broadcasts a login request and returns. No 8738 is
							// sent, whatever the type.
							if (r.errorCode == 1) {
								BroadcastUtil.sendToLoginBroadcast(r.errorCode);
								return;
							}
							switch (statisticType) {
							case 1:
								// The obj is errorMsg, or "" when it is null or empty.
								handler.sendMessage(handler.obtainMessage(8738,
										!TextUtils.isEmpty(r.errorMsg) ? r.errorMsg : ""));
								break;
							case 2:
								handler.sendMessage(handler.obtainMessage(8738,
										!TextUtils.isEmpty(r.errorMsg) ? r.errorMsg : ""));
								break;
							case 3:
								handler.sendMessage(handler.obtainMessage(8738,
										!TextUtils.isEmpty(r.errorMsg) ? r.errorMsg : ""));
								break;
							default:
								break;
							}
						}
					} catch (Exception e) {
						// A parse or handler exception also becomes 8738, but without an obj.
						e.printStackTrace();
						switch (statisticType) {
						case 1:
							handler.sendEmptyMessage(8738);
							break;
						case 2:
							handler.sendEmptyMessage(8738);
							break;
						case 3:
							handler.sendEmptyMessage(8738);
							break;
						default:
							break;
						}
					}
				}
			}

			@Override
			public void onFail(String error) {
				// A transport failure sends code 0, which is distinct from the 8738 used for
				// unusable replies.
				switch (statisticType) {
				case 1:
					handler.sendEmptyMessage(0);
					break;
				case 2:
					handler.sendEmptyMessage(0);
					break;
				case 3:
					handler.sendEmptyMessage(0);
					break;
				default:
					break;
				}
			}
		});
	}

}
