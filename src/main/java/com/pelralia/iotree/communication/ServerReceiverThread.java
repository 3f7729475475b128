/*
 * Reads frames from the SSL link to the work server in a loop, one parser call per frame, and
 * turns each parsed command into messages on the main and server handlers. Heartbeat timing comes
 * from the shared Mobile instance, whose interval field the parser reads from server frames. The
 * loop ends when shouldStop is set or when the link is found closed or cleared after a failed
 * parse. tryStop closes the socket on a separate thread and then clears the field that the loop
 * checks.
 */
package com.pelralia.iotree.communication;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.Mobile;
import com.pelralia.iotree.storage.PreferenceStorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.net.ssl.SSLSocket;

public class ServerReceiverThread extends Thread{
	
	private static final String TAG = "ServerReceiverThread";
	
	/**
	 * Volatile so that the flag set by tryStop is seen by this thread.
	 */
	private volatile boolean shouldStop;
    private SSLSocket socket;
	
	private Handler mainHandler;
    private Handler serverHandler;
    
    public ServerReceiverThread(SSLSocket socket, Handler main, Handler server){
        this.socket = socket;
        this.mainHandler = main;
        this.serverHandler = server;
    }

	@Override
    public void run() {
    	if(socket == null){
    		return;
    	}
    	
    	InputStream inputStream = null;
    	try{
    		inputStream = socket.getInputStream();
    	}catch(IOException ex){
    		Log.e(TAG, ex.getMessage(), ex);
    	}
    	// If the stream cannot be obtained, the thread ends without reading anything.
    	if(inputStream == null){
    		return;
    	}
    	
        while(!shouldStop){
        	// Fetched on every pass so that the current interval is used for command 97.
        	Mobile mobile = Mobile.getInstance();
        	// A null result loops back to another read, unless the link was closed under it (a new
        	// join closes the old link), which gives no more frames.
        	Map<String, Object> resultMap = ReceviedDataParser.parseServerData(inputStream);
        	if(resultMap == null){
        		SSLSocket link = socket;
        		if(link == null || link.isClosed()){
        			break;
        		}
        		continue;
        	}
        	// Any exception while acting on a frame, such as a failed cast or an unparsable
        	// version, drops only that frame and the loop reads the next one.
        	try{
        		int isNewDevice = (Integer) resultMap.get("serverNewDevice");
    			byte cmdType = (Byte) resultMap.get("cmdType");
    			Device device = (Device) resultMap.get("device");
    			
    			switch(cmdType){
    			case 2:
    			case 98:
    				mainHandler.removeMessages(12289);
    				mainHandler.sendEmptyMessage(12289);
    				break;
    			case 36:
    				serverHandler.removeMessages(8225);
    				break;
    			case -123:            //版本检测
    				if(device == null || device.getSoftVersion() == null || device.getNewVersion() == null){
    					// Inside the while loop, continue skips straight to the next read, which
    					// here has the same effect as break.
    					continue;
    				}
    				// Versions are compared part by part as numbers, so "1.10" is newer than "1.9". A
    				// non-numeric version throws and drops the frame.
    				if(isNewer(device.getNewVersion(), device.getSoftVersion())){
    					mainHandler.sendEmptyMessage(12290);
    				}
    				break;
    			case -125:           //设备订阅在线状态
    				// Only devices that are online and not connected locally are forwarded as
    				// 8197, and 12289 is refreshed either way.
    				if(device != null && device.isOnline() && !device.isLocalConnect()){
    					serverHandler.sendMessage(serverHandler.obtainMessage(8197, device));
    				}
    				mainHandler.removeMessages(12289);
    				mainHandler.sendEmptyMessage(12289);
    				break;
    			case -124:          //APP设备订阅			
    				// Unlike -125, this forwards any online device, whether or not it is connected
    				// locally.
    				if(device != null && device.isOnline()){
    					serverHandler.sendMessage(serverHandler.obtainMessage(8197, device));
    				}
    				mainHandler.removeMessages(12289);
    				mainHandler.sendEmptyMessage(12289);
    				break;
    			case 100:     //设备推送数据
    				boolean isRegistering = new PreferenceStorage(PuremateApplication.getInstance()).getEnterSearchState();   //用户点击新设备搜索，正在进行新设备注册。
    				device.setIsNewDevice(isNewDevice);
    				serverHandler.sendMessage(serverHandler.obtainMessage(4103, device));
    				Log.d(TAG, "AAAAAAAAAA: tcp 接收线程："+isNewDevice);
    				//更新UI：发现新设备
    				if(isRegistering && isNewDevice == 1){
    					mainHandler.sendMessage(mainHandler.obtainMessage(4165, 
    							(TextUtils.isEmpty(device.getMac()) ? "" : device.getMac())));
    				}
    				break;
    			case 97:    //设备上传自己的在线状态刷新
    				// The interval comes from the shared Mobile, not from the device as on the
    				// local path; with 20, 8195 is due in 20000 ms and 4105 in 30000 ms.
    				if(mobile.interval <= 0){
    					continue;
    				}
    				int intervalMillis = mobile.interval * 1000;
    				serverHandler.removeMessages(8195);
    				serverHandler.sendEmptyMessageDelayed(8195, intervalMillis);
    				serverHandler.removeMessages(4105);
    				serverHandler.sendEmptyMessageDelayed(4105, 
    						(int)(intervalMillis * 1.5F));
    				break;
    			}
        	}catch(Exception ex){
        		continue;
        	}
        }
    }
	
	/** True when version a is higher than b, comparing their dot-separated parts as numbers. */
	private static boolean isNewer(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		// Missing parts count as 0: "2.0.1" against "2.0" gives 1 in the third part and returns
		// true, while "1.2" against "1.2.0" finds no difference and returns false.
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d > 0;
			}
		}
		return false;
	}
	
	public void tryStop() {
    	shouldStop = true;
    	if(socket != null){
    		// Closing happens on a separate thread so the caller is not held up by the SSL close;
    		// once the socket is closed, a null parse result makes the loop in run exit.
    		new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						socket.close();
					} catch (IOException ex) {
					}
					// Cleared after closing, so the loop's null check also ends the thread.
					socket = null;
				}
    			
    		}).start();
    	}
    }
	
}
