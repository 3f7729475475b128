/*
 * Listens on a UDP socket for datagrams from devices on the local network and hands each packet to
 * a single-thread executor for parsing, so the receive loop can go straight back to blocking on
 * the socket. The parse task drops packets sent from the phone's own address, packets whose first
 * byte is not 0xa1 and packets shorter than 17 bytes. It then acts on the parsed command type by
 * posting, cancelling or rescheduling messages on the main and local handlers. Per-device messages
 * 8194 and 4102 carry the interned MAC string, so each new report from a device resets that
 * device's pending timers. tryStop sets the stop flag, passes the executor to ThreadUtil.safeClose
 * and closes the socket, which unblocks the pending receive.
 */
package com.pelralia.iotree.communication;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.NetUtil;
import com.pelralia.iotree.utils.ThreadUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalReceiverThread extends Thread {
	
	private static final String TAG = "LocalReceiverThread";
	
	/**
	 * Volatile so that a flag set by tryStop on another thread is seen by the receive loop.
	 */
	private volatile boolean shouldStop;
    private DatagramSocket udpServer;
	private Handler mainHandler;
    private Handler localHandler;
    
    /**
     * One worker thread, so packets are parsed one at a time in the order they were received.
     */
    private ExecutorService executor;
    
    public LocalReceiverThread(DatagramSocket udpServer, Handler main, Handler local){
        this.mainHandler = main;
        this.localHandler = local;
        this.udpServer = udpServer;
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    @SuppressLint("NewApi")
	public void run() {
    	if(udpServer == null){
    		return;
    	}
    	// Posted once per run, 200 ms after the thread starts, with true as its payload.
    	localHandler.sendMessageDelayed(localHandler.obtainMessage(4101, true), 200);
    	while(!shouldStop) {
    		try{
    			// A fresh buffer is needed for each packet because the submitted task keeps this
    			// array; reusing one buffer would let the next receive overwrite bytes that are
    			// still being parsed. Datagrams longer than 1024 bytes are cut to fit.
    			byte[] receiveData = new byte[1024];
    			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                DatagramSocket server = udpServer;   // tryStop may clear the field meanwhile
                if(server != null) {    
                    // Blocks until a datagram arrives; closing the socket in tryStop makes this
                    // throw, and the loop then sees shouldStop and ends.
                    server.receive(receivePacket);
                    // Checked again because a stop can happen while receive is blocked; a packet
                    // that arrives after the stop is dropped.
                    if(!shouldStop) {
                        try{
                            executor.submit(new ParseLocalDataTask(receiveData, receivePacket));
                        }catch(Exception ex){
                            // 线程池可能已关闭
                        }
                    }
                }
    		}catch(IOException ex){
    			// Other I/O errors are only logged, and the loop keeps receiving.
    			Log.e(TAG, ex.getMessage(), ex);
    		}
    	}
    }
    
    public void tryStop() {
    	shouldStop = true;
    	ThreadUtil.safeClose(executor);
    	if(udpServer != null){
    		udpServer.close();
    		udpServer = null;
    	}
    }
    
    /**
     * Runs on the executor thread, holding the buffer and packet of one datagram.
     */
    class ParseLocalDataTask implements Runnable{

        byte[] receiveData;
        DatagramPacket receivePacket;
        
        ParseLocalDataTask(byte[] receiveData, DatagramPacket receivePacket){
            this.receiveData = receiveData;
            this.receivePacket = receivePacket;
        }
        
        @Override
        public void run(){
        	if(NetUtil.getLocalIpAddress().equals(receivePacket.getAddress().getHostAddress())){   //拦截Android手机自己发送给自己的广播包。
                return;
            }
        	if(receiveData[0] != (byte)0xa1){   //不正确的包，不予解析
    			return;
    		}
        	
        	//从DatagramPacket中拷贝出收到的数据部分
    		byte[] bs = Arrays.copyOfRange(receiveData, receivePacket.getOffset(), receivePacket.getLength());
			//bs的长度必须大于或等于17。否则丢弃。
			if(bs.length < 17){
				return;
			}
    		// The packet covers the whole buffer with offset 0, so bs holds just the received
    		// bytes; for example, a 40-byte datagram gives a 40-byte array, not 1024 bytes.
    		Map<String, Object> resultMap = ReceviedDataParser.parseLocalData(bs);
    		if(resultMap == null){
    			return;
    		}
    		int isNewDevice = (Integer) resultMap.get("localNewDevice");
			byte cmdType = (Byte) resultMap.get("cmdType");
			Device device = (Device) resultMap.get("device");
    		
			// Command types not listed below are ignored.
			switch(cmdType){
			case 2:
			case 98:
				// Removing before sending leaves at most one 12289 pending, so a burst of packets
				// gives a single refresh.
				mainHandler.removeMessages(12289);
				mainHandler.sendEmptyMessage(12289);
				break;
			case 36:
				localHandler.removeMessages(8224);
				break;
			case 35:      // 扫描新设备，搜索状态
				// Read from preferences on every packet, so a change takes effect from the next
				// packet.
				boolean isRegistering = new PreferenceStorage(PuremateApplication.getInstance()).getEnterSearchState();   //用户点击新设备搜索，正在进行新设备注册。
				// A packet with no device or an empty MAC changes no timers and posts nothing.
				if(device != null && !TextUtils.isEmpty(device.getMac())){
					// Each sighting cancels the pending 4102 for this MAC and restarts 8194 at
					// 15000 ms. Handler messages match by identity, so the MAC key is interned.
					localHandler.removeMessages(4102, device.getMac().intern());
					localHandler.removeMessages(8194, device.getMac().intern());
					localHandler.sendMessageDelayed(localHandler.obtainMessage(
		    				8194, device.getMac().intern()), 15000);
					// The flag from the parser is stored on the device before the device is posted
					// as 4103.
					device.setIsNewDevice(isNewDevice);
					localHandler.sendMessage(localHandler.obtainMessage(4103, device));
					Log.d(TAG, "AAAAAAAAAA: udp 接收线程："+isNewDevice);
					//更新UI：发现新设备
					if(isRegistering && isNewDevice == 1){
						mainHandler.sendMessage(mainHandler.obtainMessage(4165, 
								(TextUtils.isEmpty(device.getMac()) ? "" : device.getMac())));
					}
					// Posted for every sighting that has a MAC, whether or not the device is new.
					mainHandler.sendEmptyMessage(4167);
				}
				break;
			case 97:   //回包：局域网设备在线状态
				// A missing device or an interval of zero or less ends the task without touching
				// any timers.
				if(device == null || device.getInterval() <= 0){
					return;
				}
				// With an interval of 30, 8194 is scheduled at 30000 ms and 4102 at 45000 ms; the
				// next report resets both, so 4102 fires only if no report comes for one and a
				// half intervals.
				int intervalMillis = device.getInterval() * 1000;
				localHandler.removeMessages(8194, device.getMac().intern());
				localHandler.sendMessageDelayed(localHandler.obtainMessage(
						8194, device.getMac().intern()), intervalMillis);  //添加设备在线
				localHandler.removeMessages(4102, device.getMac().intern());
				localHandler.sendMessageDelayed(localHandler.obtainMessage(
						4102, device.getMac().intern()), 
						(int)(intervalMillis * 1.5F)); //注销设备离线
				break;
			}
    	}
    }
}
