// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: hands out the stand-in platforms.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private static Context appContext;

    public static void initSDK(Context context) {
        // Only keeps the application context; no app key or platform settings are read, unlike the
        // real initSDK.
        appContext = context.getApplicationContext();
    }

    public static Platform getPlatform(String name) {
        if (QQ.NAME.equals(name)) {
            return new QQ(appContext);
        } else if (QZone.NAME.equals(name)) {
            return new QZone(appContext);
        } else if (Wechat.NAME.equals(name)) {
            return new Wechat(appContext);
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments(appContext);
        }
        return null;
    }

    public static void logDemoEvent(int event, Platform platform) {
        Log.d("ShareSDK", "event " + event + " on " + (platform != null ? platform.getName() : null));
    }
}
