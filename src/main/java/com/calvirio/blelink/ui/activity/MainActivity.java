/*
 * Puts the four fragments in a ViewPager and keeps a row of tab views in step with it. Tab clicks
 * and the "action.fragment" broadcast both change the pager's page, and onPageSelected recolours
 * the tabs, so every route to a page passes through that one listener. The receiver is registered
 * in onCreate and unregistered in onDestroy. onCreate ends by asking for any Bluetooth permissions
 * that are not yet granted.
 */
package com.calvirio.blelink.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvirio.blelink.R;
import com.calvirio.blelink.ui.fragment.FragmentCalibrate;
import com.calvirio.blelink.ui.fragment.FragmentDevice;
import com.calvirio.blelink.ui.fragment.FragmentScanner;
import com.calvirio.blelink.ui.fragment.FragmentSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the four pages (Scanner 0, Device 1, Calibrate 2, Settings 3) in a ViewPager with a tab bar. The
 * pages ask for another page with the "action.fragment" broadcast (int extra "fragment").
 */
public class MainActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private LinearLayout mTabBar;

    private final BroadcastReceiver mFragmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without the extra, the page is 0, the scanner.
            mViewPager.setCurrentItem(intent.getIntExtra("fragment", 0));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // One instance per page, created once per onCreate; getItem returns these same objects.
        final Fragment[] pages = {new FragmentScanner(), new FragmentDevice(), new FragmentCalibrate(), new FragmentSettings()};
        mViewPager = findViewById(R.id.viewPager);
        // The pages keep their views and state while another page is shown.
        mViewPager.setOffscreenPageLimit(pages.length - 1);
        // The pages refresh themselves in setUserVisibleHint.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });

        mTabBar = findViewById(R.id.tabBar);
        // Tab child i opens page i, so the tab bar needs one child per page, in page order.
        for (int i = 0; i < mTabBar.getChildCount(); i++) {
            final int page = i;
            mTabBar.getChildAt(i).setOnClickListener(v -> mViewPager.setCurrentItem(page));
        }
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // onPageSelected does not fire for the page shown first, so the first tab is coloured
        // here.
        selectTab(0);

        // Registered after mViewPager is set, so onReceive never sees it as null.
        registerReceiver(mFragmentReceiver, new IntentFilter("action.fragment"));
        requestBlePermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mFragmentReceiver);
    }

    private void selectTab(int position) {
        // Every tab child must be a TextView, or the cast throws.
        for (int i = 0; i < mTabBar.getChildCount(); i++) {
            ((TextView) mTabBar.getChildAt(i)).setTextColor(ContextCompat.getColor(this,
                    i == position ? R.color.titleColorSelected : R.color.titleColor));
        }
    }

    /**
     * Asks for the Bluetooth permissions of the manifest that this Android version needs and are not granted.
     */
    private void requestBlePermissions() {
        // From API 31 (S), Bluetooth scanning and connecting need the runtime permissions
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT; fine location is asked for on every version.
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Only the missing permissions are requested, so no dialog appears once all are
            // granted; 1 is the request code.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }
}
