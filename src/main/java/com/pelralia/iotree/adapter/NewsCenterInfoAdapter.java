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
import com.pelralia.iotree.activity.NewsCenterActivity;
import com.pelralia.iotree.domain.NewsCenterInfo;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Lists message-center categories, each with an icon, the time of the last message, its text and
 * an unread marker.
 */
public class NewsCenterInfoAdapter extends BaseAdapter{
    private NewsCenterActivity mContext;
    private List<NewsCenterInfo> mNewsCenterInfoList;
    private Date date;
    /**
     * Shows only hour and minute, in the device's default time zone. Messages from different days
     * can therefore show the same time.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

    public NewsCenterInfoAdapter(List<NewsCenterInfo> newsCenterInfoList, NewsCenterActivity context){
        mNewsCenterInfoList = newsCenterInfoList;
        mContext = context;
    }

    /**
     * The new list must be non-null; it is held by reference and read without a check.
     */
    public void setList(List<NewsCenterInfo> newsCenterInfoList){
        mNewsCenterInfoList = newsCenterInfoList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNewsCenterInfoList.size();
    }

    @Override
    public Object getItem(int i) {
        return mNewsCenterInfoList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        NewsCenterInfo item = mNewsCenterInfoList.get(position);
        if (view == null){
            view = LayoutInflater.from(mContext).inflate(R.layout.news_center_info_list_item,null);
            holder = new ViewHolder();
            holder.infoIv = (ImageView)view.findViewById(R.id.info_iv);
            holder.infoNumberIv = (ImageView)view.findViewById(R.id.info_number_iv);
            holder.infoTimeTv = (TextView)view.findViewById(R.id.info_time_tv);
            holder.infoNameTv = (TextView)view.findViewById(R.id.info_name_tv);
            holder.infoNewestContentTv = (TextView)view.findViewById(R.id.info_newest_content_tv);
            holder.infoNumberRel = (RelativeLayout)view.findViewById(R.id.info_number_rel);
            view.setTag(holder);
        }else {
            holder = (ViewHolder)view.getTag();
        }
        // A row is bound only when both the activity and the item are present.
        if (mContext != null && item != null){
            // Ids 1 to 3 each load a fixed drawable through Glide, cropped to a circle with a
            // one-second cross-fade. No icon is set here for any other id.
            switch (item.getId()){
                case 1://设备分享
                    Glide.with(mContext)
                            .load(R.drawable.device_share_mark)
                            .bitmapTransform(new CropCircleTransformation(mContext))
                            .crossFade(1000)
                            .into(holder.infoIv);
                    break;
                case 2://广告消息
                    Glide.with(mContext)
                            .load(R.drawable.advertising_messages_mark)
                            .bitmapTransform(new CropCircleTransformation(mContext))
                            .crossFade(1000)
                            .into(holder.infoIv);
                    break;
                case 3://通知
                    Glide.with(mContext)
                            .load(R.drawable.notice)
                            .bitmapTransform(new CropCircleTransformation(mContext))
                            .crossFade(1000)
                            .into(holder.infoIv);
                    break;
                default:
                    break;
            }
            // A time of 0 counts as missing and clears the text. Any other value is read as epoch
            // milliseconds; for example, 3600000 formats as "01:00" when the device zone is UTC.
            if (item.getTime() != 0){
                date = new Date(item.getTime());
                holder.infoTimeTv.setText(""+formatter.format(date));
            }else {
                holder.infoTimeTv.setText("");
            }
            holder.infoNameTv.setText(!TextUtils.isEmpty(item.getName()) ? item.getName() : "");
            holder.infoNewestContentTv.setText(!TextUtils.isEmpty(item.getLastMessage()) ? item.getLastMessage() : "");
            // Only a count of exactly zero hides the unread marker. Any other value, including a
            // negative one, shows it. The count itself is not written into the row here.
            if (item.getNotReadNumber() == 0){
                holder.infoNumberRel.setVisibility(View.GONE);
            }else {
                holder.infoNumberRel.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    private static class ViewHolder {
        public ImageView infoIv;
        public ImageView infoNumberIv;
        public TextView infoTimeTv;
        public TextView infoNameTv;
        public TextView infoNewestContentTv;
        public RelativeLayout infoNumberRel;
    }
}
