/*
 * Manages the app's SSL connection to the work server in two steps. getWorkServer connects to a
 * fixed dispatch endpoint, sends the phone MAC and parses one reply; it posts 8193 if the parser
 * has filled in the work server address on the shared Mobile. joinWorkServer replaces any current
 * link with a new one to that address; if the reply sets Mobile.connected, it posts 4098 to 4100
 * and sends a heartbeat and both rounds of subscriptions. Each command method returns early
 * without a device or connection, and otherwise sends a CommandBuilder frame through send, which
 * drops it silently if the link is not usable.
 */
package com.pelralia.iotree.communication;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.domain.Mobile;
import com.pelralia.iotree.utils.ByteUtil;
import com.pelralia.iotree.utils.SslContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import javax.net.ssl.SSLSocket;

@SuppressLint("NewApi")
public class TcpSender {
	
	private static final String TAG = "TcpSender";
	
	private static TcpSender instance;
	
	public static TcpSender getInstance(){
		if(instance == null){
			instance = new TcpSender();
		}
		return instance; 
	}

	/**
	 * The current work-server link; getSocket exposes it so another thread can read from the same
	 * connection.
	 */
	private static SSLSocket mClient;
	
	private Mobile mMobile;
	
	/**
	 * Both connect methods overwrite the stream fields; send checks mClient's state, not these
	 * streams, before writing.
	 */
	private InputStream mInputStream;
	
	private OutputStream mOutputStream;
	
	private TcpSender(){
		mMobile = Mobile.getInstance();
		// The phone MAC used in the dispatch, join and heartbeat requests is set here to twelve F
		// characters on the shared Mobile.
		mMobile.mobileMac = "FFFFFFFFFFFF";
	}
	
	private void send(byte[] bs){
		// Frames are dropped with no signal to the caller when there is no open, connected link,
		// no stream, or an empty frame.
		if(mClient == null || mClient.isClosed() || !mClient.isConnected()){
			return;
		}else if(mOutputStream == null){
			return;
		}else if(ByteUtil.isEmpty(bs)){
			return;
		}
		// Write errors are swallowed, so the caller never learns that a frame was lost.
		try{
			mOutputStream.write(bs);
			mOutputStream.flush();
		}catch(IOException ex){
		}
	}
	
	public void closeConnectionToWorkServer(){
		if(mClient != null){
			try {
				mClient.close();
			} catch (IOException ex) {
			}
			// Clearing the field makes send drop every frame until the next join.
			mClient = null;
		}
	}
	
	public SSLSocket getSocket(){
		return mClient;
	}
	
	public void getWorkServer(Handler handler){
		SSLSocket socket = null;
        try{
        	socket = (SSLSocket) new SslContextFactory().getSslContext()
        			.getSocketFactory().createSocket();
        	socket.setTcpNoDelay(true);
			socket.connect(new InetSocketAddress("iot-server.example", 43391), 6000);
			// The 6000 ms read timeout keeps the reply parse from blocking forever on the dispatch
			// link.
			socket.setSoTimeout(6000);
			mInputStream = socket.getInputStream();
			mOutputStream = socket.getOutputStream();
			
			byte[] bs = CommandBuilder.getWorkServer(mMobile.mobileMac);
			mOutputStream.write(bs);
			mOutputStream.flush();
			// The return value is not used; success is judged afterwards from the address fields
			// on Mobile.
			ReceviedDataParser.parseServerData(mInputStream);
			//获取成功，发送消息通知。
			if(mMobile.workServerIp != null && mMobile.workServerPort != 0){
				handler.sendEmptyMessage(8193);
			}
        }catch(Exception ex){
        }finally{
        	// The dispatch socket is closed on every path; only the address stored on Mobile is
        	// kept from it.
        	if(socket != null){
        		try {
        			socket.close();
        		} catch (IOException ex) {
        		}
        	}
        }
	}
	
	public void joinWorkServer(Handler handler){
		// Any previous link is closed first, so only one work-server link exists at a time.
		closeConnectionToWorkServer();
		try{
        	mClient = (SSLSocket) new SslContextFactory().getSslContext()
        			.getSocketFactory().createSocket();
        	mClient.setTcpNoDelay(true);
			// Uses the address stored by getWorkServer; if the connect fails, the exception is
			// swallowed and no messages are posted.
			mClient.connect(new InetSocketAddress(mMobile.workServerIp, 
					mMobile.workServerPort), 6000);
			mInputStream = mClient.getInputStream();
			mOutputStream = mClient.getOutputStream();

			byte[] bs = CommandBuilder.joinWorkServer(mMobile.mobileMac);
			mOutputStream.write(bs);
			mOutputStream.flush();
			ReceviedDataParser.parseServerData(mInputStream);
			if(mMobile.connected){
                // Cancels any pending 4097 before posting the three messages, and only when the
                // join reply set connected.
                handler.removeMessages(4097);
                handler.sendEmptyMessage(4098);
                handler.sendEmptyMessage(4099);
                handler.sendEmptyMessage(4100);
                // The heartbeat goes out before the two subscription rounds, each of which sends
                // one frame per device in the list.
                this.sendHeartbeatToServer();		    
                this.subscribeDeviceOnline();          //订阅设备在线状态通知
                this.subscribeDeviceToApp();           //设备推送数据通知APP
            }
		}catch(Exception ex){
		}
	}
	
