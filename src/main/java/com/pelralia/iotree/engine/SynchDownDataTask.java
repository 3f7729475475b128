/*
 * Pulls two sets of data from the cloud: the fault type list into SystemDomain and the user's
 * device list into the local database. run starts the fault sync first and then the device sync;
 * each one replaces ps with a PreferenceStorage built from PuremateApplication and sends its own
 * request with the stored token. Only the device sync reports completion to the Handler. With tag
 * 1 it sends 4372 on success and 4373 on failure; with tag 2 it sends 4370 and 4371; other tags
 * send nothing. The fault sync messages the Handler only when its reply cannot be parsed.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.db.DBHelper;
import com.pelralia.iotree.db.DeviceDao;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.ServiceList;
import com.pelralia.iotree.domain.SystemDomain;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.pelralia.iotree.utils.LanguageUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 云端同步设备数据
 */
public class SynchDownDataTask implements Runnable {

	private static final String TAG = SynchDownDataTask.class.getSimpleName();

	private Handler handler;

	private PreferenceStorage ps;

	private Context context;

	private int tag;

	public SynchDownDataTask(Context context, Handler handler, int tag) {
		this.tag = tag;
		this.context = context;
		this.handler = handler;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		synchDownSystemFault();
		synchDownDevice();
	}

	private void synchDownSystemFault() {
		ps = new PreferenceStorage(PuremateApplication.getInstance());
		if (ps == null) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("language", LanguageUtil.getLanguage());
		map.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());

		XutilsHttp.getInstance().get(HttpConstants.GET_SERVICE_LIST, map,
				new XutilsHttp.XCallBack() {

					@Override
					public void onResponse(String result) {
						// An empty reply, a failed request and a rejection other than errorCode 1
						// all leave the fault list unchanged and send no message.
						if (TextUtils.isEmpty(result)) {
						} else {
							try {
								ServiceList ser = new Gson().fromJson(result,
										ServiceList.class);
								if (ser.success) {
									// An empty or missing list returns early, so SystemDomain
									// keeps whatever list it held before.
									if (ser.data.faultTypeList == null
											|| ser.data.faultTypeList.size() == 0) {
										return;
									}
									SystemDomain.getInstance().setFaultTypeList(
											ser.data.faultTypeList);
								} else {
									// 调到登录界面重新登录，1
									if (ser.errorCode == 1) {
										BroadcastUtil
												.sendToLoginBroadcast(ser.errorCode);
										return;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								switch (tag) {
								case 1:
									handler.sendEmptyMessage(4373);
									break;
								case 2:
									handler.sendEmptyMessage(4371);
									break;
								default:
									break;
								}
							}
						}

					}

					@Override
					public void onFail(String msg) {
					}
				});
	}

	private void synchDownDevice() {
		ps = new PreferenceStorage(PuremateApplication.getInstance());
		if (ps == null) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", !TextUtils.isEmpty(ps.getToken()) ? ps.getToken()
				: "");
		XutilsHttp.getInstance().get(HttpConstants.DEVICE_LIST_URL, map,
				new XutilsHttp.XCallBack() {

					@Override
					public void onResponse(String result) {
						if (TextUtils.isEmpty(result)) {
							switch (tag) {
							case 1:
								handler.sendEmptyMessage(4373);
								break;
							case 2:
								handler.sendEmptyMessage(4371);
								break;
							default:
								break;
							}
						} else {
							try {
								JSONObject json = new JSONObject(result);
								if (json.optBoolean("success")) {
									// 解析
									List<Device> onLineDevices = Device.fromJson(result);

									// 如果本地看不到的设备，则添加
									DBHelper.getInstance().beginTx();
									// The merge runs in one transaction. endTx in finally always
									// runs, while an exception before submitTx skips the submit
									// and propagates, since only JSONException is caught below.
									try {
									DeviceDao deviceDao = new DeviceDao();

									// 本地设备
									List<Device> listDevice = deviceDao
											.getByUser();
									// Each online device is matched to a local one by mac. Unknown
									// ones are added, and known ones are overwritten only when
									// their isSynch is 1. Every match is removed from listDevice,
									// so only unmatched local devices remain. Example: local A
									// (isSynch 1), B (0) and C (1) with online A and D give A
									// updated, D added, C deleted and B kept.
									for (Device onLineDevice : onLineDevices) {
										Device device = findByMac(
												listDevice,
												onLineDevice
														.getMac());
										if (device == null) {
											// 创建
											deviceDao
													.addDevice(
															onLineDevice,
															true);
										} else {
											if (device.getIsSynch() == 1) {
												// 更新设备信息
												deviceDao
														.updateDevice(
																onLineDevice,
																true);
											}
											listDevice.remove(device);
										}
									}

									// 剩下的本地设备，不在在线设备中，本地先删除
									for (Device localDevice : listDevice) {
										// Local devices whose isSynch is not 1 are never deleted,
										// even when the server no longer lists them.
										if (localDevice.getIsSynch() == 1) {
											// 本地删除
											deviceDao.delete(localDevice);
										}
									}

									// 数据库提交事务
									DBHelper.getInstance().submitTx();
									} finally {
										DBHelper.getInstance().endTx();
									}

									// 刷新界面
									switch (tag) {
									case 1:
										handler.sendMessage(handler
												.obtainMessage(
														4372,
														result));
										break;
									case 2:
										handler.sendMessage(handler
												.obtainMessage(
														4370,
														result));
										break;
									default:
										break;
									}

									if (ps == null) {
										ps = new PreferenceStorage(
												PuremateApplication.getInstance());
									}
									// The delete state is cleared only after a successful merge.
									ps.setDeleteState(false);
								} else {
									// 调到登录界面重新登录，1
									if (json.optInt("errorCode") == 1) {
										// errorCode 1 sends the login broadcast; any other
										// rejection sends no Handler message.
										BroadcastUtil.sendToLoginBroadcast(1);
										return;
									}
									switch (tag) {
									case 1:
										break;
									case 2:
										break;
									default:
										break;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// Unparseable JSON is routed to onFail, so it reports the same
								// failure code as a failed request.
								onFail(e.getMessage());
							}
						}
					}

					@Override
					public void onFail(String msg) {
						switch (tag) {
						case 1:
							handler.sendEmptyMessage(4373);
							break;
						case 2:
							handler.sendEmptyMessage(4371);
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Linear search that returns the first device whose mac equals the given one, or null when
	 * none matches; with duplicate macs the later ones are never matched.
	 */
	private Device findByMac(List<Device> listDevice, String mac) {
		for (Device device : listDevice) {
			if (device.getMac().equals(mac)) {
				return device;
			}
		}
		return null;
	}
}
