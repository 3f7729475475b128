/*
 * One user in a share list, with a time string and a selection flag.
 */
package com.pelralia.iotree.domain;

public class ShareDataUserInfo {
    public String username;
    public String time;
    public boolean isChecked;
}
