package com.pelralia.iotree.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelralia.iotree.R;
import com.pelralia.iotree.application.PuremateApplication;
import com.pelralia.iotree.domain.FaultRepair;
import com.pelralia.iotree.fragment.AfterSaleFragment;
import com.pelralia.iotree.listener.OnMyAfterSaleClickListener;
import com.pelralia.iotree.utils.DeviceTypeUtil;

import java.util.List;

/**
 * 售后故障维修
 */
public class FaultAfterSaleAdapter extends BaseAdapter{
    /**
     * The list is held by reference, not copied. It must be non-null, because getCount and getView
     * read it without a check.
     */
    private List<FaultRepair> faultRepairList;
    private AfterSaleFragment mAfterSaleFragment;
    private OnMyAfterSaleClickListener mOnMyAfterSaleClickListener;

    /**
     * The fragment supplies the inflation context, so rows can only be built while it is attached
     * to an activity. The listener may be null; if it is, both buttons ignore clicks.
     */
    public FaultAfterSaleAdapter(List<FaultRepair> faultRepairList, AfterSaleFragment afterSaleFragment,
                                 OnMyAfterSaleClickListener onMyAfterSaleClickListener){
        this.faultRepairList = faultRepairList;
        mAfterSaleFragment = afterSaleFragment;
        mOnMyAfterSaleClickListener = onMyAfterSaleClickListener;
    }

    /**
     * Replaces the backing list and redraws every row. The new list must also be non-null.
     */
    public void setList(List<FaultRepair> faultRepairList){
        this.faultRepairList = faultRepairList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return faultRepairList.size();
    }

    @Override
    public Object getItem(int i) {
        return faultRepairList.get(i);
    }

