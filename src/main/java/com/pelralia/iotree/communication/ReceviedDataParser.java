/*
 * Turns raw frames from the local network (a byte array) and from the server (an input stream)
 * into updates on Device objects held by DeviceHolder and on the Mobile singleton, and returns a
 * small result map. Both entry points decode one length-framed message. Each reads an eight-byte
 * prefix whose byte 1 holds flags and whose bytes 2 to 7 give the device MAC as hex. Each then
 * dispatches on the command byte at payload offset 6. checkDevice finds or creates the Device for
 * that MAC and sets the static new-device flags, which the 0x23 and 0x64 branches read later in
 * the same call to decide whether to apply defaults and register the device. Pass-through frames
 * (0x02) are checked against McuCodeConstants framing bytes and then read field by field in
 * parserReturnData.
 */
package com.pelralia.iotree.communication;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.configure.mcu.McuCodeConstants;
import com.pelralia.iotree.db.DeviceDao;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.domain.Mobile;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.ByteUtil;
import com.pelralia.iotree.utils.DeviceTypeUtil;
import com.pelralia.iotree.utils.FarmUtil;
import com.pelralia.iotree.utils.LengthFieldBasedFrameDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据解析类
 */
@SuppressLint("NewApi")
public final class ReceviedDataParser
{

	private static final String TAG = "ReceviedDataParser";

	/**
	 * Written only by checkDevice and read afterwards in the same parse call. Being static, a
	 * value lasts across calls and is shared by every thread that parses, so it reflects the most
	 * recent checkDevice call.
	 */
	private static int serverNewDevice;
	private static int localNewDevice;

