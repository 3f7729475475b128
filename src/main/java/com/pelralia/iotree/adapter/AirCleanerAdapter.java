/*
 * Binds air-cleaner devices to rows in a device list, each row wrapped in a ListSlideView whose
 * slide events go to the owning DevicesFragment. Each row's state comes from the Device objects in
 * deviceList: expanded details, power and connection status, a PM reading coloured by band, and
 * sharing markers. A tap on the expand area flips the device's expend flag and reports the new
 * state and position to the OnClickExpendAreaListener, while delete and share taps go straight to
 * the fragment as a click listener. removeDevice keeps deviceList and the DeviceHolder singleton
 * in step.
 */
package com.pelralia.iotree.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.domain.DeviceHolder;
import com.pelralia.iotree.fragment.DevicesFragment;
import com.pelralia.iotree.listener.OnClickExpendAreaListener;
import com.pelralia.iotree.utils.DeviceTypeUtil;
import com.pelralia.iotree.utils.TextFaceUtils;
import com.pelralia.iotree.widget.ListSlideView;

import java.util.List;

public class AirCleanerAdapter extends BaseAdapter {
	private List<Device> deviceList;
	private DevicesFragment mDevicesFragment;
	private OnClickExpendAreaListener mOnClickExpendAreaListener;
	
	public AirCleanerAdapter(List<Device> deviceList, DevicesFragment mDevicesFragment, OnClickExpendAreaListener mOnClickExpendAreaListener){
    	super();
		this.deviceList = deviceList;
		this.mDevicesFragment = mDevicesFragment;
		this.mOnClickExpendAreaListener = mOnClickExpendAreaListener;
    }
	
	/**
	 * Stores the caller's list itself, not a copy, so later edits the caller makes to that list
	 * also reach this adapter.
	 */
	public void setList(List<Device> deviceList){
		this.deviceList = deviceList;
		notifyDataSetChanged();
	}
	
	/**
	 * A null device is ignored. The device is dropped from this adapter's list only when present,
	 * but DeviceHolder is asked to remove any non-null device, and then the list redraws.
	 */
	public void removeDevice(Device device){
		if(device == null){
			return;
		}
		if(deviceList.contains(device)){
			deviceList.remove(device);
		}
		DeviceHolder.getInstance().removeDevice(device);
        notifyDataSetChanged();
	}
	
	public List<Device> getDeviceList(){
		return this.deviceList;
	}
	
	/**
	 * Bounds-checked lookup: returns null for an index outside 0..size-1, where getItem would let
	 * List.get throw.
	 */
	public Device getItemByIndex(int index) {
        if (index >= 0 && index < deviceList.size()) {
            return deviceList.get(index);
        }
        return null;
    }
	
