/*
 * Opens one activity under Robolectric with native graphics and reports what it shows. launch
 * resolves the class name, drives the activity through creation, start, resume and into a visible
 * window, and then reads the results in three steps. First print walks the decor view tree
 * recursively. Then the queue of services the application started is drained. Last, the decor view
 * is drawn into a bitmap that is saved as a PNG.
 */
package com.lanritec.PegaTag;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: opens an activity as the launcher would (-Dlaunch.activity=class,
 * the manifest's launcher activity by default), prints its visible views and the services it started, and writes a
 * PNG of the screen (-Dlaunch.png=file, target/<activity>.png by default).
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The default class name comes from the manifest's launch intent for the package, so it
        // must declare a launcher activity unless launch.activity is given.
        String name = System.getProperty("launch.activity", app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setup runs onCreate, onStart, onPostCreate and onResume. visible() attaches the window,
        // so the views get laid out with a size that can be drawn.
        Activity activity = Robolectric.buildActivity(cls).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + name + " (" + activity.getTitle() + ")");
        print(root, "  ");
        Intent service;
        // getNextStartedService removes each intent it returns, so each started service prints
        // once and the loop ends on null.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("Started service " + service.getComponent().getClassName());
        }
        File png = new File(System.getProperty("launch.png", "target/" + cls.getSimpleName() + ".png"));
        // The bitmap takes the laid-out size of the decor view. createBitmap throws if the width
        // or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        // Only ids above 0xffffff are looked up as resource entry names (e.g. 0x7f0a0012). Smaller
        // generated ids and NO_ID (-1) print as empty.
        String id = view.getId() > 0xffffff ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Subclasses of TextView, such as Button and EditText, also print their text.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + " " + r.toShortString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of the tree is indented two more spaces.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
