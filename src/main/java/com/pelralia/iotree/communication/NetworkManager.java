/*
 * Keeps one Wi-Fi multicast lock for the whole app and acquires or releases it on request; while
 * the lock is held, the Wi-Fi stack passes multicast and broadcast packets through to the app. A
 * single lazily created instance holds both the WifiManager and the lock.
 */
package com.pelralia.iotree.communication;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelralia.iotree.application.PuremateApplication;

/**
 * WIFI网络管理类，主要用于申请组播锁。
 */
public class NetworkManager {
	
	private static final String TAG = "NetworkManager";
	
	private static NetworkManager sInstance;
	
	public static NetworkManager getInstance(){
		if(sInstance == null){
			sInstance = new NetworkManager();
		}
		return sInstance;
	}
	
	private WifiManager mWifiManager;
	
	private WifiManager.MulticastLock mWifiLock;
	
	private NetworkManager(){
		// Uses the application context, so the long-lived instance holds no screen-level context.
		Context context = PuremateApplication.getInstance().getApplicationContext();
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
     * 获取wifi组播锁。
     */
    public void aquireWifiMulticastLock(){
    	if(mWifiLock == null){
        	// Created on first use and then reused by later acquire and release calls.
        	mWifiLock = mWifiManager.createMulticastLock("wifi multicast");
        }
    	// The lock is reference-counted by default, so the isHeld check keeps repeated calls from
    	// stacking acquires that would each need their own release.
    	if(mWifiLock != null && !mWifiLock.isHeld()){
            mWifiLock.acquire();
            Log.d(TAG, "acquire wifi multicast lock.");
        }
    }
    
    /**
     * 释放wifi组播锁。
     */
    public void releaseWifiMulticastLock(){
    	// Does nothing if the lock was never created or is not held, so calling this before
    	// acquire, or twice, does no harm.
    	if(mWifiLock != null && mWifiLock.isHeld()){
    		mWifiLock.release();
    		Log.d(TAG, "release wifi multicast lock.");
    	}
    }

}
