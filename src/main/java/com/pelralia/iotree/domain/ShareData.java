/*
 * A list of users a device is shared with, plus an isShare code.
 */
package com.pelralia.iotree.domain;

import java.util.List;

public class ShareData {
    public List<ShareDataUserInfo> userInfo;
    public int isShare;
}
