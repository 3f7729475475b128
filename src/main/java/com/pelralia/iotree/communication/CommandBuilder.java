/*
 * Builds the byte frames the app sends to devices and to the server. Each public method writes a
 * command-specific payload into a ByteArrayOutputStream and passes it, with addressing data, to
 * buildCommand, which wraps it in a common header. Device-bound builders take the company code,
 * device type and auth code from a Device as hex strings, and return null when any of them is
 * empty. App- and server-bound builders use 0xFF for company and type and an auth code from
 * Constants. All builders share one static packet counter, so every frame built carries the next
 * number in sequence.
 */
package com.pelralia.iotree.communication;

import android.text.TextUtils;

import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.configure.Constants;
import com.pelralia.iotree.configure.mcu.McuCodeConstants;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.storage.PreferenceStorage;
import com.pelralia.iotree.utils.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Holds only static members; the only shared state is the packet counter guarded by lock.
 */
public final class CommandBuilder {

    private static final String TAG = "CommandBuilder";
    //the pack number used to calculate package number
    private static int packNum;
    /**
     * Monitor for packNum: buildCommand reads and advances the counter inside one synchronized
     * block on this object, so concurrent callers never take the same number before it wraps.
     */
    private static final Object lock = new Object();
    
    /**
     * Server request with a one-byte payload. The caller supplies the MAC that goes into the frame
     * header, and company code and type are both 0xFF because no Device is involved.
     */
    public static byte[] getWorkServer(String mac){
        byte deviceCompanyCode = (byte)0xFF;
        byte deviceType = (byte)0xFF;
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //get server command
            os.write((byte)0x81);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(false, mac, deviceCompanyCode, deviceType, Constants.PRO_APP_AUTH_CODE, command);
    }
    
    /**
     * Payload is the opcode followed by three length-prefixed fields: the join auth code, then the
     * stored username and password as UTF-8. ByteArrayOutputStream.write(int) keeps only the low 8
     * bits, so each length is one byte and each field must stay at or under 255 bytes for its
     * prefix to match.
     */
    public static byte[] joinWorkServer(String mac){
        byte deviceCompanyCode = (byte)0xFF;
        byte deviceType = (byte)0xFF;
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] username = null;
        byte[] password = null;
        try{
            // Credentials are read from preferences at call time, so the frame carries whatever
            // user is stored when it is built.
            PreferenceStorage storage = new PreferenceStorage(PuremateApplication.getInstance());
            username = storage.getUsername().getBytes("UTF-8");
            password = storage.getPassword().getBytes("UTF-8");
            //join server command
            os.write((byte)0x82);
            os.write(Constants.PRO_APP_JOIN_AUTH_CODE.length);
            os.write(Constants.PRO_APP_JOIN_AUTH_CODE);
            // For example, a username of "abc" is written as 0x03 followed by its three UTF-8
            // bytes.
            os.write(username.length);
            os.write(username);
            os.write(password.length);
            os.write(password);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(false, mac, deviceCompanyCode, deviceType, Constants.PRO_APP_AUTH_CODE, command);
    }
    
