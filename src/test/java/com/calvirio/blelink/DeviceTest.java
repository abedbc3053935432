/*
 * Tests the device page after Host.connect: battery text and icon, the GIF driven by metal
 * notifications, the calibrate icon driven by click notifications, and the disconnect that returns
 * to the scanner page. Two helpers read state the views do not expose. gifTime draws the
 * GifImageView and asks its ShadowMovie for the time that was set. resource gives the resource id
 * that an ImageView's drawable, or another view's background, was loaded from.
 */
package com.calvirio.blelink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvirio.blelink.gif.GifImageView;
import com.calvirio.blelink.gif.ShadowMovie;
import com.calvirio.blelink.logview.LogView;
import com.calvirio.blelink.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /** The GIF time drawn now: 0 is its first frame (metal away), its duration the last (metal near). */
    private static int gifTime(GifImageView gif) {
        // onDraw sets the Movie's time only while drawing, so the view is drawn into a throwaway
        // bitmap of its own size. A view that has not been laid out, with width or height 0, makes
        // createBitmap throw.
        gif.draw(new Canvas(Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888)));
        // Reads the private field mMovie by name, so renaming that field breaks this helper.
        ShadowMovie movie = Shadow.extract(ReflectionHelpers.getField(gif, "mMovie"));
        return movie.getTime();
    }

    private static int resource(View view) {
        return view instanceof ImageView ? shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()
                : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void devicePageShowsBatteryMetalAndClickStateAndDisconnects() throws Exception {
        S1Sensor sensor = new S1Sensor("S1_A1B2", "AA:BB:CC:00:00:01");
        MainActivity activity = Host.connect(sensor);
        TextView battery = activity.findViewById(R.id.txBetary);
        Host.waitUntil(() -> "50%".equals(battery.getText().toString()), 5000);
        assertEquals(R.mipmap.icon_betary_half, resource(activity.findViewById(R.id.ivBetary)));

        GifImageView gif = activity.findViewById(R.id.gif);
        // Before any metal notification, the GIF shows time 0.
        assertEquals(0, gifTime(gif));
        sensor.notify(S1Sensor.METAL, 1);
        Host.pass(1200);
        // 1200 ms is longer than the 1000 ms play, so the forward play has ended on its last
        // frame.
        assertEquals(1000, gifTime(gif));
        sensor.notify(S1Sensor.METAL, 0);
        Host.pass(1200);
        // After metal 0 has had its 1200 ms, the GIF is back at time 0.
        assertEquals(0, gifTime(gif));

        View click = activity.findViewById(R.id.btn_calibrate);
        sensor.notify(S1Sensor.CLICK, 1);
        Host.pass(100);
        assertEquals(R.mipmap.icon_calibrate_on, resource(click));
        sensor.notify(S1Sensor.CLICK, 0);
        Host.pass(100);
        assertEquals(R.mipmap.icon_calibrate_off, resource(click));

        activity.findViewById(R.id.btn_disconnect).performClick();
        assertEquals(activity.getString(R.string.disconnected), Host.toast());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        Host.waitUntil(() -> pager.getCurrentItem() == 0, 5000);
        // Disconnecting also empties the shared LogView.
        assertEquals(0, LogView.getInstance().getItemCount());
    }

    @Test
    public void leavingDuringTheDisconnectPauseStillAsksForTheScannerPage() throws Exception {
        MainActivity activity = Host.connect(new S1Sensor("S1_A1B2", "AA:BB:CC:00:00:01"));
        activity.findViewById(R.id.btn_disconnect).performClick();
        Host.leave(activity);
        // The activity is gone, so the broadcast is looked for among the application's sent
        // intents. The default -1 keeps an intent without the extra from counting as page 0.
        Host.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "action.fragment".equals(i.getAction()) && i.getIntExtra("fragment", -1) == 0), 10000);
    }

    @Test
    public void batteryIsShownInFiveBuckets() throws Exception {
        MainActivity activity = Host.connect(new S1Sensor("S1_A1B2", "AA:BB:CC:00:00:01"));
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The pager's adapter returns the fragment instance created in MainActivity.onCreate,
        // which is the one whose views are shown.
        Fragment device = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        TextView battery = activity.findViewById(R.id.txBetary);
        // Each row holds the battery level, the expected text and the expected icon: 5 shows 5%, 6
        // shows 25%, 75 shows 75%, and 76 shows 100%. The fifth bucket, the half icon at 50%, is
        // checked in the first test.
        int[][] buckets = {{5, 5, R.mipmap.icon_betary_less}, {6, 25, R.mipmap.icon_betary_onefouth},
                {75, 75, R.mipmap.icon_betary_thirdfouth}, {76, 100, R.mipmap.icon_betary_full}};
        for (int[] bucket : buckets) {
            MyApplication.getInstance().setBetary(bucket[0]);
            // Pages refresh in setUserVisibleHint, so calling it redraws the battery after the new
            // level is set.
            device.setUserVisibleHint(true);
            Host.waitUntil(() -> battery.getText().toString().equals(bucket[1] + "%"), 5000);
            assertEquals(bucket[2], resource(activity.findViewById(R.id.ivBetary)));
        }
    }
}
