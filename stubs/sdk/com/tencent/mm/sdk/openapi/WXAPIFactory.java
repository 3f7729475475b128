// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory. The stand-in plays an
// installed WeChat client of a supported API level.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.text.TextUtils;

public class WXAPIFactory {

    private static final int CLIENT_API_LEVEL = 0x27000D00;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature is ignored and the API level is fixed, unlike the SDK, which asks the
     * installed WeChat client.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return !TextUtils.isEmpty(registeredAppId);
            }

            @Override
            public int getWXAppSupportAPI() {
                return CLIENT_API_LEVEL;
            }
        };
    }
}