	/**
	 * 查询设备在线状态
	 */
	public void queryDeviceOnline(Device device){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.queryDeviceOnline(device));
	}
	
	/**
	 * 订阅设备在线状态
	 */
	public void subscribeDeviceOnline(Device device){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.subscribeDeviceOnline(device, true));
	}
	
	/**
	 * 遍历列表订阅设备在线状态
	 */
	public void subscribeDeviceOnline(){
		if(!mMobile.connected){
			return;
		}
		List<Device> deviceList = DeviceHolder.getInstance().getDeviceList();
		if(deviceList != null){
			for(Device device : deviceList){
				send(CommandBuilder.subscribeDeviceOnline(device, true));
			}
		}
	}
	
	/**
	 * 查询设备新版本信息
	 */
	public void queryNewVersion(Device device){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.queryNewVersion(device));
	}
	
	/**
	 * 订阅设备推送数据通知APP
	 */
	public void subscribeDeviceToApp(Device device){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.subscribeDeviceToApp(device, true));
	}
	
	/**
	 * 遍历列表订阅设备推送数据通知APP
	 */
	public void subscribeDeviceToApp(){
		if(!mMobile.connected){
			return;
		}
		for(Device device : DeviceHolder.getInstance().getDeviceList()){
			send(CommandBuilder.subscribeDeviceToApp(device, true));
		}
	}
	
	/**
	 * 发送心跳包到服务器
	 */
	public void sendHeartbeatToServer(){
		if(!mMobile.connected){
			return;
		}
		send(CommandBuilder.sendHeartbeatToServer(mMobile.mobileMac));
	}
	
	public void queryDeviceInfo(Device device){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.queryDeviceInfo(device));
	}
	
	/**
	 * 升级固件
	 */
	public void updateFirmware(Device device){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.updateFirmware(device));
	}

	/**
	 * 订阅远程控制的总开关
	 */
	public void subscribeDeviceConfigure(boolean isSubscribe, String configSign) {
		if(!mMobile.connected){
			return;
		}
		byte[] bs = CommandBuilder.subscribeDeviceConfigure(isSubscribe, configSign);
		// Logs the frame as hex before it is sent.
		Log.d(TAG, "AAAAAAAAAA:0x64发送：--------"+ByteUtil.toHexString(bs));
		send(bs);
	}
	
	/**
	 * 锁定/解锁
	 */
	public void controlLockStatus(Device device, boolean isLocked){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.lockControl(isLocked, device));
	}
	
	/**
	 * 获取机身信息的所有数据
	 */
	public void getDeviceAllInfomations(Device device){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.getDeviceAllInfomations(device));
	}
	
	/**
	 * 获取MCU信息
	 */
	public void getDeviceMCUInfomations(Device device){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.getDeviceMCUInfomations(device));
	}
	
	/**
	 * 设置总开关
	 */
	public void setDevicePower(Device device, Bundle data){
		if(device == null || !mMobile.connected){
			return;
		}
		// The value comes from the "booleanTag" key; Bundle.getBoolean returns false if the key is
		// missing.
		send(CommandBuilder.setDevicePower(device, data.getBoolean("booleanTag")));
	}
	
	/**
	 * 设置紫外线
	 */
	public void setDeviceUV(Device device, Bundle data){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.setDeviceUV(device, data.getBoolean("booleanTag")));
	}
	
	/**
	 * 设置负离子
	 */
	public void setDeviceION(Device device, Bundle data){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.setDeviceION(device, data.getBoolean("booleanTag")));
	}
	
	/**
	 * 设置风速
	 */
	public void setDeviceFA(Device device, Bundle data){
		if(device == null || !mMobile.connected){
			return;
		}
		// The speed is read from "intTag"; Bundle.getInt returns 0 if the key is missing.
		send(CommandBuilder.setDeviceFA(device, data.getInt("intTag")));
	}
	
	/**
	 * 设置儿童锁
	 */
	public void setDeviceLC(Device device, Bundle data){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.setDeviceLC(device, data.getBoolean("booleanTag")));
	}
	
	/**
	 * 设置提示音
	 */
	public void setDeviceSL(Device device, Bundle data){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.setDeviceSL(device, data.getBoolean("booleanTag")));
	}
	
	/**
	 * 设置电机状态
	 */
	public void setDeviceMO(Device device, Bundle data){
		if(device == null || !mMobile.connected){
			return;
		}
		send(CommandBuilder.setDeviceMO(device, data.getBoolean("booleanTag")));
	}
	
	/**
	 * 修改筛网失效时间
	 */
	public void setDeviceTI(Device device, Bundle data){
		if(device == null || !mMobile.connected){
			return;
		}
		// Like setDeviceFA, this reads "intTag", which gives 0 when the key is absent.
		send(CommandBuilder.setDeviceTI(device, data.getInt("intTag")));
	}
	
}
