/*
 * Launches the app from its manifest's launcher entry under Robolectric and lets the main looper
 * run. It then prints the visible view tree to standard output and renders the window into
 * target/start.png. launch builds the entry activity, print walks the views depth-first, and start
 * joins the two and writes the image.
 */
package com.pelralia.iotree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users would, under Robolectric: the launcher activity from the manifest, with
 * the stand-in cloud on loopback. Prints what the screen shows and saves it to target/start.png.
 * Not part of the test run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity top = launch();
        System.out.println("== screen: " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView(), "");
        View root = top.getWindow().getDecorView();
        // setup has already laid out the decor view, so its width and height give the whole
        // window. createBitmap throws if either of them is zero.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== saved target/start.png");
    }

    /** Starts the launcher activity and lets the splash run; returns the activity on top. */
    static Activity launch() throws Exception {
        // The intent comes from the manifest's launcher activity, so this follows whichever screen
        // the app declares as its entry. A manifest without one yields null, and the getComponent
        // call below then fails.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // This idles three seconds of simulated time so that delayed posts run. The method still
        // returns the activity it launched, even if that activity has since started another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    private static void print(View v, String indent) {
        // A view that is invisible or gone is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's resource package (top byte 0x7f) are looked up. Framework ids and
        // ids set in code get an empty name, so getResourceEntryName never sees an id it cannot
        // resolve.
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f
                ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Views with neither a name nor text are not printed, but their children still are, two
        // spaces deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
