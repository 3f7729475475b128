package com.pelralia.iotree.listener;

/**  
 * 处理消息列表的接口回调  
 */
public interface OnMessageActionClickListener {
/**
 * 同意请求
 * @param position
 */
public void onAgreeClick(int position);
/**
 * 拒绝请求
 * @param position
 */
public void onRefuseClick(int position);

/**
 * 删除消息列表记录
 * @param position
 */
public void onDeleteClick(int position);
}
