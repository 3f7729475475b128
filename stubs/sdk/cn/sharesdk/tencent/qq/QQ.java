// Stand-in for ShareSDK's QQ platform cn.sharesdk.tencent.qq.QQ.
package cn.sharesdk.tencent.qq;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

    public static final String NAME = "QQ";

    public QQ(Context context) {
        super(context, NAME);
    }

    @Override
    protected HashMap<String, Object> userMap() {
        HashMap<String, Object> map = super.userMap();
        map.put("figureurl_qq_2", getDb().getUserIcon());
        return map;
    }
}
