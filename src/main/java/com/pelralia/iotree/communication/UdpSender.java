/*
 * Lazily created singleton that turns CommandBuilder frames into UDP datagrams on one shared,
 * broadcast-enabled socket. Each public method drops a null device and hands its frame to send.
 * send picks the target host, reads the port from a system property and writes the datagram. Open
 * and send errors are only logged and the frame is lost, so callers get no result.
 */
package com.pelralia.iotree.communication;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.utils.ByteUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

/**
 * Writes commands to the devices on the LAN over UDP. Searches go to the broadcast address, other
 * commands to the device's address once a search reply gave it. The replies come back on the
 * same socket, which LocalReceiverThread reads. Address and port are the system properties
 * iotree.udp.host and iotree.udp.port.
 */
public class UdpSender {

	private static final String TAG = "UdpSender";

	private static final String BROADCAST_HOST = "255.255.255.255";
	private static final int DEVICE_PORT = 43390;

	private static UdpSender instance;

	public static UdpSender getInstance(){
		if(instance == null){
			instance = new UdpSender();
		}
		return instance;
	}

	/**
	 * Created on first use. Null after a failed open, until a later call manages to open one.
	 */
	private DatagramSocket mSocket;

	private UdpSender(){
	}

	/**
	 * A closed socket (LocalReceiverThread closes it when it stops) is replaced by a new one.
	 */
	public synchronized DatagramSocket getDatagramSocket(){
		// A new socket binds a new local port, so replies to frames sent on the closed socket do
		// not arrive on it.
		if(mSocket == null || mSocket.isClosed()){
			try{
				mSocket = new DatagramSocket();
				mSocket.setBroadcast(true);
			}catch(IOException ex){
				Log.e(TAG, "cannot open the UDP socket", ex);
				// Callers get null, and send drops its frame; the next call tries again.
				mSocket = null;
			}
		}
		return mSocket;
	}

	/**
	 * Drops empty frames. A null host means the broadcast address.
	 */
	private void send(byte[] bs, String host){
		if(ByteUtil.isEmpty(bs)){
			return;
		}
		DatagramSocket socket = getDatagramSocket();
		if(socket == null){
			return;
		}
		try{
			if(TextUtils.isEmpty(host)){
				// Read on every send, so a change to the property applies from the next frame on.
				host = System.getProperty("iotree.udp.host", BROADCAST_HOST);
			}
			// getByName accepts a host name as well as a literal address. An unknown host throws
			// an IOException subclass and is logged like any failed send. The port property is
			// also re-read each time, with DEVICE_PORT as the fallback.
			socket.send(new DatagramPacket(bs, bs.length, InetAddress.getByName(host),
					Integer.getInteger("iotree.udp.port", DEVICE_PORT)));
		}catch(IOException ex){
			Log.e(TAG, "UDP send failed", ex);
		}
	}

	private void sendToDevice(Device device, byte[] bs){
		// A device whose IP is null or empty, such as one no search reply has reached yet, is sent
		// to the broadcast host instead.
		send(bs, device.getIp());
	}

	/**
	 * Searches every known device. A restart first forgets which devices were reachable on the LAN.
	 */
	public void searchAllExistDevice(Handler serverHandler, boolean isRestart){
		List<Device> deviceList = DeviceHolder.getInstance().getDeviceList();
		// A null list searches nothing, and an empty one sends no frame either.
		if(deviceList == null){
			return;
		}
		for(Device device : deviceList){
			// Each device is marked as not locally connected just before its own search frame goes
			// out.
			if(isRestart){
				device.setLocalConnect(false);
			}
			send(CommandBuilder.searchExistDevice(device), null);
		}
	}

	public void searchExistDevice(Device device){
		if(device == null){
			return;
		}
		send(CommandBuilder.searchExistDevice(device), null);
	}

	/**
	 * 搜索新设备
	 */
	public void searchNewDevice(String searchType){
		send(CommandBuilder.searchNewDevice(searchType), null);
	}

	public void sendHeartbeatToDevice(Device device){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.sendHeartbeatToDevice(device));
	}

	public void queryDeviceInfo(Device device){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.queryDeviceInfo(device));
	}

	public void updateFirmware(Device device){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.updateFirmware(device));
	}

	public void controlLockStatus(Device device, boolean isLocked){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.lockControl(isLocked, device));
	}

	public void getDeviceAllInfomations(Device device){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.getDeviceAllInfomations(device));
	}

	public void getDeviceMCUInfomations(Device device){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.getDeviceMCUInfomations(device));
	}

	public void setDevicePower(Device device, Bundle data){
		if(device == null){
			return;
		}
		// A Bundle without the key sends false, the Bundle default. The other boolean setters read
		// booleanTag the same way, while setDeviceFA and setDeviceTI read intTag, which defaults
		// to 0.
		sendToDevice(device, CommandBuilder.setDevicePower(device, data.getBoolean("booleanTag")));
	}

	public void setDeviceUV(Device device, Bundle data){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.setDeviceUV(device, data.getBoolean("booleanTag")));
	}

	public void setDeviceION(Device device, Bundle data){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.setDeviceION(device, data.getBoolean("booleanTag")));
	}

	public void setDeviceFA(Device device, Bundle data){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.setDeviceFA(device, data.getInt("intTag")));
	}

	public void setDeviceLC(Device device, Bundle data){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.setDeviceLC(device, data.getBoolean("booleanTag")));
	}

	public void setDeviceSL(Device device, Bundle data){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.setDeviceSL(device, data.getBoolean("booleanTag")));
	}

	public void setDeviceMO(Device device, Bundle data){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.setDeviceMO(device, data.getBoolean("booleanTag")));
	}

	public void setDeviceTI(Device device, Bundle data){
		if(device == null){
			return;
		}
		sendToDevice(device, CommandBuilder.setDeviceTI(device, data.getInt("intTag")));
	}
}