	/**
	 * 解析接收到的内网数据
	 * 
	 * @param data
	 */
	public static Map<String, Object> parseLocalData(byte[] data)
	{
		// Each call has its own map: the UDP and the TCP threads parse at the same time.
		Map<String, Object> infoMap = new HashMap<String, Object>();
		// The decoder is built with big-endian order, a 1024 cap and the values 8, 2 and 0; the
		// eight bytes it reports before the length field are read as the prefix below.
		LengthFieldBasedFrameDecoder mLengthFieldBasedFrameDecoder = new LengthFieldBasedFrameDecoder(
				ByteOrder.BIG_ENDIAN, 1024, 8, 2, 0);

		try
		{
			// Any decode failure, of any exception type, turns the whole frame into a null result;
			// no device state has been touched yet at this point.
			mLengthFieldBasedFrameDecoder.decode(data);
		}
		catch (Exception e1)
		{
			return null;
		}

		byte[] prefixDatas = new byte[8];
		// Prefix layout as used here: byte 1 carries flag bits, and bytes 2 to 7 carry the MAC.
		mLengthFieldBasedFrameDecoder.getHeadBytesBeforeLength(prefixDatas, 0);

		// 解析前缀
		boolean lock = false;
		// Bit 2 of the flag byte, as ByteUtil.getBit numbers it, marks the device as locked. This
		// feeds both setLockStatus and checkDevice's new-device decision.
		if (ByteUtil.getBit(prefixDatas[1], 2))
		{
			lock = true;
		}
		// The hex MAC string is the key for DeviceHolder lookups, so it must be built the same way
		// everywhere devices are stored.
		String mac = ByteUtil.toHexString(Arrays.copyOfRange(prefixDatas, 2, 8));

		byte[] bytes = new byte[1024];
		// Only the decoded payload after the length field lands in bytes; len is how many bytes
		// are valid.
		int len = mLengthFieldBasedFrameDecoder.getData(bytes, 0);

		// 解析实际的UDP数据
		byte[] datas = Arrays.copyOfRange(bytes, 0, len);
		// Payload layout: byte 2 is the company code, byte 3 the device type, bytes 4 to 5 the
		// auth code, and from byte 6 the command bytes. Requiring at least 7 bytes guarantees that
		// cmdBytes[0] exists.
		if (datas == null || datas.length < 7)
		{
			return null;
		}
		else
		{
			byte[] cmdBytes = Arrays.copyOfRange(datas, 6, len);
			byte cmdType = cmdBytes[0];
			// checkDevice runs before the filter below, so even a frame that is then discarded can
			// still change localNewDevice and serverNewDevice. It never returns null, so the
			// setter call that follows is always reached.
			Device mDevice = checkDevice(mac, datas, cmdBytes, lock);
			mDevice.setLockStatus(lock ? 1 : 0);
			// Unless bit 1 of the flag byte is set, only pass-through frames (0x02) are accepted.
			// Every other command returns null after the lock status was already written.
			if (!ByteUtil.getBit(prefixDatas[1], 1)
					&& cmdType != 0x02)
			{
				// 标志位未置且不是透传数据，直接抛弃
				return null;
			}
			else
			{
				// 初步筛选
				switch (cmdType)
				{
				case 0x24:
					Log.d(TAG, "AAAAAAAAAA:0x24收到  udp" + ByteUtil.toHexString(datas));
					break;
				// Discovery reply from a device on the local network. It needs at least 11 command
				// bytes; shorter ones leave the device untouched apart from its lock status.
				case 0x23:// 该设备为本地找到的新设备
					PuremateApplication application = PuremateApplication
							.getInstance();
					PreferenceStorage mPreferenceStorage = new PreferenceStorage(
							application);
					if (cmdBytes.length >= 11)
					{
						mDevice.setLocalConnect(true);
						byte deviceTypeByte = datas[3];
						byte companyCodeByte = datas[2];
						byte[] authCodeByte = Arrays.copyOfRange(datas, 4, 6);
						// Command bytes 1 to 4 hold the device's IPv4 address, which FarmUtil
						// turns into a string.
						String ip = FarmUtil.getIpAddress(Arrays.copyOfRange(
								cmdBytes, 1, 5));
						mDevice.setIp(ip);
						mDevice.setCompanyCode(ByteUtil
								.toHexString(companyCodeByte));
						mDevice.setDeviceType(ByteUtil
								.toHexString(deviceTypeByte));
						mDevice.setAuthCode(ByteUtil.toHexString(authCodeByte));
						if (!TextUtils.isEmpty(ByteUtil
								.toHexString(deviceTypeByte)))
						{
							// Brand and model come from DeviceTypeUtil's table for the hex type
							// code, taking array index 0 for brand and index 1 for model. An
							// unknown type yields empty strings rather than null.
							String[] deviceTypeArray = DeviceTypeUtil
									.getDeviceTypeArray(ByteUtil
											.toHexString(deviceTypeByte));
							if (deviceTypeArray != null)
							{
								mDevice.setBrand(deviceTypeArray[0] + "");
								mDevice.setModel(deviceTypeArray[1] + "");
							}
							else
							{
								mDevice.setBrand("");
								mDevice.setModel("");
							}
						}
						else
						{
							mDevice.setBrand("");
							mDevice.setModel("");
						}

						// Set by checkDevice when the MAC was unknown, or when it was known and
						// the 0x23 frame was unlocked or shorter than 11 bytes. Only then does the
						// device get the default name and the stored province, city, district and
						// coordinates, with empty strings standing in for blanks, before it is
						// added to DeviceHolder.
						if (localNewDevice == 1)
						{
							// 给新设备默认名称
							mDevice.setDeviceName(application.getResources()
									.getString(R.string.device_default_name));
							mDevice.setProvince(TextUtils
									.isEmpty(mPreferenceStorage.getProvince()) ? ""
									: mPreferenceStorage.getProvince());
							mDevice.setCity(TextUtils.isEmpty(mPreferenceStorage
									.getCity()) ? "" : mPreferenceStorage
									.getCity());
							mDevice.setDistrict(TextUtils
									.isEmpty(mPreferenceStorage.getDistrict()) ? ""
									: mPreferenceStorage.getDistrict());
							mDevice.setLongitude(TextUtils
									.isEmpty(mPreferenceStorage.getLongitude()) ? ""
									: mPreferenceStorage.getLongitude());
							mDevice.setLatitude(TextUtils
									.isEmpty(mPreferenceStorage.getLatitude()) ? ""
									: mPreferenceStorage.getLatitude());

							mDevice.setIsShare(0);
							mDevice.setSourceUser("");
							// 默认还未有子账号
							mDevice.setHasShare(0);
							DeviceHolder.getInstance().addNewDevice(mDevice);
						}
					}
					break;
				case 0x61:// 设置新的服务器通信间隔
					if (cmdBytes.length >= 3)
					{
						// The interval is the two bytes at positions 1 and 2, combined by
						// ByteUtil.toShort.
						byte[] intervalBytes = Arrays.copyOfRange(cmdBytes, 1,
								3);
						short interval = ByteUtil.toShort(intervalBytes);
						mDevice.setInterval(interval);
						mDevice.setLocalConnect(true);
					}
					break;
				case 0x62:// 固件版本
					if (cmdBytes.length >= 5)
					{
						byte hardVersionLengthBytes = Arrays.copyOfRange(
								cmdBytes, 1, 2)[0];
						// Version frame: [cmd, hardLen, hard bytes, softLen, soft bytes]. For
						// example, with length 8 = [0x62, 3, h, h, h, 2, s, s]: hardLen 3 passes
						// because 5 < 8, hard is bytes 2 to 4, softLen at index 5 is 2, and
						// 2+3+1+2 = 8 is not > 8, so soft is bytes 6 to 7. A negative length byte
						// (0x80 and above) aborts the frame.
						if (hardVersionLengthBytes < 0
								|| 2 + hardVersionLengthBytes >= cmdBytes.length)
						{
							break;
						}
						String newHardVersion = new String(Arrays
								.copyOfRange(cmdBytes, 2,
										2 + hardVersionLengthBytes));
						byte softVersionLengthBytes = Arrays.copyOfRange(
								cmdBytes, 2 + hardVersionLengthBytes,
								2 + hardVersionLengthBytes + 1)[0];
						// Here the check uses > rather than >=, because the soft string may end
						// exactly at the last byte.
						if (softVersionLengthBytes < 0
								|| 2 + hardVersionLengthBytes + 1
										+ softVersionLengthBytes > cmdBytes.length)
						{
							break;
						}
						String newSoftVersion = new String(Arrays.copyOfRange(
								cmdBytes, 2 + hardVersionLengthBytes + 1,
								2 + hardVersionLengthBytes + 1
										+ softVersionLengthBytes));
						if (mDevice != null)
						{
							try
							{
								String oldHardVersion = mDevice
										.getHardVersion();
								String oldSoftVersion = mDevice
										.getSoftVersion();

								// The versions are always written to the device, but the database
								// is written only when either version changed and the stored
								// delete state is false. Exceptions from the DAO are swallowed.
								boolean isUnchanged = false;
								if (newHardVersion.equals(oldHardVersion)
										&& newSoftVersion
												.equals(oldSoftVersion))
								{
									isUnchanged = true;
								}

								mDevice.setHardVersion(newHardVersion);
								mDevice.setSoftVersion(newSoftVersion);

								if (!isUnchanged)
								{
									PreferenceStorage mStorage = new PreferenceStorage(
											PuremateApplication.getInstance());
									if (mStorage != null
											&& !mStorage.getDeleteState())
									{
										DeviceDao mDao = new DeviceDao();
										mDao.updateDevice(mDevice, isUnchanged);
									}
								}
							}
							catch (Exception e)
							{
							}
						}
					}
					break;
				case 0x02:// 透传数据，需要做进一步判断
					try
					{
						if (mDevice != null)
						{
							// A pass-through frame is handed on only if byte 1 is the expected
							// head, the last three bytes match the trailer constants, and byte 2
							// is one of the two accepted codes. A frame too short to index throws
							// here, and the catch swallows it.
							if (cmdBytes[1] == McuCodeConstants.CODE_RECEIVED_HEAD
									&& cmdBytes[cmdBytes.length - 1] == McuCodeConstants.CODE_RECEIVED_LAST
									&& cmdBytes[cmdBytes.length - 2] == McuCodeConstants.CODE_RECEIVED_LAST_BUT_ONE
									&& cmdBytes[cmdBytes.length - 3] == McuCodeConstants.CODE_RECEIVED_LAST_BUT_TWO)
							{
								if (cmdBytes[2] == McuCodeConstants.CODE_RECEIVED_FIRST_ONE
										|| cmdBytes[2] == McuCodeConstants.CODE_RECEIVED_FIRST_TWO)
								{
									parserReturnData(cmdBytes, mDevice);
								}
							}
						}
					}
					catch (Exception e)
					{
					}
					break;
				default:
					break;
				}
			}
			// The flag put here is the static value from the latest checkDevice call. cmdType is
			// boxed as a Byte.
			infoMap.put("localNewDevice", localNewDevice);
			infoMap.put("cmdType", cmdType);
			infoMap.put("device", mDevice);
			return infoMap;
		}
	}

