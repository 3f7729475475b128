/*
 * Single callback that reports which list position was clicked.
 */
package com.pelralia.iotree.listener;

/**  
 * 实现点击方法  
 */
public interface OnMyClickListener {
	public void onClick(int position);
}
