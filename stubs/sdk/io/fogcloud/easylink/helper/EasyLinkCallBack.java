// Stand-in for the fog EasyLink SDK's io.fogcloud.easylink.helper.EasyLinkCallBack.
package io.fogcloud.easylink.helper;

public interface EasyLinkCallBack {

    void onSuccess(int code, String message);

    void onFailure(int code, String message);
}
