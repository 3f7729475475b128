/*
 * Callback for toggling an expandable area; it receives the new shown state and the item's
 * position.
 */
package com.pelralia.iotree.listener;

public interface OnClickExpendAreaListener {
   /**
    * 点击展开或收起区域时调用
    * @param showFlag
    * @param position
    */
	public void onExpending(boolean showFlag,int position);
}