	/**
	 * 解析接收到的外网数据
	 * 
	 * @param inputStream
	 */
	public static Map<String, Object> parseServerData(InputStream inputStream)
	{
		Mobile mobile = Mobile.getInstance();
		// Each call has its own map: the UDP and the TCP threads parse at the same time.
		Map<String, Object> infoMap = new HashMap<String, Object>();
		LengthFieldBasedFrameDecoder mLengthFieldBasedFrameDecoder = new LengthFieldBasedFrameDecoder(
				ByteOrder.BIG_ENDIAN, 1024, 8, 2, 0);
		try
		{
			// Reads exactly one frame from the stream. Only an IOException gives null; other
			// exceptions from the decoder reach the caller.
			mLengthFieldBasedFrameDecoder.decode(inputStream);
		}
		catch (IOException e1)
		{
			return null;
		}
		byte[] prefixDatas = new byte[8];

		mLengthFieldBasedFrameDecoder.getHeadBytesBeforeLength(prefixDatas, 0);

		// 解析前缀
		boolean lock = false;
		if (ByteUtil.getBit(prefixDatas[1], 2))
		{
			lock = true;
		}
		String mac = ByteUtil.toHexString(Arrays.copyOfRange(prefixDatas, 2, 8));

		byte[] bytes = new byte[1024];
		int len = mLengthFieldBasedFrameDecoder.getData(bytes, 0);
		// 解析实际的TCP数据
		byte[] datas = Arrays.copyOfRange(bytes, 0, len);
		if (datas == null || datas.length < 7)
		{
			return null;
		}
		else
		{
			byte[] cmdBytes = Arrays.copyOfRange(datas, 6, len);
			byte cmdType = cmdBytes[0];
			Device mDevice = null;
			// Only the device-online command (0x64) may create a Device. Every other server
			// command merely looks one up, so mDevice can be null and each branch that uses it
			// guards against that.
			if (cmdType == 0x64)
			{
				Log.d(TAG, "AAAAAAAAAA: tcp 收到64：64----------64-----------64---------");
				mDevice = checkDevice(mac, datas, cmdBytes, lock);
			}
			else
			{
				mDevice = DeviceHolder.getInstance().getDevice(mac);
			}
			if (mDevice != null)
			{
				mDevice.setLockStatus(lock ? 1 : 0);
			}
			switch (cmdType)
			{
			case (byte) 0x82:// 服务器连接状态
				if (cmdBytes.length >= 2)
				{
					byte[] statusBytes = Arrays.copyOfRange(cmdBytes, 1,
							cmdBytes.length);
					byte status = statusBytes[0];
					// Only status 0 changes anything, setting connected to true; other values
					// leave the previous state alone.
					if (status == (byte) 0x00)
					{
						mobile.connected = true;
					}
				}
				break;
			case (byte) 0x81:
				// Work server address: bytes 1 to 4 are the IPv4 address and bytes 5 to 6 the
				// port, decoded by ByteUtil.toGetInt. Both are stored on Mobile, not on the
				// device.
				if (cmdBytes.length >= 7)
				{
					byte[] ipBytes = Arrays.copyOfRange(cmdBytes, 1, 5);
					String ip = FarmUtil.getIpAddress(ipBytes);
					byte[] portByte = Arrays.copyOfRange(cmdBytes, 5, 7);
					int port = ByteUtil.toGetInt(portByte);
					if (ipBytes != null)
					{// 工作服务器信息
						mobile.workServerIp = ip;
					}
					mobile.workServerPort = port;
				}
				break;
			case (byte) 0x83:// 设备在线状态
				if (cmdBytes.length >= 2 && mDevice != null)
				{
					mDevice.setOnline(cmdBytes[1] == 1);
				}
				break;
			case (byte) 0x84:
				if (cmdBytes.length >= 3 && mDevice != null)
				{
					// Unlike 0x83, which reads byte 1, this command takes the online flag from
					// byte 2, and only the value 1 counts as online.
					mDevice.setOnline(cmdBytes[2] == 1);
				}
				break;
			case 0x61:// 设置来自服务器的通信间隔
				if (cmdBytes.length >= 3)
				{
					// All bytes after the command byte go to ByteUtil.toShort, and the result
					// becomes the Mobile-wide interval rather than a per-device value.
					byte[] intervalBytes = Arrays.copyOfRange(cmdBytes, 1,
							cmdBytes.length);
					short interval = ByteUtil.toShort(intervalBytes);
					mobile.interval = interval;
				}
				break;
			case 0x62:// 固件版本
				// Same version layout and same database rule as the local 0x62 branch.
				if (cmdBytes.length >= 5)
				{
					byte hardVersionLengthBytes = Arrays.copyOfRange(cmdBytes,
							1, 2)[0];
					if (hardVersionLengthBytes < 0
							|| 2 + hardVersionLengthBytes >= cmdBytes.length)
					{
						break;
					}
					String newHardVersion = new String(Arrays.copyOfRange(
							cmdBytes, 2, 2 + hardVersionLengthBytes));
					byte softVersionLengthBytes = Arrays.copyOfRange(cmdBytes,
							2 + hardVersionLengthBytes, 2 + hardVersionLengthBytes
									+ 1)[0];
					if (softVersionLengthBytes < 0
							|| 2 + hardVersionLengthBytes + 1
									+ softVersionLengthBytes > cmdBytes.length)
					{
						break;
					}
					String newSoftVersion = new String(Arrays.copyOfRange(
							cmdBytes,
							2 + hardVersionLengthBytes + 1,
							2 + hardVersionLengthBytes + 1 + softVersionLengthBytes));
					if (mDevice != null)
					{
						try
						{
							String oldHardVersion = mDevice.getHardVersion();
							String oldSoftVersion = mDevice.getSoftVersion();
							boolean isUnchanged = false;
							if (newHardVersion.equals(oldHardVersion)
									&& newSoftVersion.equals(oldSoftVersion))
							{
								isUnchanged = true;
							}

							mDevice.setHardVersion(newHardVersion);
							mDevice.setSoftVersion(newSoftVersion);

							if (!isUnchanged)
							{
								PreferenceStorage mStorage = new PreferenceStorage(
										PuremateApplication.getInstance());
								if (mStorage != null
										&& !mStorage.getDeleteState())
								{
									DeviceDao mDao = new DeviceDao();
									mDao.updateDevice(mDevice, isUnchanged);
								}
							}
						}
						catch (Exception e)
						{
						}
					}
				}
				break;
			case (byte) 0x85:// 固件升级信息
				if (cmdBytes.length >= 5 && mDevice != null)
				{
					// Upgrade info uses the same length-prefixed layout as the version frame:
					// [cmd, versionLen, version, urlLen, url]. The strings are only set on the
					// device, and nothing is written to the database here.
					byte versionLength = Arrays.copyOfRange(cmdBytes,
							1, 2)[0];
					if (versionLength < 0
							|| 2 + versionLength >= cmdBytes.length)
					{
						break;
					}
					String newVersion = new String(Arrays.copyOfRange(cmdBytes,
							2, 2 + versionLength));
					byte urlLength = Arrays.copyOfRange(cmdBytes,
							2 + versionLength, 2 + versionLength
									+ 1)[0];
					if (urlLength < 0
							|| 2 + versionLength + 1
									+ urlLength > cmdBytes.length)
					{
						break;
					}
					String url = new String(Arrays.copyOfRange(
							cmdBytes,
							2 + versionLength + 1,
							2 + versionLength + 1 + urlLength));
					mDevice.setNewVersion(newVersion);
					mDevice.setUrl(url);
				}
				break;
			case 0x02:// 透传数据
				try
				{
					if (mDevice != null)
					{
						if (cmdBytes[1] == McuCodeConstants.CODE_RECEIVED_HEAD
								&& cmdBytes[cmdBytes.length - 1] == McuCodeConstants.CODE_RECEIVED_LAST
								&& cmdBytes[cmdBytes.length - 2] == McuCodeConstants.CODE_RECEIVED_LAST_BUT_ONE
								&& cmdBytes[cmdBytes.length - 3] == McuCodeConstants.CODE_RECEIVED_LAST_BUT_TWO)
						{
							if (cmdBytes[2] == McuCodeConstants.CODE_RECEIVED_FIRST_ONE
									|| cmdBytes[2] == McuCodeConstants.CODE_RECEIVED_FIRST_TWO)
							{
								parserReturnData(cmdBytes, mDevice);
							}
						}
					}
				}
				catch (Exception e)
				{
					// do nothing
				}
				break;
			case 0x24:
				Log.d(TAG, "AAAAAAAAAA:0x24收到  tcp" + ByteUtil.toHexString(datas));
				break;
			case 0x64:// 设备上线
				PuremateApplication application = PuremateApplication
						.getInstance();
				PreferenceStorage mPreferenceStorage = new PreferenceStorage(
						application);
				// Same handling of company code, type, auth code and brand/model as the local 0x23
				// branch, with the device also marked online. Here mDevice always comes from
				// checkDevice, so it is never null.
				if (cmdBytes.length >= 1)
				{
					byte deviceTypeByte = datas[3];
					byte companyCodeByte = datas[2];
					byte[] authCodeByte = Arrays.copyOfRange(datas, 4, 6);
					mDevice.setOnline(true);// 在线
					mDevice.setCompanyCode(ByteUtil
							.toHexString(companyCodeByte));
					mDevice.setDeviceType(ByteUtil.toHexString(deviceTypeByte));
					mDevice.setAuthCode(ByteUtil.toHexString(authCodeByte));
					if (!TextUtils.isEmpty(ByteUtil.toHexString(deviceTypeByte)))
					{
						String[] deviceTypeArray = DeviceTypeUtil
								.getDeviceTypeArray(ByteUtil
										.toHexString(deviceTypeByte));
						if (deviceTypeArray != null)
						{
							mDevice.setBrand(deviceTypeArray[0] + "");
							mDevice.setModel(deviceTypeArray[1] + "");
						}
						else
						{
							mDevice.setBrand("");
							mDevice.setModel("");
						}
					}
					else
					{
						mDevice.setBrand("");
						mDevice.setModel("");
					}
					// checkDevice sets serverNewDevice to 1 for an unknown MAC or an unlocked 0x64
					// frame. Only then are defaults applied and the device registered in
					// DeviceHolder.
					if (serverNewDevice == 1)// 是新设备
					{
						// 给新设备默认名称
						mDevice.setDeviceName(application.getResources()
								.getString(R.string.device_default_name));
						mDevice.setProvince(TextUtils.isEmpty(mPreferenceStorage
								.getProvince()) ? "" : mPreferenceStorage
								.getProvince());
						mDevice.setCity(TextUtils.isEmpty(mPreferenceStorage
								.getCity()) ? "" : mPreferenceStorage.getCity());
						mDevice.setDistrict(TextUtils
								.isEmpty(mPreferenceStorage.getDistrict()) ? ""
								: mPreferenceStorage.getDistrict());
						mDevice.setLongitude(TextUtils
								.isEmpty(mPreferenceStorage.getLongitude()) ? ""
								: mPreferenceStorage.getLongitude());
						mDevice.setLatitude(TextUtils
								.isEmpty(mPreferenceStorage.getLatitude()) ? ""
								: mPreferenceStorage.getLatitude());
						mDevice.setIsShare(0);
						mDevice.setSourceUser("");
						// 默认还未有子账号
						mDevice.setHasShare(0);
						DeviceHolder.getInstance().addNewDevice(mDevice);
					}
				}
				break;
			default:
				break;
			}
			infoMap.put("serverNewDevice", serverNewDevice);
			infoMap.put("cmdType", cmdType);
			infoMap.put("device", mDevice);
			return infoMap;
		}
	}

