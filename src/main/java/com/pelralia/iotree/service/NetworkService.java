/*
 * Runs a bound Android service that takes device commands from clients and sends them either over
 * the local UDP path or over the server TCP path. Each path has its own HandlerThread, so its work
 * runs one message at a time off the main looper. Clients reach mMainHandler through the Messenger
 * returned by onBind. For most device messages, mMainHandler looks the device up by mac in the
 * shared DeviceHolder and forwards the message to mLocalHandler or mServerHandler. The worker
 * handlers call UdpSender or TcpSender and re-post delayed messages to repeat searches, heartbeats
 * and lock commands. Notifications travel back through mMainHandler to every registered client.
 */
package com.pelralia.iotree.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.pelralia.iotree.communication.LocalReceiverThread;
import com.pelralia.iotree.communication.NetworkManager;
import com.pelralia.iotree.communication.ServerReceiverThread;
import com.pelralia.iotree.communication.TcpSender;
import com.pelralia.iotree.communication.UdpSender;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.domain.Mobile;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class NetworkService extends Service{

	private static final String TAG = "NetworkService";

	/* inner handler thread */
	private final HandlerThread mLocalHandlerThread = new HandlerThread("Puremate_local");
	/**
	 * The two loopers are started in initHandler and quit in onDestroy, which keeps blocking
	 * socket work off the main thread.
	 */
	private final HandlerThread mServerHandlerThread = new HandlerThread("Puremate_server");

	/**
	 * Shared device registry, looked up by mac string; a null result means the mac is unknown, and
	 * callers then drop the request.
	 */
	private DeviceHolder mHolder;
	private TcpSender mTcpSender;
	private UdpSender mUdpSender;
	private LocalReceiverThread mLocalReceiver;
	private ServerReceiverThread mServerReceiver;

	/**
	 * Reply messengers registered by what 1 and removed by what 2. The list is only touched from
	 * mMainHandler's thread, so it needs no locking.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	/**
	 * This is built with no Looper argument, so it runs on the looper of the thread that
	 * constructs the service and acts as the central dispatcher between clients and the two worker
	 * threads.
	 */
	private final Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent to both workers: the local one starts the UDP receiver thread if needed, and
			// the server one starts its 10-second getWorkServer polling loop.
			case 4097:
				mLocalHandler.sendEmptyMessage(4097);
				mServerHandler.sendEmptyMessage(4097);
				break;

			case 4101: {
				// obj must be a non-null Boolean, because a null would throw NullPointerException
				// when unboxed.
				boolean isRestart = (Boolean) msg.obj;
				mLocalHandler.sendMessage(mLocalHandler.obtainMessage(4101, isRestart));
				break;
			}

			case 1:
				// ArrayList allows duplicates, so a client that registers twice gets every
				// notification twice until it unregisters twice.
				mClients.add(msg.replyTo);
				break;
			case 2:
				mClients.remove(msg.replyTo);
				break;

			case 4112:
				// Cancels the pending repeat of the local 3-second search loop; a search already
				// running on the local thread is not interrupted.
				mLocalHandler.removeMessages(8196);
				break;

			case 4113:
				// After 1.5 s, the server thread runs 4105 and the local thread runs 4101 with
				// restart set to true, in no guaranteed order between the two threads.
				mServerHandler.sendEmptyMessageDelayed(4105, 1500);
				mLocalHandler.sendMessageDelayed(mLocalHandler.obtainMessage(4101, true), 1500);
				break;

			case 8196:
				mLocalHandler.sendMessage(mLocalHandler.obtainMessage(8196, msg.obj));
				break;

			// device given by mac: online devices go through the server, others locally
			case 8197:
			case 8198:
			case 8208: {
				// The workers receive the Device object, not the mac, so they need not look it up
				// again.
				Device device = mHolder.getDevice((String) msg.obj);
				if (device != null) {
					if (device.isOnline()) {
						mServerHandler.sendMessage(mServerHandler.obtainMessage(msg.what, device));
					} else {
						mLocalHandler.sendMessage(mLocalHandler.obtainMessage(msg.what, device));
					}
				}
				break;
			}

			case 8200: {
				// Always sent to the server thread, whatever the online state; a null device from
				// an unknown mac is skipped there.
				Device device = mHolder.getDevice((String) msg.obj);
				mServerHandler.sendMessage(mServerHandler.obtainMessage(8200, device));
				break;
			}

			case 8201: {
				Bundle bundle = (Bundle) msg.obj;
				// A known device gets the request on both paths at once; each worker looks up the
				// device again from the bundle's mac.
				if (mHolder.getDevice(bundle.getString("mac")) != null) {
					mLocalHandler.sendMessage(mLocalHandler.obtainMessage(8201, msg.obj));
					mServerHandler.sendMessage(mServerHandler.obtainMessage(8201, msg.obj));
				}
				break;
			}

			// bundle with mac: online devices go through the server, others locally
			case 8209:
			case 8210:
			case 8211:
			case 8212:
			case 8213:
			case 8214:
			case 8215:
			case 8216: {
				// The whole bundle is forwarded, and the worker looks the mac up again and skips
				// the request if the device has gone by then.
				Bundle bundle = (Bundle) msg.obj;
				Device device = mHolder.getDevice(bundle.getString("mac"));
				if (device != null) {
					if (device.isOnline()) {
						mServerHandler.sendMessage(mServerHandler.obtainMessage(msg.what, msg.obj));
					} else {
						mLocalHandler.sendMessage(mLocalHandler.obtainMessage(msg.what, msg.obj));
					}
				}
				break;
			}

			case 8217:
				// Goes to the server thread only; the bundle is checked there.
				mServerHandler.sendMessage(mServerHandler.obtainMessage(8217, msg.obj));
				break;

			/* notify to client */
			case 4165:
			case 4167:
			case 12289:
			case 12290:
			case 12291:
			case 12292:
				sendNotifyToActivity(msg.what, msg.obj);
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Every message a client sends, with its replyTo, arrives in mMainHandler's switch through
	 * this messenger.
	 */
	private final Messenger mMessenger = new Messenger(mMainHandler);

	/**
	 * Both handlers stay null until initHandler runs in onCreate, so mMainHandler must not get
	 * forwarding messages before then.
	 */
	private Handler mLocalHandler;
	private Handler mServerHandler;

	@Override
	public IBinder onBind(Intent intent) {
		// A client must send what 1 with replyTo set to receive any notifications.
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The holder and both senders are set before initHandler, because the handlers use them as
		// soon as messages arrive; the multicast lock taken here is released in onDestroy.
		mHolder = DeviceHolder.getInstance();
		NetworkManager.getInstance().aquireWifiMulticastLock();

		mTcpSender = TcpSender.getInstance();
		mUdpSender = UdpSender.getInstance();

		initHandler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed; the intent is not used.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		NetworkManager.getInstance().releaseWifiMulticastLock();

		// Stopping the server receiver and closing the TCP connection run on a new thread, so they
		// never block the thread calling onDestroy.
		new Thread() {
			@Override
			public void run() {
				if (mServerReceiver != null) {
					mServerReceiver.tryStop();
					mServerReceiver = null;
				}
				if (null != mTcpSender) {
					mTcpSender.closeConnectionToWorkServer();
				}
			};
		}.start();

		if (mLocalReceiver != null) {
			mLocalReceiver.tryStop();
			mLocalReceiver = null;
		}

		// quit discards pending messages, which ends every self-reposting loop (heartbeat, search,
		// lock, poll) on both threads.
		mLocalHandlerThread.quit();
		mServerHandlerThread.quit();

		super.onDestroy();
	}

	private void startServerReceiver() {
		// Runs on the server thread from 4098; an alive receiver is stopped first, so two threads
		// never read the same TCP socket.
		if (mServerReceiver != null && mServerReceiver.isAlive()) {
			mServerReceiver.tryStop();
			mServerReceiver = null;
		}

		mServerReceiver = new ServerReceiverThread(
				mTcpSender.getSocket(), mMainHandler, mServerHandler);
		mServerReceiver.start();
	}

	private void sendNotifyToActivity(int what, Object obj) {
		// Walking backwards lets a failed client be removed without skipping anyone: with three
		// clients, removing index 2 leaves indexes 1 and 0 in place.
		for (int i = mClients.size() - 1; i >= 0; i--) {
			Messenger client = mClients.get(i);
			try {
				client.send(Message.obtain(null, what, obj));
			} catch (RemoteException e) {
				mClients.remove(i); // Messenger connection invalid.
			}
		}
	}

	private void initHandler(){
		// The thread must be started before getLooper is called; getLooper waits until the looper
		// exists.
		mLocalHandlerThread.start();
		mLocalHandler = new Handler(mLocalHandlerThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {

				case 4097:
					// Only one UDP receiver runs at a time, and a dead one is replaced. It reads
					// mUdpSender's socket and posts to mMainHandler and mLocalHandler.
					if (mLocalReceiver == null || !mLocalReceiver.isAlive()) {
						mLocalReceiver = new LocalReceiverThread(
								mUdpSender.getDatagramSocket(), mMainHandler,
								mLocalHandler);
						mLocalReceiver.start();
					}
					break;

				case 4168: {
					Device device = (Device) msg.obj;
					if (device != null) {
						mUdpSender.controlLockStatus(device, true);
					}
					break;
				}

				case 8194: {
					Device device = mHolder.getDevice((String) msg.obj);
					if (device != null) {
						mUdpSender.sendHeartbeatToDevice(device);
						// The heartbeat repeats every 5 s for as long as the mac is still found in
						// the holder; once getDevice returns null, the chain stops.
						mLocalHandler.sendMessageDelayed(mLocalHandler.obtainMessage(8194, device.getMac().intern()), 5 * 1000);
					}
					break;
				}

				case 8201: {
					Bundle bundle = (Bundle) msg.obj;
					Device pDevice = mHolder.getDevice(bundle.getString("mac"));
					if (null != pDevice) {
						mUdpSender.getDeviceAllInfomations(pDevice);
					}
					break;
				}

				case 8224: {
					Device device = (Device) msg.obj;
					if (device != null) {
						mUdpSender.controlLockStatus(device, true);
					}
					// Removing pending 8224 messages before re-posting keeps only one repeat
					// queued, so the lock command goes out every 3 s; the re-post happens even
					// when obj is null.
					mLocalHandler.removeMessages(8224);
					mLocalHandler.sendMessageDelayed(mLocalHandler.obtainMessage(8224, msg.obj), 3*1000);
					break;
				}

				case 4101: {
					boolean isRestart = (Boolean)msg.obj;
					// mServerHandler is passed so that search results are reported to the server
					// thread.
					mUdpSender.searchAllExistDevice(mServerHandler, isRestart);
					break;
				}

				case 4102: {
					Device device = mHolder.getDevice((String) msg.obj);
					if (null != device) {
						// The device is marked as not locally connected and not responded, clients
						// are told with 12289, and then a fresh search is sent.
						device.setLocalConnect(false);
						device.setResponsed(false);
						mMainHandler.sendEmptyMessage(12289);
						mUdpSender.searchExistDevice(device);
					}
					break;
				}

				case 4103: {
					Device netDevice = (Device) msg.obj;
					if (null != netDevice) {
						// newly configured device: lock it and subscribe to it
						if (netDevice.getIsNewDevice() == 1) {
							Log.d(TAG, "AAAAAAAAAA:准备发24 udp");
							mLocalHandler.sendMessage(mLocalHandler.obtainMessage(
									8224, netDevice));

							Mobile mobile = Mobile.getInstance();
							if (mobile.connected && null != mobile.key){
								// subscribe deviceOnline and app
								mTcpSender.subscribeDeviceOnline(netDevice);
								mTcpSender.subscribeDeviceToApp(netDevice);
							}
							netDevice.setIsNewDevice(0);
						}
						// The device info query runs 1 s later, on the local path.
						mLocalHandler.sendMessageDelayed(mLocalHandler.obtainMessage(
								8197, netDevice), 1000);
					}
					break;
				}

				case 8196: {
					Bundle bundle = (Bundle) msg.obj;
					if (null != bundle && !TextUtils.isEmpty(bundle.getString("searchType"))) {
						// Removes any queued repeat first so that repeated requests do not pile
						// up. The search then repeats every 3 s with the same bundle until 4112
						// cancels it.
						mLocalHandler.removeMessages(8196);
						mUdpSender.searchNewDevice(bundle.getString("searchType"));
						mLocalHandler.sendMessageDelayed(mLocalHandler
								.obtainMessage(8196,
										msg.obj), 3 * 1000);
					}
					break;
				}

				case 8197: {
					Device localDevice = (Device) msg.obj;
					if (null != localDevice) {
						mUdpSender.queryDeviceInfo(localDevice);
					}
					break;
				}

				case 8198: {
					Device uDevice = (Device) msg.obj;
					if (null != uDevice) {
						mUdpSender.updateFirmware(uDevice);
					}
					break;
				}

				case 8199: {
					Bundle bundle = (Bundle) msg.obj;
					// The bundle must hold a Parcelable "item"; a missing "toLock" reads as false.
					Device cDevice = (Device) bundle.getParcelable("item");
					if (null != cDevice) {
						boolean isOn = bundle.getBoolean("toLock");
						mUdpSender.controlLockStatus(cDevice, isOn);
					}
					break;
				}

				case 8208: {
					Device cDevice = (Device) msg.obj;
					if (null != cDevice) {
						mUdpSender.getDeviceMCUInfomations(cDevice);
					}
					break;
				}
				case 8209: {// 开机
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						// Cases 8209 to 8216 have the same shape: look up the device by the
						// bundle's mac, then pass the whole bundle to the matching UdpSender
						// setter.
						mUdpSender.setDevicePower(pDevice, bundle);
					}
					break;
				}
				case 8210: {// 紫外线档位
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mUdpSender.setDeviceUV(pDevice, bundle);
					}
					break;
				}
				case 8211: {// 离子数高低
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mUdpSender.setDeviceION(pDevice, bundle);
					}
					break;
				}
				case 8212: {// f&a档位
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mUdpSender.setDeviceFA(pDevice, bundle);
					}
					break;
				}
				case 8213: {// LCD
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mUdpSender.setDeviceLC(pDevice, bundle);
					}
					break;
				}
				case 8214: {// sensor
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mUdpSender.setDeviceSL(pDevice, bundle);
					}
					break;
				}
				case 8215: {// 马达
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mUdpSender.setDeviceMO(pDevice, bundle);
					}
					break;
				}
				case 8216: {// 定时器
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mUdpSender.setDeviceTI(pDevice, bundle);
					}
					break;
				}

				default:
					break;
				}
				return true;
			}
		});

		// Both handlers exist once onCreate returns, so neither can post to the other while it is
		// still null.
		mServerHandlerThread.start();
		mServerHandler = new Handler(mServerHandlerThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {

				// Works like the local 4103, but the repeating lock goes through 8225 on TCP and
				// the 1-second info query goes to the server's 8197.
				case 4103: {
					Device netDevice = (Device) msg.obj;
					if (null != netDevice) {
						if (netDevice.getIsNewDevice() == 1) {
							Log.d(TAG, "AAAAAAAAAA:准备发24 tcp");
							mServerHandler.sendMessage(mServerHandler
									.obtainMessage(8225, netDevice));

							// subscribe deviceOnline and app
							Mobile mobile = Mobile.getInstance();
							if (mobile.connected && null != mobile.key) {
								mTcpSender.subscribeDeviceOnline(netDevice);
								mTcpSender.subscribeDeviceToApp(netDevice);
							}
							netDevice.setIsNewDevice(0);
						}
						mServerHandler.sendMessageDelayed(
								mServerHandler.obtainMessage(8197, netDevice), 1000);
					}
					break;
				}

				case 4105:
					// Resets the server session: clears connected and key, marks all devices
					// offline and restarts the 4097 polling loop. Removing 12289 before sending it
					// means clients get one refresh instead of a queued burst.
					mServerHandler.removeMessages(4105);
					Mobile.getInstance().connected = false;
					Mobile.getInstance().key = null;
					DeviceHolder.getInstance().markAllOffline();
					mServerHandler.sendEmptyMessage(4097);
					mMainHandler.sendEmptyMessage(12292);
					mMainHandler.removeMessages(12289);
					mMainHandler.sendEmptyMessage(12289);
					break;

				case 4168: {
					Device device = (Device) msg.obj;
					if (device != null) {
						mTcpSender.controlLockStatus(device, true);
					}
					break;
				}

				case 8193:
					// Passing mServerHandler lets the join result come back to this thread.
					mTcpSender.joinWorkServer(mServerHandler);
					break;

				case 8195:
					mTcpSender.sendHeartbeatToServer();
					// Unlike 4097, pending 8195 messages are not removed first, so each separate
					// 8195 sent starts its own 5-second heartbeat chain.
					mServerHandler.sendEmptyMessageDelayed(8195, 5 * 1000);
					break;

				case 8225: {
					Device device = (Device) msg.obj;
					if (null != device) {
						mTcpSender.controlLockStatus(device, true);
					}
					mServerHandler.removeMessages(8225);
					mServerHandler.sendMessageDelayed(mServerHandler.obtainMessage(8225, msg.obj), 3 * 1000);
					break;
				}

				case 4097:
					// Removing pending copies first collapses repeated 4097 messages into one
					// polling loop, every 10 s, until it is removed or the thread quits.
					mServerHandler.removeMessages(4097);
					mTcpSender.getWorkServer(mServerHandler);
					mServerHandler.sendEmptyMessageDelayed(4097, 10 * 1000);
					break;

				case 4098:
					startServerReceiver();
					break;

				case 4099:
					mMainHandler.sendEmptyMessage(12291);
					break;

				case 4100: {
					// For N devices, the no-argument subscribe calls run N times each, followed by
					// an online query for each device; an empty list sends nothing.
					List<Device> devices = mHolder.getDeviceList();
					if (null != devices) {
						for (Device device : devices) {
							mTcpSender.subscribeDeviceOnline();
							mTcpSender.subscribeDeviceToApp();
							mTcpSender.queryDeviceOnline(device);
						}
					}
					break;
				}

				case 8197: {
					Device netDevice = (Device) msg.obj;
					// There is no null check here; every sender shown posts a non-null device for
					// this case.
					mTcpSender.queryDeviceInfo(netDevice);
					break;
				}

				case 8198: {
					Device uDevice = (Device) msg.obj;
					if (null != uDevice) {
						mTcpSender.updateFirmware(uDevice);
					}
					break;
				}

				case 8200: {
					Device tDevice = (Device) msg.obj;
					if (null != tDevice) {
						mTcpSender.queryNewVersion(tDevice);
					}
					break;
				}

				case 8201: {
					Bundle bundle = (Bundle) msg.obj;
					// The device is looked up again by mac, so a device removed after dispatch is
					// skipped.
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mTcpSender.getDeviceAllInfomations(pDevice);
					}
					break;
				}

				case 8208: {
					Device cDevice = (Device) msg.obj;
					if (null != cDevice) {
						mTcpSender.getDeviceMCUInfomations(cDevice);
					}
					break;
				}
				case 8209: {// 开机
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mTcpSender.setDevicePower(pDevice, bundle);
					}
					break;
				}
				case 8210: {// 紫外线档位
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mTcpSender.setDeviceUV(pDevice, bundle);
					}
					break;
				}
				case 8211: {// 离子数高低
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mTcpSender.setDeviceION(pDevice, bundle);
					}
					break;
				}
				case 8212: {// f&a档位
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mTcpSender.setDeviceFA(pDevice, bundle);
					}
					break;
				}
				case 8213: {// LCD
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mTcpSender.setDeviceLC(pDevice, bundle);
					}
					break;
				}
				case 8214: {// sensor
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mTcpSender.setDeviceSL(pDevice, bundle);
					}
					break;
				}
				case 8215: {// 马达
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mTcpSender.setDeviceMO(pDevice, bundle);
					}
					break;
				}
				case 8216: {// 定时器
					Bundle bundle = (Bundle) msg.obj;
					String mac = bundle.getString("mac");
					Device pDevice = mHolder.getDevice(mac);
					if (null != pDevice) {
						mTcpSender.setDeviceTI(pDevice, bundle);
					}
					break;
				}

				case 8217: {
					Bundle bundle = (Bundle) msg.obj;
					// Needs a non-null bundle with a non-empty ssid; a missing "subscribe" reads
					// as false.
					if (null != bundle && !TextUtils.isEmpty(bundle.getString("ssid"))) {
						mTcpSender.subscribeDeviceConfigure(bundle.getBoolean("subscribe"), bundle.getString("ssid"));
					}
					break;
				}

				default:
					break;
				}
				return true;
			}
		});
	}

}
