/*
 * Runs a full app launch under Robolectric with native graphics, so drawing into a Bitmap yields
 * real pixels for the PNGs. Three devices advertise before launch, and the test waits for the
 * scanner list. It then switches through the pages without animation, prints each page's visible
 * texts, and draws the decor view to a file. The scanner list must hold exactly the two S1
 * sensors, both after the first scan and after paging.
 */
package com.calvirio.blelink;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvirio.blelink.ui.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README: mvn -B test -Dtest=AppStart): two S1 sensors and one other
 * device advertise, the launcher activity opens, and each of the four pages is printed as text and saved
 * as target/screens/page-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.prepare();
        // Two S1 sensors under two name forms, advertising at -48 and -71. The third device has
        // another name and must not appear in the list.
        new S1Sensor("S1_A1B2", "AA:BB:CC:00:00:01").advertise(-48);
        new S1Sensor("DMT_S1_C3D4", "AA:BB:CC:00:00:02").advertise(-71);
        S1Sensor.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:00:03"), "Mi Band 4", -40);

        MainActivity activity = Host.launch();
        ListView list = activity.findViewById(R.id.lv);
        // Waits up to 5000 ms for both rows; listing the third device would make the count three.
        Host.waitUntil(() -> list.getCount() == 2, 5000);

        ViewPager pager = activity.findViewById(R.id.viewPager);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int page = 0; page < 4; page++) {
            // Passing false switches pages without a scroll animation.
            pager.setCurrentItem(page, false);
            Host.pass(700);
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("page " + page + ":" + texts);
            // The qualifiers give a 720 by 1280 px screen (360 by 640 dp at xhdpi), and the bitmap
            // takes the decor view's size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream os = new FileOutputStream(new File(dir, "page-" + page + ".png"))) {
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
        assertEquals(2, list.getCount());
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Pages kept alive off screen still belong to the window; the visible-rect check keeps
        // their texts out of the current page's dump.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // Walks the views depth-first in child order and writes only non-empty texts, each as "
        // [text]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
