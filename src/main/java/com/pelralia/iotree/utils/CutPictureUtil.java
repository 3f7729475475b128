package com.pelralia.iotree.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelralia.iotree.storage.FileStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CutPictureUtil {

    /**
     * Draws the activity's window into a PNG in FileStorage's icon dir and returns the file name,
     * or null when the window has no size yet or the file cannot be written.
     */
    public static String getIcon(Activity activity) {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String name = "share_" + System.currentTimeMillis() + ".png";
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(new FileStorage().getIconDir(), name));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return name;
        } catch (IOException e) {
            return null;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already written or failed above
                }
            }
        }
    }
}
