/*
 * Lists devices that can be shared, each with a checkbox whose state comes from checkList at the
 * same index as deviceList, so the two lists must have matching positions. Rows show a name,
 * brand, model and a device picture chosen from the parsed device type. Checking a box reports the
 * row position to the OnMyClickListener. The adapter leaves checkList to the caller, and setList
 * can replace it together with the device list.
 */
package com.pelralia.iotree.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.activity.ChooseCanCommonShareDeviceActivity;
import com.pelralia.iotree.domain.Device;
import com.pelralia.iotree.listener.OnMyClickListener;
import com.pelralia.iotree.utils.DeviceTypeUtil;

import java.util.List;

public class AirCleanerCanShareAdapter extends BaseAdapter {
	private List<Device> deviceList;
	private List<Boolean> checkList;
	private ChooseCanCommonShareDeviceActivity mContext;
	private OnMyClickListener mOnMyClickListener;
	
	public AirCleanerCanShareAdapter(List<Device> deviceList, ChooseCanCommonShareDeviceActivity mContext,
			OnMyClickListener mOnMyClickListener,
			List<Boolean> checkList){
    	super();
    	this.checkList = checkList;
		this.deviceList = deviceList;
		this.mContext = mContext;
		this.mOnMyClickListener = mOnMyClickListener;
    }
	
	/**
	 * Both lists are replaced together, which keeps their indexes in step.
	 */
	public void setList(List<Device> deviceList, List<Boolean> checkList){
		this.deviceList = deviceList;
		this.checkList = checkList;
		notifyDataSetChanged();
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
	 * Filled in getView when a row is first inflated and kept as the row's tag.
	 */
	private static class ViewHolder {
		public ImageView deviceIv;
		public TextView acNameTv;
		public TextView brandTv;
		public TextView modelTv;
		public CheckBox shareCb;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Device device = deviceList.get(position);
		ViewHolder holder;
        if (convertView == null) {
    		LayoutInflater inflater = LayoutInflater.from(mContext);
    		convertView = inflater.inflate(R.layout.air_cleaner_can_share_list_item, null);
    		holder = new ViewHolder();
    		holder.shareCb = (CheckBox) convertView.findViewById(R.id.share_cb);
            holder.brandTv = (TextView) convertView.findViewById(R.id.brand_tv);
            holder.acNameTv = (TextView) convertView.findViewById(R.id.ac_name_tv);
            holder.modelTv = (TextView) convertView.findViewById(R.id.model_tv);
            holder.deviceIv = (ImageView) convertView.findViewById(R.id.device_iv);
    		convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        // Resource strings come from the activity, so binding stops when the activity or the
        // device is missing.
        if(mContext== null || device == null){
        	return convertView;
        }
        holder.acNameTv.setText(!TextUtils.isEmpty(device.getDeviceName()) ? device.getDeviceName() : mContext.getResources().getString(R.string.app_name));
        //根据deviceType显示品牌，型号，电器类型
        if(!TextUtils.isEmpty(device.getDeviceType())){
        	// Index 0 is the brand and index 1 the model. Index 2 picks the picture: "9" and "5"
        	// each have their own drawable, and any other value leaves the picture unchanged.
        	String[] deviceTypeArray = DeviceTypeUtil.getDeviceTypeArray(device.getDeviceType());
            if(deviceTypeArray != null){
            	holder.brandTv.setText(mContext.getResources().getString(R.string.brand)+" "+deviceTypeArray[0]);
            	holder.modelTv.setText(mContext.getResources().getString(R.string.model)+" "+deviceTypeArray[1]);
            	if("9".equals(deviceTypeArray[2])){
            		holder.deviceIv.setBackgroundResource(R.drawable.nine_keyboard_device_pic);
				}else if("5".equals(deviceTypeArray[2])){
					holder.deviceIv.setBackgroundResource(R.drawable.five_keyboard_device_pic);
				}
            }
        }else{
        	// With no device type, brand and model show only their labels and the picture defaults
        	// to the nine_keyboard drawable.
        	holder.brandTv.setText(mContext.getResources().getString(R.string.brand)+" ");
        	holder.modelTv.setText(mContext.getResources().getString(R.string.model)+" ");
			holder.deviceIv.setBackgroundResource(R.drawable.nine_keyboard_device_pic);
        }
        // Check state is read from checkList at bind time. The adapter itself never writes
        // checkList. The old listener goes first, so a recycled row does not report its old position.
        holder.shareCb.setOnCheckedChangeListener(null);
        // checkList must hold at least position+1 entries, or List.get throws.
        if(checkList.get(position)){
        	holder.shareCb.setChecked(true);
        }else{
        	holder.shareCb.setChecked(false);
        }
        holder.shareCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a change to checked is reported; unchecking calls nothing here.
				if(isChecked){
					if(mOnMyClickListener != null){
						mOnMyClickListener.onClick(position);
					}
				}
			}
        });
        return convertView;
    }

}
