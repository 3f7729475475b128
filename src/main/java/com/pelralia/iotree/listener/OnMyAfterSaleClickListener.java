package com.pelralia.iotree.listener;

/**  
 * 处理我的售后界面的点击事件  
 */
public interface OnMyAfterSaleClickListener {
/**
 * 查询进度点击事件
 * @param position
 * @param btnFlag   按钮描述标识
 * @param type
 */
public void onQueryProgress(int position,String btnFlag,String type);
	
/**
 * 添加评价点击事件
 * @param position
 * @param btnFlag   按钮描述标识
 */
public void onAddEvaluate(int position,String btnFlag);
	
/**
 * 评价查看点击事件
 * @param position
 * @param btnFlag   按钮描述标识
 */
public void onExamimeEvaluate(int position,String btnFlag);

/**
 * 完成按钮事件
 * @param position
 * @param btnFlag   按钮描述标识
 */
public void onFinish(int position,String btnFlag);

/**
 * 取消按钮事件
 * @param position
 * @param btnFlag   按钮描述标识
 */
public void onCancel(int position,String btnFlag);


}
