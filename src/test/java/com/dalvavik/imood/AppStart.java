/*
 * Runs the launch path that startApp follows, but draws each screen reached into a bitmap and
 * writes it as a PNG: the splash first, then home, then the tutorial if home started one.
 */
package com.dalvavik.imood;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.dalvavik.imood.ui.HomeActivity;
import com.dalvavik.imood.ui.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not part of the test run): launches AppLauncher on a phone-sized screen and
 * saves a PNG of each screen reached under target/screens/. Run with: mvn -B test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        final AppLauncher launcher = Robolectric.buildActivity(AppLauncher.class).setup().get();
        save(launcher, "splash");
        // The launcher finishes itself once its splash task ends; waitFor keeps the main looper
        // running until then.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return launcher.isFinishing();
            }
        });
        HomeActivity home = next(launcher, HomeActivity.class);
        save(home, "home");
        // peek leaves the intent in place, so next can still take it to open the tutorial.
        if (shadowOf(home).peekNextStartedActivityForResult() != null) {
            save(next(home, TutorialActivity.class), "tutorial");
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        idle();
        View view = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The view is measured and laid out at the full screen size set by the qualifiers: 360 by
        // 640 dp at xhdpi's density of 2 gives 720 by 1280 pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The screens system property must be set; without it File receives null and throws.
        File dir = new File(System.getProperty("screens"));
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name + ".png").getAbsolutePath());
    }
}