	@Override
	public int getCount() {
		return deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Caches the row's child views. They are found once when the row is built and kept as the
	 * slide view's tag, so recycled rows skip the lookups.
	 */
	private static class ViewHolder {
		public TextView fromShareTv;
		public ImageView commonShareIv;
		public TextView acNameTv;
		public TextView pmTv;
		public ImageView airQulityIv;
		public ImageView switchIv;
		public TextView switchTv;
		public TextView macTv;
		public TextView firmwareTv;
		public ImageView expendIv;
		public TextView brandTv;
		public TextView modelTv;
		public RelativeLayout expendRel;
		public LinearLayout expendDetailLinout;
		public RelativeLayout deleteRel;
		public RelativeLayout commonShareRel;
		
		ViewHolder(View v) {
			fromShareTv = (TextView) v.findViewById(R.id.from_share_tv);
			firmwareTv = (TextView) v.findViewById(R.id.firmware_tv);
			macTv = (TextView) v.findViewById(R.id.mac_tv);
			brandTv = (TextView) v.findViewById(R.id.brand_tv);
			acNameTv = (TextView) v.findViewById(R.id.ac_name_tv);
			modelTv = (TextView) v.findViewById(R.id.model_tv);
			switchTv = (TextView) v.findViewById(R.id.switch_tv);
			pmTv = (TextView) v.findViewById(R.id.pm_tv);
			commonShareIv = (ImageView) v.findViewById(R.id.common_share_iv);
			airQulityIv = (ImageView) v.findViewById(R.id.air_qulity_iv);
			switchIv = (ImageView) v.findViewById(R.id.switch_iv);
			expendIv = (ImageView) v.findViewById(R.id.expend_iv);
			expendRel = (RelativeLayout) v.findViewById(R.id.expend_rel);
            expendDetailLinout = (LinearLayout) v.findViewById(R.id.expend_detail_linout);
            deleteRel = (RelativeLayout) v.findViewById(R.id.delete_rel);
            commonShareRel = (RelativeLayout) v.findViewById(R.id.common_share_rel);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Device device = deviceList.get(position);
		// Every row this adapter builds is a ListSlideView, so a recycled convertView can be cast
		// back to one.
		ListSlideView slideView = (ListSlideView) convertView;
		ViewHolder holder;
        if (slideView == null) {
    		LayoutInflater inflater = LayoutInflater.from(mDevicesFragment.getActivity());
    		final View itemView=inflater.inflate(R.layout.air_cleaner_list_item, null);
    		// The inflated layout becomes the content of a new ListSlideView, and the holder
    		// searches from the slide view, which contains that content.
    		slideView = new ListSlideView(parent.getContext());
    		slideView.setContentView(itemView);
    		holder = new ViewHolder(slideView);
    		slideView.setOnSlideListener(mDevicesFragment);
    		slideView.setTag(holder);
        } else {
            holder = (ViewHolder) slideView.getTag();
        }
        // A recycled row shows another device, so its position is set on every bind.
        slideView.setPosition(position);
        // The text below is read through the fragment's resources, so binding stops when the
        // device is missing or the fragment is detached. The row still carries the position set
        // above.
        if(device == null || mDevicesFragment== null || mDevicesFragment.isDetached()){
        	return slideView;
        }
        // Links the device to the row now showing it and collapses that row, so a recycled row
        // does not keep the slide state of the device it showed before.
        device.setSlideView(slideView);
        device.getSlideView().shrink();
        if(deviceList.get(position).isExpendState()){
        	holder.expendDetailLinout.setVisibility(View.VISIBLE);
        	// A missing MAC or firmware version prints as an empty value after the label; for
        	// example, the firmware line becomes the label followed by " V".
        	holder.macTv.setText(mDevicesFragment.getResources().getString(R.string.mac_address)+" "+
        			(!TextUtils.isEmpty(device.getMac()) ? device.getMac() : ""));
        	holder.firmwareTv.setText(mDevicesFragment.getResources().getString(R.string.firmware_version)+" V"+
        			(!TextUtils.isEmpty(device.getSoftVersion()) ? device.getSoftVersion() : ""));
        	holder.expendIv.setBackgroundResource(R.drawable.arrow_up);
        }else{
        	holder.expendDetailLinout.setVisibility(View.GONE);
        	holder.expendIv.setBackgroundResource(R.drawable.arrow_down);
        }
		// The click toggles the device's flag and passes the new value with the position; with no
		// listener set, the tap changes nothing. A new listener is set on each bind because it
		// captures position.
		holder.expendRel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnClickExpendAreaListener != null){
					boolean flag = deviceList.get(position).isExpendState();
					deviceList.get(position).setExpendState(!flag);
					mOnClickExpendAreaListener.onExpending(!flag,position);
				}
			}
		});
        holder.acNameTv.setText(!TextUtils.isEmpty(device.getDeviceName()) ? device.getDeviceName() : mDevicesFragment.getResources().getString(R.string.app_name));
        TextFaceUtils.setTextTypeC(parent.getContext(), holder.pmTv);
        //根据deviceType显示品牌，型号
        System.out.println("DeviceType---------==="+device.getDeviceType());
        if(!TextUtils.isEmpty(device.getDeviceType())){
        	// Index 0 of the returned array is shown as the brand and index 1 as the model.
        	String[] deviceTypeArray = DeviceTypeUtil.getDeviceTypeArray(device.getDeviceType());
            if(deviceTypeArray != null){
            	holder.brandTv.setText(mDevicesFragment.getResources().getString(R.string.brand)+" "+deviceTypeArray[0]);
            	holder.modelTv.setText(mDevicesFragment.getResources().getString(R.string.model)+" "+deviceTypeArray[1]);
            }
        }else{
        	holder.brandTv.setText(mDevicesFragment.getResources().getString(R.string.brand)+" ");
        	holder.modelTv.setText(mDevicesFragment.getResources().getString(R.string.model)+" ");
        }
        // Only a powered, reachable device shows its PM number; a powered-off or unreachable
        // device shows "-" with a fixed indicator colour.
        int pmValue = device.getPmValue();
        if(device.isLocalConnect() || (device.isOnline())) {
            holder.switchIv.setBackgroundResource(R.drawable.device_wifi_link);
            if(device.isPw()){
            	holder.switchTv.setText(mDevicesFragment.getResources().getString(R.string.open));
            	holder.switchTv.setTextColor(Color.parseColor("#0E6BE2"));
            	// The bands are 0–35, 36–75, 76–115 and 116 up. For example, a reading of 80 fails
            	// the first two tests and gets qingdu_line.
            	if(pmValue >=0 && pmValue < 36){
                	holder.airQulityIv.setBackgroundResource(R.color.you_line);
                }else if(pmValue >= 36 && pmValue <76){
                	holder.airQulityIv.setBackgroundResource(R.color.liang_line);
                }else if(pmValue >= 76 && pmValue <116){
                	holder.airQulityIv.setBackgroundResource(R.color.qingdu_line);
                }else if(pmValue >= 116){
                	holder.airQulityIv.setBackgroundResource(R.color.yanzhong_line);
                }
            	holder.pmTv.setText(""+pmValue);
            }else{
            	holder.switchTv.setText(mDevicesFragment.getResources().getString(R.string.close));
            	holder.pmTv.setText("-");
            	holder.switchTv.setTextColor(Color.parseColor("#C0C0C0"));
            	holder.airQulityIv.setBackgroundResource(R.color.close_line);
            }
        }else {
            holder.switchTv.setText(mDevicesFragment.getResources().getString(R.string.offline));
            holder.switchTv.setTextColor(Color.parseColor("#C0C0C0"));
            holder.switchIv.setBackgroundResource(R.drawable.device_wifi_unlink);
            holder.pmTv.setText("-");
            holder.airQulityIv.setBackgroundResource(R.color.lixian_line);
        }
        // isShare 0 shows the share icon only when hasShare is above zero. isShare 1 shows the
        // come_from text followed by the source user. Any other value hides both.
        if(device.getIsShare() == 0){
        	if(device.getHasShare() > 0){
        		holder.commonShareIv.setVisibility(View.VISIBLE);
            }else{
            	holder.commonShareIv.setVisibility(View.GONE);
            }
        	holder.fromShareTv.setVisibility(View.GONE);
        }else if(device.getIsShare() == 1){
        	holder.commonShareIv.setVisibility(View.GONE);
        	holder.fromShareTv.setVisibility(View.VISIBLE);
        	//来自
        	holder.fromShareTv.setText(mDevicesFragment.getResources().getString(R.string.come_from)+(!TextUtils.isEmpty(device.getSourceUser()) ? device.getSourceUser() : ""));
        }else{
        	holder.commonShareIv.setVisibility(View.GONE);
        	holder.fromShareTv.setVisibility(View.GONE);
        }
        
		// Both taps go to the fragment as its View.OnClickListener.
		holder.deleteRel.setOnClickListener(mDevicesFragment);
		holder.commonShareRel.setOnClickListener(mDevicesFragment);
        return slideView;
    }

}
