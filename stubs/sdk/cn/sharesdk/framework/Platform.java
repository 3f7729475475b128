// Stand-in for ShareSDK's cn.sharesdk.framework.Platform: sign-in (showUser) and share complete
// asynchronously on the main thread; the signed-in user lives in PlatformDb on the phone.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class Platform {

    private static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_SHARE = 9;
    private static final int SHARE_IMAGE = 2;

    private final String name;
    private final PlatformDb db;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlatformActionListener listener;

    protected Platform(Context context, String name) {
        this.name = name;
        this.db = new PlatformDb(context, name);
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** The stand-in itself plays the platform's client app. */
    public boolean isClientValid() {
        return true;
    }

    public boolean isValid() {
        return db.isValid();
    }

    public void removeAccount() {
        db.removeAccount();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Without a separate client app, SSO and web sign-in are the same here. */
    public void SSOSetting(boolean disabled) {
    }

    public void showUser(String account) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Signs in at once with a user made up in PlatformDb and never reports onError or
                // onCancel, where the real platform asks the user to authorise and can fail or be
                // cancelled.
                db.authorize();
                if (listener != null) {
                    listener.onComplete(Platform.this, ACTION_USER_INFOR, userMap());
                }
            }
        });
    }

    public void share(final ShareParams sp) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sp.shareType == SHARE_IMAGE
                        && (TextUtils.isEmpty(sp.imagePath) || !new File(sp.imagePath).exists())) {
                    if (listener != null) {
                        listener.onError(Platform.this, ACTION_SHARE, new FileNotFoundException(sp.imagePath));
                    }
                    return;
                }
                // Nothing is sent: apart from a missing image, every share is only logged and
                // reported complete with an empty map, and onCancel never comes.
                Log.d("ShareSDK", name + " shared \"" + sp.title + "\" " + sp.text + " " + sp.imagePath
                        + " " + sp.titleUrl + " " + sp.site + " " + sp.siteUrl);
                if (listener != null) {
                    listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                }
            }
        });
    }

    protected HashMap<String, Object> userMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("nickname", db.getUserName());
        map.put("gender", db.getUserGender());
        return map;
    }

    public static class ShareParams {
        private String title;
        private String titleUrl;
        private String text;
        private String imagePath;
        private String site;
        private String siteUrl;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