    /**
     * Device builders share one shape. They check the three hex fields, parse company code and
     * type into single bytes and the auth code into an array, then write the payload. The
     * encrypted flag is set only when the device's lock status equals 1.
     */
    public static byte[] queryDeviceOnline(Device device){
        // With an empty company code, type or auth code there is nothing to parse, so the method
        // returns null and callers must check for it before sending.
        if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //query online state command
            os.write((byte)0x83);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * Payload is four bytes: the subscribe opcode, 1 to subscribe or 0 to cancel, the item byte
     * 0x84 and a trailing 0. subscribeDeviceToApp and subscribeDeviceConfigure reuse the same
     * first two bytes with a different item.
     */
    public static byte[] subscribeDeviceOnline(Device device, boolean isSubscribe){
        if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //subscribe command
            os.write((byte)0x86);
            //subscribe status
            os.write(isSubscribe?1:0);
            //subscribe online status
            os.write((byte)0x84);
            os.write((byte)0);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    public static byte[] queryNewVersion(Device device){
        if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //query new version command
            os.write((byte)0x85);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * Uses the same four-byte subscription layout as subscribeDeviceOnline, with item byte 2 in
     * place of 0x84; for example, subscribing gives 0x86, 1, 2, 0.
     */
    public static byte[] subscribeDeviceToApp(Device device, boolean isSubscribe){
        if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //subscribe command
            os.write((byte)0x86);
            //subscribe status
            os.write(isSubscribe?1:0);
            //subscribe message to app
            os.write(2);
            os.write((byte)0);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * Uses the same opcode as searchNewDevice, but addresses one known device by its MAC and its
     * own codes.
     */
    public static byte[] searchExistDevice(Device device){
        if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //search device command
            os.write((byte)0x23);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * Addresses no particular device. The header MAC is the fixed all-F string, company and type
     * are 0xFF, and the auth code is the device-side constant rather than the app one.
     */
    public static byte[] searchNewDevice(String searchType){
        byte deviceCompanyCode = (byte)0xFF;
        byte deviceType = (byte)0xFF;
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //search device command
            os.write((byte)0x23);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(false, "FFFFFFFFFFFF", deviceCompanyCode, deviceType, Constants.PRO_DEVICE_AUTH_CODE, command);
    }
    
    /**
     * Unlike the other device builders, the encrypted flag follows the requested isLocked value
     * instead of the device's current lock status. The device MAC also appears twice: after the
     * opcode here, and again in the frame header.
     */
    public static byte[] lockControl(boolean isLocked, Device device){
        if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //lock command
            os.write((byte)0x24);
            // The MAC is parsed the same way as the header MAC in buildCommand, so the payload
            // carries the same bytes.
            os.write(ByteUtil.parseHexStringToArray(device.getMac()));
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(isLocked, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * Server heartbeat: a one-byte payload with the 0xFF codes and the app auth code.
     * sendHeartbeatToDevice sends the same opcode, but with the device's own codes and flag.
     */
    public static byte[] sendHeartbeatToServer(String mac){
        byte deviceCompanyCode = (byte)0xFF;
        byte deviceType = (byte)0xFF;
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //heartbeat command
            os.write((byte)0x61);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(false, mac, deviceCompanyCode, deviceType, Constants.PRO_APP_AUTH_CODE, command);
    }
    
    public static byte[] sendHeartbeatToDevice(Device device){
        if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //heartbeat command
            os.write((byte)0x61);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * One-byte query payload; every device-specific part of the frame comes from the Device
     * fields.
     */
    public static byte[] queryDeviceInfo(Device device){
        if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //query device info command
            os.write((byte)0x62);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * Payload is the opcode, a one-byte length, then the device's download URL as UTF-8. A 30-byte
     * URL gives 0x1E followed by those 30 bytes, or 32 bytes of command, and URLs must stay within
     * 255 bytes for the length byte to match.
     */
    public static byte[] updateFirmware(Device device){
        if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //update firmware command
            os.write((byte)0x63);
            byte[] downloadUrl = device.getUrl().getBytes("UTF-8");
            os.write(downloadUrl.length);
            os.write(downloadUrl);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /*
     * isSubscribe - subscribe or cancel subscribe
    	configSign - sign of configure
     */
    public static byte[] subscribeDeviceConfigure(boolean isSubscribe, String configSign){
        // Not tied to a device: it uses the all-F MAC, 0xFF codes and the app auth code. The
        // configure sign follows the item byte 0x64 with no length prefix, so a receiver can find
        // its end only from the content length in the header.
        byte deviceCompanyCode = (byte)0xFF;
        byte deviceType = (byte)0xFF;
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //subscribe command
            os.write((byte)0x86);
            //subscribe status
            os.write(isSubscribe?1:0);
            //subscribe device configure
            os.write((byte)0x64);
            // getBytes() with no argument encodes with the platform default charset.
            os.write(configSign.getBytes());
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(false, "FFFFFFFFFFFF", deviceCompanyCode, deviceType, Constants.PRO_APP_AUTH_CODE, command);
    }
    
    /**
     * MCU builders all use one payload layout: the byte 1, then HEAD, a TAG code, one value code
     * and END from McuCodeConstants. This method and getDeviceMCUInfomations use their own tag
     * codes, while the set builders share CODE_SEND_TAG and differ only in the value code.
     */
    public static byte[] getDeviceAllInfomations(Device device){
    	if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //mcu command
            os.write(1);
            os.write(McuCodeConstants.CODE_SEND_HEAD);
            os.write(McuCodeConstants.CODE_SEND_GET_ALL_TAG);
            os.write(McuCodeConstants.CODE_SEND_GET_NEWEST_DATA);
            os.write(McuCodeConstants.CODE_SEND_END);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * Same layout as getDeviceAllInfomations, with the MCU tag and MCU info value codes instead.
     */
    public static byte[] getDeviceMCUInfomations(Device device){
    	if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //mcu command
            os.write(1);
            os.write(McuCodeConstants.CODE_SEND_HEAD);
            os.write(McuCodeConstants.CODE_SEND_GET_MCU_TAG);
            os.write(McuCodeConstants.CODE_SEND_GET_MCUINFO_DATA);
            os.write(McuCodeConstants.CODE_SEND_END);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * Writes the ON or OFF value code selected by isOn, so one method covers both states.
     * setDeviceUV, setDeviceION, setDeviceLC, setDeviceSL and setDeviceMO repeat this with their
     * own pairs.
     */
    public static byte[] setDevicePower(Device device, boolean isOn){
    	if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //mcu command
            os.write(1);
            os.write(McuCodeConstants.CODE_SEND_HEAD);
            os.write(McuCodeConstants.CODE_SEND_TAG);
            os.write(isOn?McuCodeConstants.CODE_SEND_POWER_ON:McuCodeConstants.CODE_SEND_POWER_OFF);
            os.write(McuCodeConstants.CODE_SEND_END);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    public static byte[] setDeviceUV(Device device, boolean isOn){
    	if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //mcu command
            os.write(1);
            os.write(McuCodeConstants.CODE_SEND_HEAD);
            os.write(McuCodeConstants.CODE_SEND_TAG);
            os.write(isOn?McuCodeConstants.CODE_SEND_UV_ON:McuCodeConstants.CODE_SEND_UV_OFF);
            os.write(McuCodeConstants.CODE_SEND_END);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    public static byte[] setDeviceION(Device device, boolean isOn){
    	if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //mcu command
            os.write(1);
            os.write(McuCodeConstants.CODE_SEND_HEAD);
            os.write(McuCodeConstants.CODE_SEND_TAG);
            os.write(isOn?McuCodeConstants.CODE_SEND_IO_ON:McuCodeConstants.CODE_SEND_IO_OFF);
            os.write(McuCodeConstants.CODE_SEND_END);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * Positions 1 to 5 map to FA_ONE through FA_FIVE in order.
     */
    public static byte[] setDeviceFA(Device device, int exhaustPosition){
    	if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //mcu command
            os.write(1);
            os.write(McuCodeConstants.CODE_SEND_HEAD);
            os.write(McuCodeConstants.CODE_SEND_TAG);
            // Any other position hits no case, so no value code is written and END follows TAG
            // directly; for example, exhaustPosition 0 gives 1, HEAD, TAG, END.
            switch (exhaustPosition) {
				case 1:
					os.write(McuCodeConstants.CODE_SEND_FA_ONE);
					break;
				case 2:
					os.write(McuCodeConstants.CODE_SEND_FA_TWO);
					break;
				case 3:
					os.write(McuCodeConstants.CODE_SEND_FA_THREE);
					break;
				case 4:
					os.write(McuCodeConstants.CODE_SEND_FA_FOUR);
					break;
				case 5:
					os.write(McuCodeConstants.CODE_SEND_FA_FIVE);
					break;
			}
            os.write(McuCodeConstants.CODE_SEND_END);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    public static byte[] setDeviceLC(Device device, boolean isOn){
    	if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //mcu command
            os.write(1);
            os.write(McuCodeConstants.CODE_SEND_HEAD);
            os.write(McuCodeConstants.CODE_SEND_TAG);
            os.write(isOn?McuCodeConstants.CODE_SEND_LC_ON:McuCodeConstants.CODE_SEND_LC_OFF);
            os.write(McuCodeConstants.CODE_SEND_END);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    public static byte[] setDeviceSL(Device device, boolean isOn){
    	if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //mcu command
            os.write(1);
            os.write(McuCodeConstants.CODE_SEND_HEAD);
            os.write(McuCodeConstants.CODE_SEND_TAG);
            os.write(isOn?McuCodeConstants.CODE_SEND_SL_ON:McuCodeConstants.CODE_SEND_SL_OFF);
            os.write(McuCodeConstants.CODE_SEND_END);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    public static byte[] setDeviceMO(Device device, boolean isOn){
    	if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //mcu command
            os.write(1);
            os.write(McuCodeConstants.CODE_SEND_HEAD);
            os.write(McuCodeConstants.CODE_SEND_TAG);
            os.write(isOn?McuCodeConstants.CODE_SEND_MO_ON:McuCodeConstants.CODE_SEND_MO_OFF);
            os.write(McuCodeConstants.CODE_SEND_END);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * Hours 1 to 12 select the matching TI code, and 0 selects TI_OFF.
     */
    public static byte[] setDeviceTI(Device device, int hour){
    	if(threeParametersIsNull(device)){
            return null;
        }
        byte deviceCompanyCode = ByteUtil.parseHexString(device.getCompanyCode());
        byte deviceType = ByteUtil.parseHexString(device.getDeviceType());
        byte[] authCode = ByteUtil.parseHexStringToArray(device.getAuthCode());
        byte[] command = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{
            //mcu command
            os.write(1);
            os.write(McuCodeConstants.CODE_SEND_HEAD);
            os.write(McuCodeConstants.CODE_SEND_TAG);
            // Hours outside 0 to 12 hit no case, so no value code is written and END follows TAG
            // directly. For example, hour 13 or -1 both yield that shorter frame.
            switch (hour) {
	            case 1:
					os.write(McuCodeConstants.CODE_SEND_TI_ONE);
					break;
				case 2:
					os.write(McuCodeConstants.CODE_SEND_TI_TWO);
					break;
				case 3:
					os.write(McuCodeConstants.CODE_SEND_TI_THREE);
					break;
				case 4:
					os.write(McuCodeConstants.CODE_SEND_TI_FOUR);
					break;
				case 5:
					os.write(McuCodeConstants.CODE_SEND_TI_FIVE);
					break;
				case 6:
					os.write(McuCodeConstants.CODE_SEND_TI_SIX);
					break;
				case 7:
					os.write(McuCodeConstants.CODE_SEND_TI_SEVEN);
					break;
				case 8:
					os.write(McuCodeConstants.CODE_SEND_TI_EIGHT);
					break;
				case 9:
					os.write(McuCodeConstants.CODE_SEND_TI_NINE);
					break;
				case 10:
					os.write(McuCodeConstants.CODE_SEND_TI_TEN);
					break;
				case 11:
					os.write(McuCodeConstants.CODE_SEND_TI_ELEVEN);
					break;
				case 12:
					os.write(McuCodeConstants.CODE_SEND_TI_TWELVE);
					break;
				case 0:
					os.write(McuCodeConstants.CODE_SEND_TI_OFF);
					break;
			}
            os.write(McuCodeConstants.CODE_SEND_END);
        }catch(Exception e){
        }
        command = os.toByteArray();
        return buildCommand(device.getLockStatus() == 1, device.getMac(), deviceCompanyCode, deviceType, authCode, command);
    }
    
    /**
     * Assembles the final frame: 0xA1, the flag byte, the MAC bytes parsed from deviceMac, a
     * length field from ByteUtil.fromShort, then the content. Content is the packet number, the
     * company code byte, the device type byte, the auth code and the command payload. The length
     * field counts only that content: for a one-byte heartbeat with a P-byte packet number and an
     * A-byte auth code it is P + 2 + A + 1.
     */
    private static byte[] buildCommand(boolean isEncrypted, String deviceMac, byte deviceCompanyCode, byte deviceType, byte[] authCode, byte[] command){
        //build flag
        byte flag = getFlagByte(isEncrypted);
        
        //build mac
        byte[] mac = ByteUtil.parseHexStringToArray(deviceMac);
        
        //build content
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] content = null;
        try{
            //build package number, and add the pack number by 1
            byte[] packageNumber;
            // Taking the current value and advancing it in one synchronized step keeps packet
            // numbers unique across threads until the counter wraps.
            synchronized (lock) {
                packageNumber = ByteUtil.fromShort((short)packNum);
                // The counter stays within 0 to 32767, so it always fits a non-negative short.
                // After 32767 is handed out the next call gets 0, giving a sequence such as 32766,
                // 32767, 0, 1.
                packNum = (packNum < 32767) ? packNum + 1 : 0;
            }
            os.write(packageNumber);
            //build company code
            os.write(deviceCompanyCode);
            //build device type
            os.write(deviceType);
            //build authen code
            os.write(authCode);
            //build command
            os.write(command);
        }catch(IOException e){
        }
        // Content is finished first because its length must be known before the header can be
        // written.
        content = os.toByteArray();
        
        //build the entire call data
        ByteArrayOutputStream os2 = new ByteArrayOutputStream();
        try{
            //push header code
            os2.write((byte)0xA1);
            //push flag value;
            os2.write(flag);
            //push device mac address;
            os2.write(mac);
            //push contend length;
            byte[] size = ByteUtil.fromShort((short)content.length);
            // The length covers only the content built above, not the header byte, flag, MAC or
            // this field itself.
            os2.write(size);
            //push content
            os2.write(content);
        }catch(IOException e){
        }
        
        return os2.toByteArray();
    }
    
    /**
     * Returns true when any of company code, device type or auth code is null or empty, as
     * TextUtils.isEmpty tests. The device builders then return null instead of building a frame.
     */
    private static boolean threeParametersIsNull(Device device){
        return TextUtils.isEmpty(device.getCompanyCode())
                || TextUtils.isEmpty(device.getDeviceType())
                || TextUtils.isEmpty(device.getAuthCode());
    }
    
    /**
     * Returns 0 when not encrypted. Otherwise the mask 0xfb clears the bit with value 0x4 and the
     * OR sets it, giving 0x04 from the zero start. Only the flag is marked: nothing in this class
     * transforms the content bytes.
     */
    private static byte getFlagByte(boolean isEncrypted ){
        byte flag = 0;
        if(isEncrypted){
            //set the encryption bit
            flag = (byte)((flag & 0xfb) | 0x4);
        }
        return flag;
    }
}
