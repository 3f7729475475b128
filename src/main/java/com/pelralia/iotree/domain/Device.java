/*
 * Holds what the app tracks for one device: identity, versions, location, sharing flags, status
 * readings and the state of its list row. Most members are plain fields with getters and setters
 * that do no checking. Instances are made in two ways. fromJson turns a response's data array into
 * a list and fills only the identity, version, location and sharing fields. The Parcelable code
 * rebuilds a device from its id and mac alone. Any other field keeps its Java default on both
 * paths until a setter changes it.
 */
package com.pelralia.iotree.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.pelralia.iotree.widget.ListSlideView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备对象
 */
public class Device implements Parcelable{
	
    /**
     * Log tag used when fromJson cannot parse a response.
     */
    private static final String TAG = "Device";
    /**
     * Stays 0 unless a setter or the two-argument constructor sets it; fromJson never sets it.
     */
    private int id;
    /**
     * DeviceHolder matches devices on this value while ignoring case, so two macs that differ only
     * in letter case find the same cached device.
     */
    private String mac;
    private int lockStatus;
    private String deviceName;
    private String imageName;
    private int interval;
    private String ip;
    
    private boolean localConnect;//是否局域网内连接
    private boolean responsed;//是否响应局域网内广播
    
    private String url;
    
    /**
     * Starts out false, and a parcelled copy is also false, because only id and mac are written.
     */
    private boolean checkState = false;
    
    private String newVersion;
    private String newMCUVersion;
    private int operationType;//操作对象,创建，更新还是删除
    private int isSynch;//是否已同步
    private int isDeleted;//是否删除（逻辑删除）
    private long lastOperation;//最后一次操作时间
    
    private String softVersion;
    private String hardVersion;
    
    /**
     * Latitude and longitude are kept as the strings fromJson reads; nothing here parses them as
     * numbers.
     */
    private String latitude;
    private String longitude;
    
    private boolean expendState;//左滑按钮的开闭状态
    
    /**设备绑定、设置 新增字段*/
    private boolean uv;//杀菌
    private boolean ion;//离子
    private boolean lc;//光催
    private int ti;//精滤剩余天数
    private int fa;//动力PM2.5
    private int thTemperature;//温度
    private int thDampness;//湿度
    private int pmValue;//室内PM2.5值
    private String deviceType;//设备型号
    private String companyCode;
    private String authCode;
    private String currentVersion;
    
    private byte[] md5Value;//设备MD5透传赋值
    private byte[] binLen;//设备bin文件透传赋值
    private byte[] md5Len;//MD5文件长度透传赋值
    
    
    
    private String province;//省份
    private String district;//县/区
    private String city;//城市
    private String location;//map地址
    private int isNewDevice;//新发布机器
	/**
	 * DeviceHolder.load copies this flag from the earlier cache entry with the same mac, and
	 * markAllOffline sets it to false on every cached device.
	 */
	private boolean online;//设备是否在线
	private String brand;//品牌
	private String model;//型号
	
	/**
	 * fromJson reads this with optInt, so a missing key gives 0, and DeviceHolder counts 0 as an
	 * own device that can be shared.
	 */
	private int isShare;//是否是分享
	private String sourceUser;//分享设备自己被哪个用户分享
	private int hasShare;//是否存在分享
    
	
    /**
     * The byte-array getters return the stored array itself, not a copy, so writing into a
     * returned array changes this device.
     */
    public byte[] getMd5Value() {
		return md5Value;
	}


	public void setMd5Value(byte[] md5Value) {
		this.md5Value = md5Value;
	}


	public byte[] getBinLen() {
		return binLen;
	}


	public void setBinLen(byte[] binLen) {
		this.binLen = binLen;
	}


	public byte[] getMd5Len() {
		return md5Len;
	}


	public void setMd5Len(byte[] md5Len) {
		this.md5Len = md5Len;
	}




	public String getSoftVersion() {
		return softVersion;
	}