	/**
	 * 检测设备
	 * 
	 * @param mac
	 * @param datas
	 * @param cmdData
	 * @param isLocked
	 */
	private static Device checkDevice(String mac, byte[] datas,
			byte[] cmdData, boolean isLocked)
	{
		// An unknown MAC yields a fresh Device carrying only the MAC, with both flags set to 1. It
		// is not added to DeviceHolder here; the 0x23 and 0x64 branches do that.
		Device mDevice = DeviceHolder.getInstance().getDevice(mac);
		if (mDevice == null)
		{
			mDevice = new Device();
			mDevice.setMac(mac);
			localNewDevice = 1;
			serverNewDevice = 1;
			Log.d(TAG,
					"AAAAAAAAAA:checkDevice：device == null   "
							+ ByteUtil.toHexString(cmdData));
		}
		else
		{
			// 设备存在，做判断
			byte cmdType = cmdData[0];
			// For a known device, the lock bit decides newness: unlocked means 1 and locked means
			// 0, for 0x23 locally and 0x64 from the server. Each case touches only its own flag
			// and leaves the other flag at its previous value.
			switch (cmdType)
			{
			case 0x23:
				if (cmdData.length >= 11)
				{
					if (!isLocked)
					{
						localNewDevice = 1;
						Log.d(TAG, "AAAAAAAAAA:localNewDevice："
								+ localNewDevice + "   "
								+ ByteUtil.toHexString(cmdData));
					}
					else
					{
						localNewDevice = 0;
						Log.d(TAG, "AAAAAAAAAA:localNewDevice："
								+ localNewDevice + "   "
								+ ByteUtil.toHexString(cmdData));
					}
				}
				else
				{
					// A short 0x23 frame (under 11 bytes) still counts as new locally, yet
					// parseLocalData skips the default-filling block for it because of its own
					// length check.
					localNewDevice = 1;
					Log.d(TAG, "AAAAAAAAAA:localNewDevice：" + localNewDevice
							+ "   " + ByteUtil.toHexString(cmdData));
				}
				break;
			case 0x64:
				if (cmdData.length >= 1)
				{
					if (!isLocked)
					{
						serverNewDevice = 1;
						Log.d(TAG, "AAAAAAAAAA:serverNewDevice："
								+ serverNewDevice + "   "
								+ ByteUtil.toHexString(cmdData));
					}
					else
					{
						serverNewDevice = 0;
						Log.d(TAG, "AAAAAAAAAA:serverNewDevice："
								+ serverNewDevice + "   "
								+ ByteUtil.toHexString(cmdData));
					}
				}
				else
				{
					serverNewDevice = 0;
					Log.d(TAG, "AAAAAAAAAA:serverNewDevice：" + serverNewDevice
							+ "   " + ByteUtil.toHexString(cmdData));
				}
				break;
			// Any other command on a known device clears both flags.
			default:
				localNewDevice = 0;
				serverNewDevice = 0;
			}
		}
		return mDevice;
	}

