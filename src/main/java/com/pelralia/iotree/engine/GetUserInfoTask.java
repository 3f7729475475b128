/*
 * Downloads the current user's profile with the stored token, writes it into PreferenceStorage and
 * tells a Handler, with the message chosen by the tag given at construction. On success each of
 * tags 1 to 3 saves the same six fields (sex, address, image name, phone, province/city and
 * birthday) before its message goes out, so a receiver can read them from storage. Server errors
 * other than errorCode 1, parse errors and network failures produce no message at all.
 */
package com.pelralia.iotree.engine;

import com.pelralia.iotree.configure.http.HttpConstants;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelralia.iotree.domain.UserInfo;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.BroadcastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取用户信息的任务
 *
 */
public class GetUserInfoTask implements Runnable {
	
	private static final String TAG = "GetUserInfoTask";
	
	private Context context;
	private Handler handler;
	//tag 1:头像;2、3:用户信息;
	private int tag;
	
	private PreferenceStorage ps;
	
	public GetUserInfoTask(Handler handler, Context context, int tag){
		this.tag = tag;
		this.handler = handler;
		this.context = context;
		ps = new PreferenceStorage(context);
	}

	@Override
	public void run() {
		getUserInfoTask();
	}
	
	private void getUserInfoTask(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", TextUtils.isEmpty(ps.getToken()) ? "" : ps.getToken());
		XutilsHttp.getInstance().get(HttpConstants.GET_USER_INFO_URL, params, new XutilsHttp.XCallBack(){

			@Override
			public void onResponse(String result) {
				if (!TextUtils.isEmpty(result)){
					try {
						// A body without data still parses here but fails on info.data below; the
						// exception is caught, and no message is sent.
						UserInfo info = new Gson().fromJson(result, UserInfo.class);
						if (info.success){
							// The tag only picks the message sent after storing: 1 sends 4377 with
							// the image name, 2 sends 4374 and 3 sends 4384. Any other tag neither
							// stores nor sends anything.
							switch (tag) {
								case 1:
									if (ps == null){
										ps = new PreferenceStorage(context);
									}
									ps.setUserSex(info.data.sex);
									ps.setUserAddress(info.data.address);
									ps.setUserImageName(info.data.imageName);
									ps.setUserPhone(info.data.phone);
									ps.setProvincecity(info.data.provincecity);
									ps.setBirthday(info.data.birthday);
										
									// For tag 1 with an empty imageName the fields are still
									// saved, but the handler gets no message.
									if (!TextUtils.isEmpty(info.data.imageName)){
										handler.sendMessage(handler.obtainMessage(4377, info.data.imageName));
									}
									break;
								case 2:
									
									if (ps == null){
										ps = new PreferenceStorage(context);
									}
									ps.setUserSex(info.data.sex);
									ps.setUserAddress(info.data.address);
									ps.setUserImageName(info.data.imageName);
									ps.setUserPhone(info.data.phone);
									ps.setProvincecity(info.data.provincecity);
									ps.setBirthday(info.data.birthday);
									
									handler.sendEmptyMessage(4374);
									break;
								case 3:
									
									if (ps == null){
										ps = new PreferenceStorage(context);
									}
									ps.setUserSex(info.data.sex);
									ps.setUserAddress(info.data.address);
									ps.setUserImageName(info.data.imageName);
									ps.setUserPhone(info.data.phone);
									ps.setProvincecity(info.data.provincecity);
									ps.setBirthday(info.data.birthday);
									
									handler.sendEmptyMessage(4384);
									break;
								default:
									break;
							}
						}else{
							if (info.errorCode == 1){	//需要重新登录
						    	BroadcastUtil.sendToLoginBroadcast(info.errorCode);
						    	return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFail(String exception) {
				
			}
			
		});
	}

}
