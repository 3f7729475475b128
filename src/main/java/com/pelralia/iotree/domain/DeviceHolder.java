/*
 * Caches the device list read from DeviceDao and serves lookups by mac, the subset of own devices,
 * and add, remove and offline changes. The cache loads on first use, and add and remove also write
 * through to DeviceDao. getInstance keeps returning one holder until finishDeviceHolder clears it.
 */
package com.pelralia.iotree.domain;

import android.text.TextUtils;

import com.pelralia.iotree.db.DeviceDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 设备缓存
 */
public class DeviceHolder {
	
    private static final String TAG = "DeviceHolder";
    private static DeviceHolder instance;
    private List<Device> mList;
    private List<Device> mCanShareList;
    private final Object lock = new Object();
    
    public static DeviceHolder getInstance(){
        if(instance == null){
            instance = new DeviceHolder();
        }
        return instance;
    }
    
    private DeviceHolder(){
    	
    }
    
    //加载数据库
    public List<Device> getDeviceList(){
		if (mList == null) {
			load();
		}
		return mList;
    }
    
    //加载自己device list 其中不包括分享设备
    public List<Device> getCanShareDeviceList(){
		if (mList == null) {
			load();
		}
		mCanShareList = new ArrayList<Device>();
		for(Device device:mList){
			if(device.getIsShare() == 0){//不是分享设备才被加入listcanShareList
				mCanShareList.add(device);
			}
		}
		return mCanShareList;
    }
    
    /**
     * Drops only the static reference; callers that still hold this object keep its lists.
     */
    public void finishDeviceHolder(){
    	if (instance != null) {
			instance = null;
		}
    }
    
    //加载数据
    public void load(){
    	List<Device> old = mList;
    	mList = new DeviceDao().getValidList();
    	if(mList != null && mList.size() !=0){
    		// The cache holds devices in the reverse of the order DeviceDao returns them.
    		Collections.reverse(mList);
    	}
    	// The cloud reports a device's online state only when it changes, so a reload keeps it.
    	if(old != null){
    		for(Device device : mList){
    			for(Device before : old){
    				// Matching ignores case. The inner loop does not stop at a match, so if the
    				// old list has duplicate macs, the flag of the last one wins.
    				if(device.getMac() != null && device.getMac().equalsIgnoreCase(before.getMac())){
    					device.setOnline(before.isOnline());
    				}
    			}
    		}
    	}
    	
		
    }
    
    public Device getDevice(String mac){
        if(!TextUtils.isEmpty(mac)){
        	// While the cache is empty, every lookup reloads it from DeviceDao.
        	if(mList == null || mList.isEmpty()){
        		load();
        	}
        	
            for(Device device : mList){
                if(mac.equalsIgnoreCase(device.getMac())){
                    return device;
                }
            }
        }
        return null;
    }
    
    
    public void addNewDevice(Device device){
        synchronized(lock){
            // For a non-empty mac, this lookup loads the cache first; a device whose mac is
            // already cached is neither stored nor added.
            if(getDevice(device.getMac()) == null){
                DeviceDao deviceDao = new DeviceDao();             	
                deviceDao.addDevice(device, false);
                mList.add(device);
            }
        }
    }
    
   
    /**
     * Changes memory only; nothing is written to DeviceDao.
     */
    public void markAllOffline(){
    	if(mList != null){
    		for(Device device : mList){
    			device.setOnline(false);
    		}
    	}
    }   
    

    //删除设备
    public void removeDevice(Device device){
    	if(device == null){
    		return;
    	}
    	// Device defines no equals, so this removes only the exact same object.
    	getDeviceList().remove(device);
		new DeviceDao().delete(device);
    }
    
   
}
