/*
 * Checks the launcher's start-up: EasyBLE is initialised, the scan and connect permissions are
 * requested, and the pager holds the Scanner, Device, Calibrate and Settings pages, which tab
 * clicks and an action.fragment broadcast switch between. A second test leaves a started
 * MainActivity and checks that its pages no longer hear scan events.
 */
package com.calvirio.blelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.EventObserver;

import com.calvirio.blelink.ui.activity.MainActivity;
import com.calvirio.blelink.ui.fragment.FragmentCalibrate;
import com.calvirio.blelink.ui.fragment.FragmentDevice;
import com.calvirio.blelink.ui.fragment.FragmentScanner;
import com.calvirio.blelink.ui.fragment.FragmentSettings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsFourPagesSwitchedByTabsAndBroadcastAndAsksForPermissions() throws Exception {
        MainActivity activity = Host.launch();
        assertTrue(EasyBLE.getInstance().isInitialized());
        // Host.prepare is not called, so nothing is granted and the launch's request has to name
        // both.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)));

        ViewPager pager = activity.findViewById(R.id.viewPager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(4, pages.getCount());
        assertTrue(pages.getItem(0) instanceof FragmentScanner);
        assertTrue(pages.getItem(1) instanceof FragmentDevice);
        assertTrue(pages.getItem(2) instanceof FragmentCalibrate);
        assertTrue(pages.getItem(3) instanceof FragmentSettings);
        assertEquals(0, pager.getCurrentItem());

        ((ViewGroup) activity.findViewById(R.id.tabBar)).getChildAt(3).performClick();
        // Tab index 3 selects pager page 3.
        assertEquals(3, pager.getCurrentItem());

        activity.sendBroadcast(new Intent("action.fragment").putExtra("fragment", 1));
        // The broadcast is delivered through the main looper, so the page changes only after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void leftPagesHearNoMoreFromTheBluetoothLibrary() throws Exception {
        Host.prepare();
        MainActivity left = Host.launch();
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) left.findViewById(R.id.viewPager)).getAdapter();
        ListView leftList = left.findViewById(R.id.lv);
        Host.leave(left);
        // Each page is cast to EventObserver; after leave, none of them is still registered with
        // EasyBLE.
        for (int i = 0; i < pages.getCount(); i++) {
            assertFalse(EasyBLE.getInstance().isObserverRegistered((EventObserver) pages.getItem(i)));
        }

        new S1Sensor("S1_A1B2", "AA:BB:CC:00:00:01").advertise(-50);
        ListView list = Host.launch().findViewById(R.id.lv);
        Host.waitUntil(() -> list.getChildCount() > 0, 5000);
        // The new activity's list fills from the advertisement while the left activity's adapter
        // stays empty, so its page heard nothing.
        assertEquals(0, leftList.getAdapter().getCount());
    }
}