	public void setSoftVersion(String softVersion) {
		this.softVersion = softVersion;
	}

	public String getHardVersion() {
		return hardVersion;
	}

	public void setHardVersion(String hardVersion) {
		this.hardVersion = hardVersion;
	}

	public String getLatitude() {
		return latitude;
	}


	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}


	public String getLongitude() {
		return longitude;
	}


	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public boolean isExpendState() {
		return expendState;
	}


	public void setExpendState(boolean expendState) {
		this.expendState = expendState;
	}


	public int getPmValue() {
		return pmValue;
	}


	public void setPmValue(int pmValue) {
		this.pmValue = pmValue;
	}

	public int getFa() {
		return fa;
	}


	public void setFa(int fa) {
		this.fa = fa;
	}


	public int getThTemperature() {
		return thTemperature;
	}


	public void setThTemperature(int thTemperature) {
		this.thTemperature = thTemperature;
	}


	public int getThDampness() {
		return thDampness;
	}


	public void setThDampness(int thDampness) {
		this.thDampness = thDampness;
	}


	public int getTi() {
		return ti;
	}


	public void setTi(int ti) {
		this.ti = ti;
	}


	public int getFiTime() {
		return fiTime;
	}


	public void setFiTime(int fiTime) {
		this.fiTime = fiTime;
	}


	public boolean isFiNeedChange() {
		return fiNeedChange;
	}


	public void setFiNeedChange(boolean fiNeedChange) {
		this.fiNeedChange = fiNeedChange;
	}


	public boolean isPmSuccess() {
		return pmSuccess;
	}


	public void setPmSuccess(boolean pmSuccess) {
		this.pmSuccess = pmSuccess;
	}


	public int getPmQualityValue() {
		return pmQualityValue;
	}


	public void setPmQualityValue(int pmQualityValue) {
		this.pmQualityValue = pmQualityValue;
	}


	public boolean isPw() {
		return pw;
	}


	public void setPw(boolean pw) {
		this.pw = pw;
	}


	public boolean isUv() {
		return uv;
	}


	public void setUv(boolean uv) {
		this.uv = uv;
	}


	public boolean isIon() {
		return ion;
	}


	public void setIon(boolean ion) {
		this.ion = ion;
	}


	public boolean isLc() {
		return lc;
	}


	public void setLc(boolean lc) {
		this.lc = lc;
	}


	public boolean isSl() {
		return sl;
	}


	public void setSl(boolean sl) {
		this.sl = sl;
	}


	public boolean isMo() {
		return mo;
	}


	public void setMo(boolean mo) {
		this.mo = mo;
	}


	/**
	 * These fields are declared after the accessors that use them; in Java, declaration order does
	 * not affect those accessors.
	 */
	private int fiTime;//精滤使用时间
    private boolean fiNeedChange;//精滤是否需更换
    private boolean pmSuccess;//是否成功获取PM2.5
    private int pmQualityValue;//PM2.5值
    private boolean pw;//是否接通电源
    private boolean mo;//电机
    private boolean sl;//消防
    
    
   
	

	public String getProvince() {
		return province;
	}


	public void setProvince(String province) {
		this.province = province;
	}


	public String getDistrict() {
		return district;
	}


	public void setDistrict(String district) {
		this.district = district;
	}


	public String getCity() {
		return city;
	}


	public void setCity(String city) {
		this.city = city;
	}


	public String getLocation() {
		return location;
	}


	public void setLocation(String location) {
		this.location = location;
	}


	public boolean isResponsed() {
		return responsed;
	}


	public void setResponsed(boolean responsed) {
		this.responsed = responsed;
	}


	public boolean isLocalConnect() {
		return localConnect;
	}


	public void setLocalConnect(boolean localConnect) {
		this.localConnect = localConnect;
	}


	public int getIsNewDevice() {
		return isNewDevice;
	}


	public void setIsNewDevice(int isNewDevice) {
		this.isNewDevice = isNewDevice;
	}


	public boolean isOnline() {
		return online;
	}


	public void setOnline(boolean online) {
		this.online = online;
	}


	public String getCompanyCode() {
		return companyCode;
	}


	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}


	public String getDeviceType() {
		return deviceType;
	}


	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}


	public String getAuthCode() {
		return authCode;
	}


	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}


	public String getMac() {
		return mac;
	}


	public void setMac(String mac) {
		this.mac = mac;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public int getLockStatus() {
		return lockStatus;
	}


	public void setLockStatus(int lockStatus) {
		this.lockStatus = lockStatus;
	}


	public String getDeviceName() {
		return deviceName;
	}


	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}


	public String getImageName() {
		return imageName;
	}


	public void setImageName(String imageName) {
		this.imageName = imageName;
	}


	public int getInterval() {
		return interval;
	}


	public void setInterval(int interval) {
		this.interval = interval;
	}


	public String getIp() {
		return ip;
	}


	public void setIp(String ip) {
		this.ip = ip;
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public boolean isCheckState() {
		return checkState;
	}


	public void setCheckState(boolean checkState) {
		this.checkState = checkState;
	}


	public String getNewVersion() {
		return newVersion;
	}


	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}


	public String getNewMCUVersion() {
		return newMCUVersion;
	}


	public void setNewMCUVersion(String newMCUVersion) {
		this.newMCUVersion = newMCUVersion;
	}


	public int getOperationType() {
		return operationType;
	}


	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}


	public int getIsSynch() {
		return isSynch;
	}


	public void setIsSynch(int isSynch) {
		this.isSynch = isSynch;
	}


	public int getIsDeleted() {
		return isDeleted;
	}


	public void setIsDeleted(int isDeleted) {
		this.isDeleted = isDeleted;
	}


	public long getLastOperation() {
		return lastOperation;
	}


	public void setLastOperation(long lastOperation) {
		this.lastOperation = lastOperation;
	}

	
	public ListSlideView getSlideView() {
		return slideView;
	}


	public void setSlideView(ListSlideView slideView) {
		this.slideView = slideView;
	}

	
	
	/**
	 * This view reference is not written to a Parcel, so a copy rebuilt from a Parcel returns null
	 * here.
	 */
	private ListSlideView slideView;
	

	public String getBrand() {
		return brand;
	}


	public void setBrand(String brand) {
		this.brand = brand;
	}


	public String getModel() {
		return model;
	}


	public void setModel(String model) {
		this.model = model;
	}
	
	public String getSourceUser() {
		return sourceUser;
	}


	public void setSourceUser(String sourceUser) {
		this.sourceUser = sourceUser;
	}
	
	
	public int getIsShare() {
		return isShare;
	}


	public void setIsShare(int isShare) {
		this.isShare = isShare;
	}


	public int getHasShare() {
		return hasShare;
	}


	public void setHasShare(int hasShare) {
		this.hasShare = hasShare;
	}



	/**
	 * Leaves every field at its default, with checkState false; fromJson starts from this and
	 * fills only some fields.
	 */
	public Device(){
    	
    }
    /**
     * Sets only id and mac, the same pair that writeToParcel keeps; CREATOR uses this constructor
     * to rebuild a device.
     */
    public Device(int id, String mac){
    	this.id = id;
    	this.mac = mac;
    }

    @Override
    public int describeContents() {
        // 0 means none of the parcelled values is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// Writes id and then mac, and createFromParcel must read them in that order, since a
    	// Parcel stores no field names; flags is not used.
    	dest.writeInt(id);
    	dest.writeString(mac);
    }

    /**
     * Android finds this static field by its name when it reads Device values back from a Parcel.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            int id = source.readInt();
            String mac = source.readString();            
            return new Device(id, mac);
        }

        @Override
        public Device[] newArray(int size) {
            // Returns an array of nulls with the requested length.
            return new Device[size];
        }
    };
    


	/**
	 * Expects a JSON object whose data key holds an array of device objects. For example,
	 * {"data":[{"macAddress":"AA","isShare":1}]} gives one device with mac AA, isShare 1, hasShare
	 * 0 and every other parsed string empty.
	 */
	public static List<Device> fromJson(String response){
		List<Device> list = new ArrayList<Device>();
		// Null or empty input skips parsing, so the result is an empty list and never null.
		if(!TextUtils.isEmpty(response)){
			try {
				JSONObject jsonObj = new JSONObject(response);
				// optJSONArray returns null when data is missing or is not an array, and that case
				// also gives an empty list.
				JSONArray jsonArray = jsonObj.optJSONArray("data");
				if(jsonArray != null){
					for (int i = 0; i < jsonArray.length(); i++) {
						// getJSONObject throws if an element is not an object; the catch below
						// then ends the loop, and the devices already added stay in the list.
						JSONObject object = jsonArray.getJSONObject(i);
						// Each string field is read with optString, which returns an empty string
						// for a missing key, and the empty check keeps that empty string. id,
						// online and the reading fields are not set on this path.
						Device newDevice = new Device();						
						
						//companyCode 公司名称
						newDevice.setCompanyCode(!TextUtils.isEmpty(object.optString("companyCode"))?object.optString("companyCode"):"");
						//softVersion 软件版本号
						newDevice.setSoftVersion(!TextUtils.isEmpty(object.optString("softVersion"))?object.optString("softVersion"):"");
						//deviceType 设备型号
						newDevice.setDeviceType(!TextUtils.isEmpty(object.optString("deviceType"))?object.optString("deviceType"):"");
						//authCode token
						newDevice.setAuthCode(!TextUtils.isEmpty(object.optString("authCode"))?object.optString("authCode"):"");
						//city 设备地址-市
						newDevice.setCity(!TextUtils.isEmpty(object.optString("city"))?object.optString("city"):"");
						//latitude 设备地址-纬度
						newDevice.setLatitude(!TextUtils.isEmpty(object.optString("latitude"))?object.optString("latitude"):"");
						//deviceName //设备名称
						newDevice.setDeviceName(!TextUtils.isEmpty(object.optString("deviceName"))?object.optString("deviceName"):"");
						//macAddress 设备mac地址
						newDevice.setMac(!TextUtils.isEmpty(object.optString("macAddress"))?object.optString("macAddress"):"");
						//hardVersion 硬件版本号
						newDevice.setHardVersion(!TextUtils.isEmpty(object.optString("hardVersion"))?object.optString("hardVersion"):"");
						//province 设备地址-省
						newDevice.setProvince(!TextUtils.isEmpty(object.optString("province"))?object.optString("province"):"");
						//district 设备地址-区
						newDevice.setDistrict(!TextUtils.isEmpty(object.optString("district"))?object.optString("district"):"");
						//brand 品牌
						newDevice.setBrand(!TextUtils.isEmpty(object.optString("brand"))?object.optString("brand"):"");
						//model 型号
						newDevice.setModel(!TextUtils.isEmpty(object.optString("model"))?object.optString("model"):"");
						//longitude 设备地址-经度
						newDevice.setLongitude(!TextUtils.isEmpty(object.optString("longitude"))?object.optString("longitude"):"");
						//isShare 是否是分享设备
						newDevice.setIsShare(object.optInt("isShare"));
						//sourceUser 分享设备所有者
						newDevice.setSourceUser(!TextUtils.isEmpty(object.optString("sourceUser"))?object.optString("sourceUser"):"");
						//hasShare 是否分享给别人
						newDevice.setHasShare(object.optInt("hasShare"));
						
						// Devices are added in the order they appear in the response.
						list.add(newDevice);
					}
				}
				
			} catch (JSONException e) {
				// A malformed body is logged instead of thrown, so callers get whatever was parsed
				// before the error.
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return list;
	}
  

   
}
