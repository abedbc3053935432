/*
 * Checks the scanner page: which advertised names are listed and in what order, the empty view and
 * the refresh icon around the scan period, how often a row's RSSI and interval refresh, and the
 * toasts for missing scan or connect permission. Advertisements go through S1Sensor.advertise, so
 * both running and later scans hear them.
 */
package com.calvirio.blelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;

import com.calvirio.blelink.ui.activity.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private static void advertise(String name, String address, int rssi) {
        S1Sensor.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), name, rssi);
    }

    /**
     * Joins the names of the adapter's Device items in list order, so the string also checks
     * sorting.
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((Device) list.getItemAtPosition(i)).getName()).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * The drawable's source resource id tells the stop icon, shown while scanning, from the scan
     * icon.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void listsOnlyS1NamesStrongestFirstUntilTheScanPeriodEnds() throws Exception {
        Host.prepare();
        MainActivity activity = Host.launch();
        ListView list = activity.findViewById(R.id.lv);
        View empty = activity.findViewById(R.id.layoutEmpty);
        View refresh = activity.findViewById(R.id.ib_refresh);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(R.mipmap.stop, background(refresh));

        advertise("DMT_S1_C3D4", "AA:BB:CC:00:00:01", -71);
        advertise("S1_A", "AA:BB:CC:00:00:02", -48);
        advertise("S1_ABCDEFG", "AA:BB:CC:00:00:03", -60);
        advertise("S2_A", "AA:BB:CC:00:00:04", -30);
        advertise("S1", "AA:BB:CC:00:00:05", -30);
        advertise("DMT_S2_X", "AA:BB:CC:00:00:06", -30);
        advertise("Mi Band 4", "AA:BB:CC:00:00:07", -30);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the S1_ and DMT_S1_ names are expected: bare S1, the S2 names and Mi Band are
        // dropped, and the rest sort by RSSI: -48, -60, -71.
        assertEquals("S1_A S1_ABCDEFG DMT_S1_C3D4", names(list));
        assertEquals(View.INVISIBLE, empty.getVisibility());

        // Five seconds of host time ends the scan period, so scanning stops and the icon turns
        // back to scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(!EasyBLE.getInstance().isScanning());
        assertEquals(R.mipmap.scan, background(refresh));

        // The refresh button scans again: the advertisements are heard anew.
        refresh.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EasyBLE.getInstance().isScanning());
        assertEquals(R.mipmap.stop, background(refresh));
        // The same three return because each advertisement was also stored in the shadow scanner's
        // results.
        assertEquals("S1_A S1_ABCDEFG DMT_S1_C3D4", names(list));
    }

    @Test
    public void aRowIsRefreshedAtMostEveryTwoSecondsWithItsInterval() throws Exception {
        Host.prepare();
        MainActivity activity = Host.launch();
        ListView list = activity.findViewById(R.id.lv);
        advertise("S1_A", "AA:BB:CC:00:00:01", -60);
        advertise("S1_B", "AA:BB:CC:00:00:02", -50);
        Host.pass(100);
        assertEquals("S1_B S1_A", names(list));

        // Heard within 2 s of the row's first update, so the row still shows -60; child 1 is S1_A
        // as sorted above.
        advertise("S1_A", "AA:BB:CC:00:00:01", -55);
        Host.pass(100);
        View row = list.getChildAt(1);
        assertEquals("-60 dBm", ((TextView) row.findViewById(R.id.tvRssi)).getText().toString());

        Host.pass(2000);
        advertise("S1_A", "AA:BB:CC:00:00:01", -55);
        Host.pass(100);
        assertEquals("-55 dBm", ((TextView) row.findViewById(R.id.tvRssi)).getText().toString());
        String interval = ((TextView) row.findViewById(R.id.tvMs)).getText().toString();
        // The interval text ends in ms; the number left once that is stripped covers the 2 s that
        // passed since the last update.
        assertTrue(interval, Integer.parseInt(interval.replace("ms", "")) >= 2000);

        advertise("S1_A", "AA:BB:CC:00:00:01", -40);
        Host.pass(2100);
        advertise("S1_A", "AA:BB:CC:00:00:01", -40);
        Host.pass(100);
        // The first -40 falls inside the window and is dropped; the second, 2.1 s later, is
        // applied, and S1_A at -40 now outranks S1_B at -50.
        assertEquals("S1_A S1_B", names(list));
    }

    @Test
    public void scanWithoutPermissionsReportsWhichIsMissing() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Host.launch();
        // Only Bluetooth is on and nothing is granted, so the scan started at launch reports the
        // missing scan permission.
        assertEquals("缺少搜索权限", Host.toast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        EasyBLE.getInstance().startScan();
        // With scan granted, the next missing one, connect, is reported.
        assertEquals("缺少连接权限", Host.toast());
    }
}
