package com.calvirio.blelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.wandersnail.ble.EasyBLE;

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
        assertEquals(3, pager.getCurrentItem());

        activity.sendBroadcast(new Intent("action.fragment").putExtra("fragment", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
    }
}
