/*
 * Shows sharing messages. Each row has a formatted time, the content text and a delete button, and
 * a message that needs handling also gets agree and refuse controls or its recorded outcome.
 * needHandle picks whether the action area shows, result picks between live buttons and a finished
 * label, and isRead sets the content colour. Each tap reports the row position to the
 * OnMessageActionClickListener as an agree, refuse or delete event. The list itself changes only
 * through setList or the public localList field.
 */
package com.pelralia.iotree.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.activity.MessageListActivity;
import com.pelralia.iotree.domain.JPushMessage;
import com.pelralia.iotree.listener.OnMessageActionClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CommonShareMessagesListAdapter extends BaseAdapter {
	/**
	 * Public, and also replaced by setList; getCount and getView read whichever list it holds at
	 * the time.
	 */
	public List<JPushMessage> localList ;
	private MessageListActivity mContext;
	private OnMessageActionClickListener mOnMessageActionClickListener;
	/**
	 * One formatter per adapter, reused for every row. It formats in the default time zone; for
	 * example, a time of 0 in a UTC zone prints 1970-01-01 00:00:00.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); 
	
	public CommonShareMessagesListAdapter(List<JPushMessage> localList, MessageListActivity mContext,
			OnMessageActionClickListener mOnMessageActionClickListener){
    	super();
		this.localList = localList;
		this.mContext = mContext;
		this.mOnMessageActionClickListener = mOnMessageActionClickListener;
    }
	
	public void setList(List<JPushMessage> localList){
		this.localList= localList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return localList.size();
	}

	@Override
	public Object getItem(int position) {
		return localList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Filled once when a row is inflated and kept as its tag.
	 */
	private static class ViewHolder {
		public ImageView deleteIv;
		public TextView shareTimeTv;
		public TextView agreeTv;
        public TextView refuseTv;
        public TextView hadAgreeRefuseTv;
        public TextView shareContentTv;
        public RelativeLayout agreeRefuseRel;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JPushMessage message = localList.get(position);
		ViewHolder holder;
        if (convertView == null) {
    		LayoutInflater inflater = LayoutInflater.from(mContext);
    		convertView = inflater.inflate(R.layout.common_share_messages_list_item, null);
    		holder = new ViewHolder();
            holder.deleteIv = (ImageView) convertView.findViewById(R.id.delete_iv);
            holder.shareTimeTv = (TextView) convertView.findViewById(R.id.share_time_tv);
            holder.agreeTv = (TextView) convertView.findViewById(R.id.agree_tv);
            holder.refuseTv = (TextView) convertView.findViewById(R.id.refuse_tv);
            holder.hadAgreeRefuseTv = (TextView) convertView.findViewById(R.id.had_agree_refuse_tv);
            holder.shareContentTv = (TextView) convertView.findViewById(R.id.share_content_tv);
            holder.agreeRefuseRel = (RelativeLayout) convertView.findViewById(R.id.agree_refuse_rel);
    		convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        // Colours and strings come from the activity, so binding stops when the activity or the
        // message is missing.
        if(mContext== null || message == null){
        	return convertView;
        }
        // message.time is taken as milliseconds since the epoch, as Date expects.
        Date date = new Date(message.time);     
        holder.shareTimeTv.setText(""+formatter.format(date));
        holder.shareContentTv.setText(!TextUtils.isEmpty(message.content) ? message.content : "");
        //是否需要处理
        //是否同意 
        //是否可读状态
        if(message.needHandle == 1){//需要处理
            holder.agreeRefuseRel.setVisibility(View.VISIBLE);
            // A result of 0 means not yet handled: both buttons show, and their new listeners
            // report this position. Results 1 and 2 hide the buttons and show had_agree in
            // deep_blue or had_disagree in gray_text.
            if(message.result == 0){
            	holder.agreeTv.setVisibility(View.VISIBLE);
            	holder.refuseTv.setVisibility(View.VISIBLE);
            	holder.hadAgreeRefuseTv.setVisibility(View.GONE);
                holder.agreeTv.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				if(mOnMessageActionClickListener != null){
        					mOnMessageActionClickListener.onAgreeClick(position);
        				}
        			}
        		});
                holder.refuseTv.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				if(mOnMessageActionClickListener != null){
        					mOnMessageActionClickListener.onRefuseClick(position);
        				}
        			}
        		});
            }else if(message.result == 1){
            	holder.agreeTv.setVisibility(View.GONE);
            	holder.refuseTv.setVisibility(View.GONE);
            	holder.hadAgreeRefuseTv.setVisibility(View.VISIBLE);
            	holder.hadAgreeRefuseTv.setTextColor(mContext.getResources().getColor(R.color.deep_blue));
            	holder.hadAgreeRefuseTv.setText(mContext.getResources().getString(R.string.had_agree));
            }else if(message.result == 2){
            	holder.agreeTv.setVisibility(View.GONE);
            	holder.refuseTv.setVisibility(View.GONE);
            	holder.hadAgreeRefuseTv.setVisibility(View.VISIBLE);
            	holder.hadAgreeRefuseTv.setTextColor(mContext.getResources().getColor(R.color.gray_text));
            	holder.hadAgreeRefuseTv.setText(mContext.getResources().getString(R.string.had_disagree));
            }
        }else if(message.needHandle == 0){
            holder.agreeRefuseRel.setVisibility(View.GONE);
        }
        //是否可读判断
        if(message.isRead == 0){//unread
        	holder.shareContentTv.setTextColor(mContext.getResources().getColor(R.color.small_black));
        }else{
        	holder.shareContentTv.setTextColor(mContext.getResources().getColor(R.color.gray));
        }
	    // Set on every bind, so a recycled row reports its current position for deletion.
	    holder.deleteIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnMessageActionClickListener != null){
					mOnMessageActionClickListener.onDeleteClick(position);
				}
			}
		});
        return convertView;
    }

}
