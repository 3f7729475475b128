/*
 * Keeps account, profile, location and app-state values in one private SharedPreferences file,
 * which every getter and setter opens afresh, so values survive restarts. Each setter writes one
 * key and commits synchronously, so the value is on disk when the call returns, at the cost of
 * blocking the calling thread. Until its setter has run, each getter returns a fixed default: null
 * for strings, 0 for sex, true for the first-install, other-login, search and guide flags, and
 * false for the push and delete flags.
 */
package com.pelralia.iotree.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelralia.iotree.utils.GeneralUtils;

/**
 * 存放本地数据
 */
public class PreferenceStorage {
	
	/**
	 * Used on every call to open the preferences file, so it must stay non-null for the object's
	 * whole life.
	 */
	private Context context;
	
	public PreferenceStorage(Context context) {
		this.context = context;
	}

	/**
	 * 判断软件是否第一次安装
	 */
	public void setFirstInstall(boolean isFirstInstall) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("firstInstall", isFirstInstall);
		// commit returns whether the write succeeded; this setter and all the others drop that
		// result.
		editor.commit();
	}
	public boolean getFirstInstall() {
		// Defaults to true, so a device where setFirstInstall was never called reads as a first
		// install.
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getBoolean("firstInstall", true);
	}
	
	/**
	 * 判断登陆模式为重新登录 或者用另一个账号登录
	 */
	public void setOtherLogin(boolean otherLogin) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("otherLogin", otherLogin);
		editor.commit();
	}	

	public boolean getOtherLogin() {
		// Also defaults to true when setOtherLogin was never called.
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getBoolean("otherLogin", true);
	}

	/**
	 * 个人用户信息中 用户的住址的存储
	 */
	public void setUserAddress(String userAddress) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("userAddress", userAddress);
		editor.commit();
	}	

	public String getUserAddress() {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("userAddress", null);
	}

	/**
	 * 保存用户的登陆时的用户名信息
	 */
	public void setUsername(String username) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", username);
		editor.commit();
	}

	public String getUsername() {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("username", null);
	}
	
	/**
	 * 保存用户账号关联的手机号
	 */
	public void setLinkedPhone(String linkedPhone) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("linkedPhone", linkedPhone);
		editor.commit();
	}

	public String getLinkedPhone() {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("linkedPhone", null);
	}
	
	/**
	 * 保存用户的登陆之后的令牌
	 */
	public void setToken(String token) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("token", token);
		editor.commit();
	}

	public String getToken() {
		// Returns null until setToken has stored a value.
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("token", null);
	}
	
	/**
	 * 保存用户的登陆密码
	 */
	public void setPassword(String password) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The argument goes through GeneralUtils.encodeMD5 first; this method never writes the
		// argument itself.
		editor.putString("password", GeneralUtils.encodeMD5(password));
		editor.commit();
	}	
	
	/**
	 * 用户的登陆方式标识
	 */	
	public String getUserLoginTag(){
		// Returns null until setUserLoginTag has stored a tag.
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("userLoginTag", null);
	}
	
	public void setUserLoginTag(String userLoginTag){
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("userLoginTag", userLoginTag);
		editor.commit();
	}
	
	public String getPassword() {
		// Returns the encoded value written by setPassword, not the original argument, so a caller
		// checking a password must encode its input the same way before comparing.
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("password", null);
	}

	/**
	 * 保存Wifi连接的热点的密码
	 */
	public void setSsidPassword(String ssid, String password) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The SSID itself is the key, in the same file as the fixed keys, so each network keeps
		// its own password and an unknown SSID reads back as null.
		editor.putString(ssid, password);
		editor.commit();
	}
	
	public String getSsidPassword(String ssid) {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString(ssid, null);
	}
	
	/**
	 * 按操作类型保存对应的值
	 */
	public void setOperationType(String operationType, String wifiName) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// As with setSsidPassword, the caller's operationType string is the key and wifiName is
		// stored under it.
		editor.putString(operationType, wifiName);
		editor.commit();
	}
	public String getOperationType(String operationType) {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString(operationType, null);
	}	
	

	/**
	 * 保存用户的设置的图片的保存的文件名字
	 */
	public void setUserImageName(String userImageName) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("userImageName", userImageName);
		editor.commit();
	}

	public String getUserImageName() {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("userImageName", null);
	}
	
	/**
	 * 保存用户的修改的手机信息
	 */
	public void setUserPhone(String userPhone) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("userPhone", userPhone);
		editor.commit();
	}
	
	public String getUserPhone() {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("userPhone", null);
	}
	
	/**
	 * 保存用户的填写的省市区信息
	 */
	public void setProvincecity(String userProvincecity) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("provincecity", userProvincecity);
		editor.commit();
	}

	public String getProvincecity() {
		// The combined province-city text has its own key, apart from the separate province, city
		// and district keys, so writing one never updates the others.
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("provincecity", null);
	}
	
	/**
	 * 保存用户填写的生日信息
	 */
	public void setBirthday(String userBirthday) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("birthday", userBirthday);
		editor.commit();
	}	
	
	public String getBirthday() {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("birthday", null);
	}
	
	/**
	 * 保存用户填写的性别信息
	 */
	public void setUserSex(int userSex) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("userSex", userSex);
		editor.commit();
	}		
	
	public int getUserSex() {
		// Returns 0 until setUserSex has run; what each number means is left to the callers.
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getInt("userSex", 0);
	}

    /**
     * 进入搜索界面的标识
     */
	public void setEnterSearchState(boolean enterSearchState) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("enterSearchState", enterSearchState);
		editor.commit();
	}		
	
	public boolean getEnterSearchState() {
		// Defaults to true when setEnterSearchState was never called.
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getBoolean("enterSearchState", true);
	}
	
	/**
	 * 保存用户填写的省的信息
	 */
	public void setProvince(String province) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("province", province);
		editor.commit();
	}	
	
	public String getProvince() {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("province", null);
	}
	
	/**
	 * 保存用户填写的市的信息
	 */
	public void setCity(String city) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("city", city);
		editor.commit();
	}	
	
	public String getCity() {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("city", null);
	}
	
