/*
 * Reacts to connectivity changes by comparing the live Wi-Fi and mobile states with the network
 * recorded by NetUtil. That record holds the network type under key 0 and the SSID under key 1.
 * Only a real switch, such as a new SSID or a move between Wi-Fi and mobile, re-records the
 * network and calls reLink.
 */
package com.pelralia.iotree.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelralia.iotree.activity.BaseActivity;
import com.pelralia.iotree.utils.NetUtil;

import java.util.Map;

/**
 * 网络连接状态的广播接收者
 * 
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * The context is cast to BaseActivity before reLink, so this receiver must be registered with
	 * such an activity; any other context throws ClassCastException on a switch.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		//获取当前网络状态  切仅仅当是 wifi和gprs代替的时候才会进行操作
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//获取GPRS状态
	    NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);//获取Wifi状态
	    // A phone without a mobile (or a Wi-Fi) network has no NetworkInfo for it.
	    boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
	    boolean wifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
	    
	    // Read before the branches: entry 0 is compared with "WIFI" or "MOBILE", and entry 1 with
	    // the current SSID.
	    Map<Integer,String> netInfo = NetUtil.getCurrentNet();
	    //判断是否仅仅 wifi gprs替换或者 wifi 和gprs断开替换 变成 wifi和gprs连接
	    if(wifiConnected && mobConnected){
	    	if("WIFI".equals(netInfo.get(0))){
	    		if(NetUtil.getSSID(context).equals(netInfo.get(1))){
	    			return;
	    		}else{
	    			//更新当前网络连接的状态
					NetUtil.setCurrentNet(context);
				    ((BaseActivity)context).reLink();
	    		}
	    	}else{
	    		//更新当前网络连接的状态
				NetUtil.setCurrentNet(context);
			    ((BaseActivity)context).reLink();
	    	}
	    }else if(wifiConnected && !mobConnected){
	    	if("WIFI".equals(netInfo.get(0))){
	    		if(NetUtil.getSSID(context).equals(netInfo.get(1))){
	    			return;
	    		}else{
	    			//更新当前网络连接的状态
					NetUtil.setCurrentNet(context);
				    ((BaseActivity)context).reLink();
	    		}
	    	}else{
	    		//更新当前网络连接的状态
				NetUtil.setCurrentNet(context);
			    ((BaseActivity)context).reLink();
	    	}
	    	
	    }else if(!wifiConnected && mobConnected){
	    	// On mobile alone no SSID is compared; a recorded MOBILE state means nothing changed.
	    	if("MOBILE".equals(netInfo.get(0))){
	    		return;
	    	}else{
	    		//更新当前网络连接的状态
				NetUtil.setCurrentNet(context);
			    ((BaseActivity)context).reLink();
	    	}
	    }else{
	    	// With neither network up, both entries of the returned map are blanked and reLink is
	    	// not called.
	    	netInfo.put(0, "");
			netInfo.put(1, "");
	    }
	}

}