	private static void parserReturnMcuData(byte[] data, Device device)
	{
		// Collects the position of every 0x2C byte. The frame is taken apart only when exactly two
		// are present, giving three fields.
		List<Integer> positionList = new ArrayList<Integer>();
		for (int i = 0; i < data.length; i++)
		{
			byte b = data[i];
			if (b == 0x2C)
			{
				positionList.add(i);
			}
		}
		if (positionList.size() == 2)
		{
			// Each slice ends with the separator byte itself (end index position + 1), which is
			// why the checks below expect 0x2C as the last byte. The first field starts at index
			// 3.
			byte[] vidByte = Arrays.copyOfRange(data, 3,
					positionList.get(0) + 1);
			byte[] pidByte = Arrays.copyOfRange(data, positionList.get(0) + 1,
					positionList.get(1) + 1);
			byte[] pkeyByte = Arrays.copyOfRange(data, positionList.get(1) + 1,
					data.length);
			String newBrand = null;
			String newModel = null;
			String oldBrand = device.getBrand();
			String oldModel = device.getModel();
			if (vidByte != null && vidByte.length >= 7
					&& vidByte[0] == (byte) 0x76 && vidByte[1] == (byte) 0x69
					&& vidByte[2] == (byte) 0x64 && vidByte[3] == (byte) 0x3A
					&& vidByte[4] == (byte) 0x3A
					&& vidByte[vidByte.length - 1] == (byte) 0x2C)
			{
				byte[] vidInfoBytes = Arrays.copyOfRange(vidByte, 5,
						vidByte.length - 1);
				if (vidInfoBytes != null && vidInfoBytes.length > 0)
				{
					StringBuilder mStringBuilder = new StringBuilder();
					for (int j = 0; j < vidInfoBytes.length; j++)
					{
						mStringBuilder.append("" + (char) vidInfoBytes[j]);
					}
					String brandStr = null;
					if (mStringBuilder != null)
					{
						brandStr = mStringBuilder.toString();
					}
				}
			}
			// When this field has its fixed five-byte tag and ends with the separator, the bytes
			// between them, each cast to char, become newBrand. Otherwise newBrand stays null and
			// null is written as the brand.
			if (pidByte != null && pidByte.length >= 7
					&& pidByte[0] == (byte) 0x70 && pidByte[1] == (byte) 0x69
					&& pidByte[2] == (byte) 0x64 && pidByte[3] == (byte) 0x3A
					&& pidByte[4] == (byte) 0x3A
					&& pidByte[pidByte.length - 1] == (byte) 0x2C)
			{
				byte[] pidInfoBytes = Arrays.copyOfRange(pidByte, 5,
						pidByte.length - 1);
				if (pidInfoBytes != null && pidInfoBytes.length > 0)
				{
					StringBuilder mStringBuilder = new StringBuilder();
					for (int j = 0; j < pidInfoBytes.length; j++)
					{
						mStringBuilder.append("" + (char) pidInfoBytes[j]);
					}
					if (mStringBuilder != null)
					{
						newBrand = mStringBuilder.toString();
					}
				}
			}
			// The last field must start with a fixed eight-byte tag and end with three fixed
			// bytes. The text between them maps to a model through DeviceTypeUtil, and empty text
			// gives an empty model.
			if (pkeyByte != null
					&& pkeyByte.length >= 12
					&& pkeyByte[pkeyByte.length - 1] == (byte) 0x0A
					&& pkeyByte[pkeyByte.length - 2] == (byte) 0x0D
					&& pkeyByte[pkeyByte.length - 3] == (byte) 0x24
					&& pkeyByte[0] == (byte) 0x70
					&& pkeyByte[1] == (byte) 0x6B
					&& pkeyByte[2] == (byte) 0x65
					&& pkeyByte[3] == (byte) 0x79
					&& pkeyByte[4] == (byte) 0x69
					&& pkeyByte[5] == (byte) 0x64
					&& pkeyByte[6] == (byte) 0x3A
					&& pkeyByte[7] == (byte) 0x3A)
			{
				byte[] pkeyByteInfoBytes = Arrays.copyOfRange(pkeyByte, 8,
						pkeyByte.length - 3);
				if (pkeyByteInfoBytes != null && pkeyByteInfoBytes.length > 0)
				{
					StringBuilder mStringBuilder = new StringBuilder();
					for (int j = 0; j < pkeyByteInfoBytes.length; j++)
					{
						mStringBuilder.append("" + (char) pkeyByteInfoBytes[j]);
					}
					if (mStringBuilder != null)
					{
						String pkeyByteInfo = mStringBuilder.toString();
						if (!TextUtils.isEmpty(pkeyByteInfo))
						{
							newModel = DeviceTypeUtil
									.getDeviceTypeModel(pkeyByteInfo);
						}
						else
						{
							newModel = "";
						}
					}
				}
			}
			// Brand and model are always overwritten on the device, but the DAO is called only
			// when either of them differs from the old value.
			boolean isUnchanged = false;
			if (oldBrand.equals(newBrand) && oldModel.equals(newModel))
			{
				isUnchanged = true;
			}
			device.setBrand(newBrand);
			device.setModel(newModel);
			if (!isUnchanged)
			{
				DeviceDao mDao = new DeviceDao();
				mDao.updateDevice(device, isUnchanged);
			}
		}
	}