    /**
     * The id is the row position, so ids shift whenever setList replaces or reorders items.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Binds one repair order into a possibly recycled row. Anything that differs between states is
     * set again on every call rather than once at inflation.
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        final FaultRepair item = faultRepairList.get(position);
        if (view == null){
            view = LayoutInflater.from(mAfterSaleFragment.getActivity()).inflate(R.layout.fault_after_sale_list_item,null);
            holder = new ViewHolder();
            holder.deviceIv = (ImageView)view.findViewById(R.id.device_iv);
            holder.serviceIdTv = (TextView)view.findViewById(R.id.service_id_tv);
            holder.acNameTv = (TextView)view.findViewById(R.id.ac_name_tv);
            holder.applicationTimeTv = (TextView)view.findViewById(R.id.application_time_tv);
            holder.stateTv = (TextView)view.findViewById(R.id.state_tv);
            holder.serviceBtnFirstTv = (TextView)view.findViewById(R.id.service_btn_first_tv);
            holder.serviceBtnSecondTv = (TextView)view.findViewById(R.id.service_btn_second_tv);
            view.setTag(holder);
        }else {
            holder = (ViewHolder)view.getTag();
        }

        // A type that resolves to 5 uses the five_keyboard picture. A type of 9, any other value,
        // or an empty type falls back to the nine_keyboard picture.
        if (!TextUtils.isEmpty(item.deviceType)){
            int deviceType = DeviceTypeUtil.getDeviceType(item.deviceType);
            if (deviceType == 9){
                holder.deviceIv.setImageResource(R.drawable.nine_keyboard_device_pic);
            }else if (deviceType == 5){
                holder.deviceIv.setImageResource(R.drawable.five_keyboard_device_pic);
            }else {
                holder.deviceIv.setImageResource(R.drawable.nine_keyboard_device_pic);
            }
        }else {
            holder.deviceIv.setImageResource(R.drawable.nine_keyboard_device_pic);
        }

        // A missing service id or creation time leaves only the label text, so the row never shows
        // "null".
        holder.serviceIdTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.service_id)
                + (!TextUtils.isEmpty(item.serviceId) ? item.serviceId : ""));
        holder.acNameTv.setText(!TextUtils.isEmpty(item.deviceName) ? item.deviceName : "");
        holder.applicationTimeTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.application_time)
                + (!TextUtils.isEmpty(item.createTime) ? item.createTime : ""));
        // State codes 1 to 7 drive the status text, its color and both buttons. Each case sets
        // both buttons' visibility explicitly, because a recycled row may still have the second
        // button hidden from a state 2 or 7 row.
        switch (item.state) {
            case 1:
                holder.stateTv.setTextColor(Color.parseColor("#0E6BE2"));
                holder.stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.handed));

                holder.serviceBtnFirstTv.setVisibility(View.VISIBLE);
                holder.serviceBtnSecondTv.setVisibility(View.VISIBLE);
                holder.serviceBtnFirstTv.setTextColor(Color.parseColor("#3F3F3F"));

                holder.serviceBtnFirstTv.setBackgroundResource(R.drawable.gray_hollow_rectangle);
                holder.serviceBtnSecondTv.setBackgroundResource(R.drawable.gray_hollow_rectangle);

                holder.serviceBtnFirstTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.revoke_service));
                holder.serviceBtnSecondTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.query_progress));
                break;
            // Only one button is shown here, so the first button carries the progress query that
            // most other states put on the second button.
            case 2:
                holder.stateTv.setTextColor(Color.parseColor("#0E6BE2"));
                holder.stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.accepted));

                holder.serviceBtnFirstTv.setTextColor(Color.parseColor("#3F3F3F"));
                holder.serviceBtnFirstTv.setVisibility(View.VISIBLE);
                holder.serviceBtnSecondTv.setVisibility(View.GONE);
                holder.serviceBtnFirstTv.setBackgroundResource(R.drawable.gray_hollow_rectangle);

                holder.serviceBtnFirstTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.query_progress));
                break;
            case 3:
                holder.stateTv.setTextColor(Color.parseColor("#0E6BE2"));
                holder.stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.repair));

                holder.serviceBtnFirstTv.setVisibility(View.VISIBLE);
                holder.serviceBtnSecondTv.setVisibility(View.VISIBLE);

                // From state 3 on, the first button turns blue to mark it as the main action; the
                // second button stays gray.
                holder.serviceBtnFirstTv.setTextColor(Color.parseColor("#0E6BE2"));
                holder.serviceBtnFirstTv.setBackgroundResource(R.drawable.blue_hollow_rectangle);
                holder.serviceBtnSecondTv.setBackgroundResource(R.drawable.gray_hollow_rectangle);

                holder.serviceBtnFirstTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.service_finished));
                holder.serviceBtnSecondTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.query_progress));
                break;
            case 4:
                holder.stateTv.setTextColor(Color.parseColor("#0E6BE2"));
                holder.stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.repair_finish));

                holder.serviceBtnFirstTv.setVisibility(View.VISIBLE);
                holder.serviceBtnSecondTv.setVisibility(View.VISIBLE);

                holder.serviceBtnFirstTv.setTextColor(Color.parseColor("#0E6BE2"));
                holder.serviceBtnFirstTv.setBackgroundResource(R.drawable.blue_hollow_rectangle);
                holder.serviceBtnSecondTv.setBackgroundResource(R.drawable.gray_hollow_rectangle);

                holder.serviceBtnFirstTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.service_finished));
                holder.serviceBtnSecondTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.query_progress));
                break;
            case 5:
                holder.stateTv.setTextColor(Color.parseColor("#0E6BE2"));
                holder.stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.before_evaluate));

                holder.serviceBtnFirstTv.setVisibility(View.VISIBLE);
                holder.serviceBtnSecondTv.setVisibility(View.VISIBLE);

                holder.serviceBtnFirstTv.setTextColor(Color.parseColor("#0E6BE2"));
                holder.serviceBtnFirstTv.setBackgroundResource(R.drawable.blue_hollow_rectangle);
                holder.serviceBtnSecondTv.setBackgroundResource(R.drawable.gray_hollow_rectangle);

                holder.serviceBtnFirstTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.add_evaluate));
                holder.serviceBtnSecondTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.query_progress));
                break;
            case 6:
                holder.stateTv.setTextColor(Color.parseColor("#0E6BE2"));
                holder.stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.finished));

                holder.serviceBtnFirstTv.setVisibility(View.VISIBLE);
                holder.serviceBtnSecondTv.setVisibility(View.VISIBLE);

                holder.serviceBtnFirstTv.setTextColor(Color.parseColor("#0E6BE2"));
                holder.serviceBtnFirstTv.setBackgroundResource(R.drawable.blue_hollow_rectangle);
                holder.serviceBtnSecondTv.setBackgroundResource(R.drawable.gray_hollow_rectangle);

                holder.serviceBtnFirstTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.query_evaluate));
                holder.serviceBtnSecondTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.query_progress));
                break;
            // Revoked orders get gray status text and, like state 2, offer only the progress
            // query, on the first button.
            case 7:
                holder.stateTv.setTextColor(Color.parseColor("#898989"));
                holder.stateTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.revoked));

                holder.serviceBtnFirstTv.setVisibility(View.VISIBLE);
                holder.serviceBtnSecondTv.setVisibility(View.GONE);

                holder.serviceBtnFirstTv.setTextColor(Color.parseColor("#3F3F3F"));
                holder.serviceBtnFirstTv.setBackgroundResource(R.drawable.gray_hollow_rectangle);

                holder.serviceBtnFirstTv.setText(PuremateApplication.getInstance().getResources().getString(R.string.query_progress));
                break;
            default:
                break;
        }
        // Listeners are replaced on every bind, so the captured item and position belong to the
        // row now shown, not to whatever the recycled view held before. Each case must match the
        // label set above for the same state; changing one without the other sends a click to the
        // wrong action.
        holder.serviceBtnFirstTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnMyAfterSaleClickListener == null) return;
                switch (item.state) {
                    case 1:
                        mOnMyAfterSaleClickListener.onCancel(position, item.serviceId);
                        break;
                    case 2:
                        mOnMyAfterSaleClickListener.onQueryProgress(position,  item.serviceId, item.createTime);
                        break;
                    // States 3 and 4 both show the service-finished label, so both report
                    // onFinish.
                    case 3:
                        mOnMyAfterSaleClickListener.onFinish(position, item.serviceId);
                        break;
                    case 4:
                        mOnMyAfterSaleClickListener.onFinish(position, item.serviceId);
                        break;
                    case 5:
                        mOnMyAfterSaleClickListener.onAddEvaluate(position, item.serviceId);
                        break;
                    case 6:
                        mOnMyAfterSaleClickListener.onExamimeEvaluate(position, item.serviceId);
                        break;
                    case 7:
                        mOnMyAfterSaleClickListener.onQueryProgress(position, item.serviceId, item.createTime);
                        break;
                    default:
                        break;
                }
            }
        });
        holder.serviceBtnSecondTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnMyAfterSaleClickListener == null) return;
                // States 2 and 7 have no case because this button is hidden in those states.
                switch (item.state){
                    case 1:
                        mOnMyAfterSaleClickListener.onQueryProgress(position,  item.serviceId, item.createTime);
                        break;
                    case 3:
                        mOnMyAfterSaleClickListener.onQueryProgress(position,  item.serviceId, item.createTime);
                        break;
                    case 4:
                        mOnMyAfterSaleClickListener.onQueryProgress(position,  item.serviceId, item.createTime);
                        break;
                    case 5:
                        mOnMyAfterSaleClickListener.onQueryProgress(position,  item.serviceId, item.createTime);
                        break;
                    case 6:
                        mOnMyAfterSaleClickListener.onQueryProgress(position,  item.serviceId, item.createTime);
                        break;
                    default:
                        break;
                }
            }
        });

        return view;
    }

    private static class ViewHolder {
        public ImageView deviceIv;//设备图标
        public TextView serviceIdTv;//工单ID
        public TextView acNameTv;//设备名称
        public TextView applicationTimeTv;//报修时间
        public TextView stateTv;//工单状态
        public TextView serviceBtnFirstTv;//撤销工单、服务完成、添加评价、查询评价、查询进度
        public TextView serviceBtnSecondTv;//查询进度
    }
}
