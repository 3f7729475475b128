// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb: the signed-in user of one platform,
// kept in SharedPreferences. The user id is made once per phone and platform and kept.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class PlatformDb {

    private final Context context;
    private final String platformName;

    PlatformDb(Context context, String platformName) {
        this.context = context;
        this.platformName = platformName;
    }

    public String getUserId() {
        return prefs().getString("userId", "");
    }

    public String getUserName() {
        return prefs().getString("userName", "");
    }

    public String getUserIcon() {
        return prefs().getString("userIcon", "");
    }

    public String getUserGender() {
        return prefs().getString("userGender", "");
    }

    boolean isValid() {
        return prefs().contains("token");
    }

    void removeAccount() {
        SharedPreferences p = prefs();
        String stableId = p.getString("stableId", null);
        // Keeps stableId, so a later sign-in brings back the same made-up user, while the real
        // removeAccount drops the stored account.
        p.edit().clear().putString("stableId", stableId).apply();
    }

    void authorize() {
        SharedPreferences p = prefs();
        String id = p.getString("stableId", null);
        if (id == null) {
            // The id is a random upper-case hex UUID, not the platform's, and the gender follows
            // the parity of the hash of platform name plus id.
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }
        String gender = ((platformName + id).hashCode() & 1) == 0 ? "m" : "f";
        p.edit().putString("stableId", id)
                .putString("userId", id)
                .putString("userName", platformName + "_" + id.substring(0, 6))
                .putString("userGender", gender)
                .putString("userIcon", makeIcon(id))
                .putString("token", UUID.randomUUID().toString())
                .apply();
    }

    /** Writes a plain avatar (one colour from the id) and returns its file:// address. */
    private String makeIcon(String id) {
        File file = new File(context.getFilesDir(), "sharesdk_" + platformName + "_" + id + ".png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF000000 | id.hashCode());
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return "";
            } finally {
                bitmap.recycle();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return Uri.fromFile(file).toString();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
    }
}