	/**
	 * 解析返回的数据
	 * 
	 * @param data
	 * @param device
	 */
	private static void parserReturnData(byte[] data, Device device)
	{
		// data here is the whole cmdBytes array: byte 0 is the command, byte 1 the head, byte 2
		// the code checked by the caller, and readings start at index 3.
		Log.d(TAG, "36或37返回:" + ByteUtil.toHexString(data[2]) + "---数据后半部分长度："
				+ data.length);
		// Fixed slices: seven bytes each for the first seven fields, then th 10, ti 8, fi 10 and
		// pm 9, ending at index 89. A shorter array gets zero-filled slices from copyOfRange. A
		// digit read from a zero byte then throws NumberFormatException, which the caller's catch
		// swallows after the earlier setters have already run.
		byte[] power = Arrays.copyOfRange(data, 3, 10);
		byte[] uv = Arrays.copyOfRange(data, 10, 17);
		byte[] ion = Arrays.copyOfRange(data, 17, 24);
		byte[] me = Arrays.copyOfRange(data, 24, 31);
		byte[] sl = Arrays.copyOfRange(data, 31, 38);
		byte[] mo = Arrays.copyOfRange(data, 38, 45);
		byte[] fa = Arrays.copyOfRange(data, 45, 52);
		byte[] th = Arrays.copyOfRange(data, 52, 62);
		byte[] ti = Arrays.copyOfRange(data, 62, 70);
		byte[] fi = Arrays.copyOfRange(data, 70, 80);
		byte[] pm = Arrays.copyOfRange(data, 80, 89);
		// In each seven-byte slice, index 4 is the state byte, and only 0x31 counts as on.
		device.setPw(power[4] == (byte) 0x31);// 开关
		Log.d(TAG, "XXXXXXX:开关："
				+ (power[4] == (byte) 0x31 ? "开" : "关"));
		device.setUv(uv[4] == (byte) 0x31);// 开关
		device.setIon(ion[4] == (byte) 0x31);// 开关
		device.setLc(me[4] == (byte) 0x31);// 开关
		device.setSl(sl[4] == (byte) 0x31);// 开关
		device.setMo(mo[4] == (byte) 0x31);// 开关
		// Bytes 0x31 to 0x35 map to levels 1 to 5. Any other byte leaves the previous level
		// unchanged.
		switch (fa[4])
		{
		case 0x31:
			device.setFa(1);
			break;
		case 0x32:
			device.setFa(2);
			break;
		case 0x33:
			device.setFa(3);
			break;
		case 0x34:
			device.setFa(4);
			break;
		case 0x35:
			device.setFa(5);
			break;
		default:
			break;
		}
		// Each byte is taken as one decimal digit character. For example, th[5..8] holding the
		// digits 2, 5, 6 and 0 give temperature 2*10+5 = 25 and dampness 6*10+0 = 60.
		int temperature = Integer.parseInt("" + (char) th[5]) * 10
				+ Integer.parseInt("" + (char) th[6]);
		int dampness = Integer.parseInt("" + (char) th[7]) * 10
				+ Integer.parseInt("" + (char) th[8]);
		device.setThTemperature(temperature);
		device.setThDampness(dampness);
		// Four digit characters form fiTime. For example, digits 0, 1, 2 and 0 give
		// 0*1000+1*100+2*10+0 = 120. The byte after them, fi[8], is the need-change flag.
		int fiTime = Integer.parseInt("" + (char) fi[4]) * 1000
				+ Integer.parseInt("" + (char) fi[5]) * 100
				+ Integer.parseInt("" + (char) fi[6]) * 10
				+ Integer.parseInt("" + (char) fi[7]) * 1;
		device.setFiTime(fiTime);
		device.setFiNeedChange(fi[8] == (byte) 0x31);// 开关
		device.setPmSuccess(pm[4] == (byte) 0x31);// 开关
		// pm[4] is the success flag, pm[5..7] form a three-digit value (for example 0, 3, 5 gives
		// 35), and pm[8] holds the quality level.
		int pmValue = Integer.parseInt("" + (char) pm[5]) * 100
				+ Integer.parseInt("" + (char) pm[6]) * 10
				+ Integer.parseInt("" + (char) pm[7]) * 1;
		device.setPmValue(pmValue);
		// Bytes 0x31 to 0x36 map to quality levels 1 to 6. Any other byte keeps the previous
		// quality value.
		switch (pm[8])
		{
		case 0x31:
			device.setPmQualityValue(1);
			break;
		case 0x32:
			device.setPmQualityValue(2);
			break;
		case 0x33:
			device.setPmQualityValue(3);
			break;
		case 0x34:
			device.setPmQualityValue(4);
			break;
		case 0x35:
			device.setPmQualityValue(5);
			break;
		case 0x36:
			device.setPmQualityValue(6);
			break;
		default:
			break;
		}
		// ti[4..6] form a three-digit value the same way. For example, digits 1, 0 and 5 give 105.
		int tiValue = Integer.parseInt("" + (char) ti[4]) * 100
				+ Integer.parseInt("" + (char) ti[5]) * 10
				+ Integer.parseInt("" + (char) ti[6]) * 1;
		device.setTi(tiValue);
	}

}
