package com.pelralia.iotree.listener;

/**  
 * 处理我的售后界面的点击事件  
 */
public interface OnMyAfterSaleClickListener {
/**
 * 查询进度点击事件
 * @param position
 * @param serviceId
 * @param createTime
 */
public void onQueryProgress(int position,String serviceId,String createTime);
	
/**
 * 添加评价点击事件
 * @param position
 * @param serviceId
 */
public void onAddEvaluate(int position,String serviceId);
	
/**
 * 评价查看点击事件
 * @param position
 * @param serviceId
 */
public void onExamimeEvaluate(int position,String serviceId);

/**
 * 完成按钮事件
 * @param position
 * @param serviceId
 */
public void onFinish(int position,String serviceId);

/**
 * 取消按钮事件
 * @param position
 * @param serviceId
 */
public void onCancel(int position,String serviceId);


}
