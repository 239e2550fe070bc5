package com.dalvavik.imood;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.database.IMoodDatabase;
import com.dalvavik.imood.ui.HomeActivity;
import com.dalvavik.imood.utils.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does: the launcher activity first, then each screen from the intent the
 * previous one started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The app's singletons outlive a test's application, so each test starts without them. */
    @Before
    public void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {IMoodDataManager.class, IMoodDatabase.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Launches AppLauncher, lets its splash task end and opens the HomeActivity it starts. */
    protected HomeActivity startApp() {
        final AppLauncher launcher = Robolectric.buildActivity(AppLauncher.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return launcher.isFinishing();
            }
        });
        return next(launcher, HomeActivity.class);
    }

    /** Opens the activity that from started last, which must be of the given class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the middle of a mood level's bar (the ten bars fill the CaptureView inside a 10dp padding). */
    protected static void tapBar(View capture, int level) {
        idle();
        float pad = Utils.getPixelSize(capture.getContext(), 10);
        float x = capture.getWidth() / 2f, y = pad + (level + 0.5f) * (capture.getHeight() - 2 * pad) / 10;
        long time = SystemClock.uptimeMillis();
        capture.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
