/*
 * Shows the users linked to a shared device, one row each with a round avatar, a name and time
 * text. The isShare value fixed at construction picks the mode for every row. With 0, rows show a
 * cancel button that reports the row position to the OnMyClickListener, plus the
 * accept_common_share text; any other value hides the button and uses agree_common_share.
 */
package com.pelralia.iotree.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.activity.DeviceCommonShareActivity;
import com.pelralia.iotree.domain.ShareDataUserInfo;
import com.pelralia.iotree.listener.OnMyClickListener;
import com.bumptech.glide.Glide;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class CommonShareListAdapter extends BaseAdapter {
	private List<ShareDataUserInfo> userInfo;
	private DeviceCommonShareActivity mContext;
	/**
	 * Set once in the constructor; setList swaps the users but keeps this mode.
	 */
	private int isShare;
	private OnMyClickListener mOnMyClickListener;
	
	public CommonShareListAdapter(List<ShareDataUserInfo> userInfo, DeviceCommonShareActivity mContext,
			int isShare,
			OnMyClickListener mOnMyClickListener){
    	super();
		this.userInfo = userInfo;
		this.mContext = mContext;
		this.isShare = isShare;
		this.mOnMyClickListener = mOnMyClickListener;
    }
	
	public void setList(List<ShareDataUserInfo> userInfo){
		this.userInfo = userInfo;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return userInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return userInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Built when a row is first inflated and kept as its tag for reuse.
	 */
	private static class ViewHolder {
		public ImageView commonShareIv;
		public TextView userNameTv;
		public TextView timeTv;
		public TextView cancelTv;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ShareDataUserInfo info = userInfo.get(position);
		ViewHolder holder;
        if (convertView == null) {
    		LayoutInflater inflater = LayoutInflater.from(mContext);
    		convertView = inflater.inflate(R.layout.common_share_list_item, null);
    		holder = new ViewHolder();
            holder.commonShareIv = (ImageView) convertView.findViewById(R.id.common_share_iv);
            holder.userNameTv = (TextView) convertView.findViewById(R.id.user_name_tv);
            holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
            holder.cancelTv = (TextView) convertView.findViewById(R.id.cancel_tv);
    		convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        if(mContext != null && info != null){
            // Every row loads the same boy_head drawable, cropped to a circle with a 1000 ms
            // cross-fade.
            Glide.with(mContext).load(R.drawable.boy_head).bitmapTransform(new CropCircleTransformation(mContext)).crossFade(1000).into(holder.commonShareIv);
            holder.userNameTv.setText(!TextUtils.isEmpty(info.username) ? info.username : "");
        }
        //	my share or share from others
        if(isShare == 0){
            holder.cancelTv.setVisibility(View.VISIBLE);
            // A new listener is set on each bind because it captures this row's position.
            holder.cancelTv.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if(mOnMyClickListener != null){
    					mOnMyClickListener.onClick(position);
    				}
    			}
    		});
            // An empty time leaves just a leading space before the string, for example " " plus
            // accept_common_share.
            holder.timeTv.setText((!TextUtils.isEmpty(info.time) ? info.time : "")+" "+mContext.getResources().getString(R.string.accept_common_share));
        }else{
        	holder.cancelTv.setVisibility(View.GONE);
        	holder.timeTv.setText((!TextUtils.isEmpty(info.time) ? info.time : "")+" "+mContext.getResources().getString(R.string.agree_common_share));
        }
        return convertView;
    }

}
