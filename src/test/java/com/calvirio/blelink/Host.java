package com.calvirio.blelink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.calvirio.blelink.ui.activity.MainActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The host's part (Robolectric plays the phone): permissions, Bluetooth on, the launcher, time passing. */
public final class Host {
    private static final Map<Activity, ActivityController<? extends Activity>> started = new HashMap<>();

    private Host() {
    }

    /** Grants the permissions the app asks for and turns Bluetooth on, as the user would. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Starts the activity that the manifest names as the launcher, with the launcher's intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return start(launcher, intent);
    }

    /** Starts an activity with this intent, as the system does. */
    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        started.put(controller.get(), controller);
        return controller.get();
    }

    /** The user leaves a started activity: it pauses, stops and is destroyed. */
    public static void leave(Activity activity) {
        started.remove(activity).pause().stop().destroy();
    }

    /** Starts the app with the sensor advertising, presses its row's connect button and waits for the Device page. */
    public static MainActivity connect(S1Sensor sensor) throws Exception {
        prepare();
        sensor.advertise(-50);
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.lv);
        waitUntil(() -> list.getChildCount() > 0, 5000);
        list.getChildAt(0).findViewById(R.id.ib_connect).performClick();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        waitUntil(() -> pager.getCurrentItem() == 1, 10000);
        return activity;
    }

    /** Shows a page with its tab, as the user does, and lets it refresh. */
    public static void showPage(Activity activity, int page) throws InterruptedException {
        ((ViewGroup) activity.findViewById(R.id.tabBar)).getChildAt(page).performClick();
        pass(700);
    }

    /** The text of the latest toast. */
    public static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Lets real time pass, and the host's clock with it, running the main thread's work, until done holds.
     * The app's own threads sleep in real time, its handlers wait on the host's clock.
     */
    public static void waitUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long hostStart = SystemClock.uptimeMillis();
        while (true) {
            long lag = hostStart + System.currentTimeMillis() - start - SystemClock.uptimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(lag, 0)));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() - start > timeoutMillis) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            Thread.sleep(10);
        }
    }

    /** Lets time pass until get gives something, and gives it. */
    public static <T> T waitFor(Supplier<T> get, long timeoutMillis) throws InterruptedException {
        Object[] got = new Object[1];
        waitUntil(() -> (got[0] = get.get()) != null, timeoutMillis);
        @SuppressWarnings("unchecked")
        T result = (T) got[0];
        return result;
    }

    /** Lets this much time pass. */
    public static void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
    }
}