/**
 * 保存用户填写的区的信息
 */
	public void setDistrict(String district) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("district", district);
		editor.commit();
    }	
	
	public String getDistrict() {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("district", null);
	}
	
	/**
	 * 用来保存经度的
	 * @param longitude
	 */
	public void setLongitude(String longitude) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Coordinates are stored as text, so callers must parse them; a null read means none was
		// saved.
		editor.putString("longitude", longitude);
		editor.commit();
    }	
	
	public String getLongitude() {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("longitude", null);
	}
	
	/**
	 * 用来保存纬度的
	 * @param latitude
	 */
	public void setLatitude(String latitude) {
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("latitude", latitude);
		editor.commit();
    }	
	
	public String getLatitude() {
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getString("latitude", null);
	}
	
	/**
	 * 第一次进入程序时的引导提示状态
	 * @param firstInstrallState
	 */
	public void setFirstInstrallState(boolean firstInstrallState){
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("firstInstrallState", firstInstrallState);
		editor.commit();
	}
	public boolean getFirstInstrallState() {
		// Defaults to true, so the first-run guide counts as pending until it is set false.
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getBoolean("firstInstrallState", true);
	}
	
	/**
	 * 推送状态的标志
	 * @param pushState
	 */
	public void setPushState(boolean pushState){
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("pushState", pushState);
		editor.commit();
	}
	
	public boolean getPushState() {
		// Defaults to false, unlike the install and guide flags above.
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getBoolean("pushState", false);
	}
	
	/**
	 * 删除状态的标志
	 * @param deleteState
	 */
	public void setDeleteState(boolean deleteState){
		SharedPreferences sp = context.getSharedPreferences("Puremate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("deleteState", deleteState);
		editor.commit();
	}
	
	public boolean getDeleteState() {
		// Defaults to false when setDeleteState was never called.
		return context.getSharedPreferences("Puremate", Context.MODE_PRIVATE).getBoolean("deleteState", false);
	}
	
}
