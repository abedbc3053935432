/*
 * Covers the S1 connection flow in two tests. The first checks what MyApplication holds after
 * Host.connect, then the scanner page's guards while connected, then the teardown when the row's
 * button is pressed again. The second uses a sensor whose serial number stays empty, connects by
 * hand from the scanner list, and checks that the failure leaves no device, no connection and page
 * 0.
 */
package com.calvirio.blelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.Button;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import cn.wandersnail.ble.ConnectionState;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;

import com.calvirio.blelink.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectReadsTheTenValuesOpensTheDevicePageAndASecondPressDisconnects() throws Exception {
        S1Sensor sensor = new S1Sensor("S1_A1B2", "AA:BB:CC:00:00:01");
        // A second sensor gives the scanner list a row that is not connected.
        new S1Sensor("DMT_S1_C3D4", "AA:BB:CC:00:00:02").advertise(-80);
        MainActivity activity = Host.connect(sensor);

        MyApplication app = MyApplication.getInstance();
        // The ten values are battery, old ADC and ADB, major, minor, manufacturer, model,
        // hardware, firmware and serial number.
        assertEquals(30, app.getBetary());
        assertArrayEquals(new byte[]{0x01, 0x10}, app.getAdcOld());
        assertArrayEquals(new byte[]{0x01, 0x20}, app.getAdbOld());
        assertArrayEquals(new byte[]{0x00, 0x01}, app.getMajor());
        assertArrayEquals(new byte[]{0x00, 0x02}, app.getMinor());
        assertEquals("Calvirio", new String(app.getManufacturer()));
        assertEquals("S1", new String(app.getModel()));
        assertEquals("H1.0", new String(app.getHardware()));
        assertEquals("F2.1", new String(app.getFirmware()));
        assertEquals("SN0001", new String(app.getSerialNumber()));
        assertEquals(S1Sensor.S1_SERVICE, app.getService());
        assertEquals(S1Sensor.ADC, app.getCharacteristicAdc());
        assertEquals(S1Sensor.MINOR, app.getCharacteristicAd9());
        assertEquals(ConnectionState.SERVICE_DISCOVERED, app.getDevice().getConnectionState());
        // The connection's MTU must have been raised to 503.
        assertEquals(503, EasyBLE.getInstance().getConnection(app.getDevice()).getMtu());

        // One connection at a time: the other sensor and a new scan are refused.
        Host.showPage(activity, 0);
        ListView list = activity.findViewById(R.id.lv);
        // Row 0 is the connected sensor, whose button now reads disconnect.
        Button connected = list.getChildAt(0).findViewById(R.id.ib_connect);
        assertEquals(activity.getString(R.string.disconnect), connected.getText().toString());
        // Connecting a second row and starting a rescan are both refused with the same
        // needdisconnect toast.
        list.getChildAt(1).findViewById(R.id.ib_connect).performClick();
        assertEquals(activity.getString(R.string.needdisconnect), Host.toast());
        activity.findViewById(R.id.ib_refresh).performClick();
        assertEquals(activity.getString(R.string.needdisconnect), Host.toast());

        connected.performClick();
        assertEquals(activity.getString(R.string.disconnecting), Host.toast());
        // The toast comes at once; the button text changes back only when the disconnect
        // completes.
        Host.waitUntil(() -> connected.getText().toString().equals(activity.getString(R.string.connect)), 5000);
        assertEquals(ConnectionState.DISCONNECTED, app.getDevice().getConnectionState());
        // EasyBLE no longer keeps a connection for the device.
        assertNull(EasyBLE.getInstance().getConnection(app.getDevice()));
    }

    @Test
    public void aSensorThatNeverGivesAllTenValuesFailsAfterThirtyChecks() throws Exception {
        // An empty serial number leaves one of the ten values missing.
        S1Sensor sensor = new S1Sensor("S1_A1B2", "AA:BB:CC:00:00:01").text(S1Sensor.SERIAL, "");
        // Same order as in AppStart: prepare, advertise, launch. The connect button is pressed by
        // hand below.
        Host.prepare();
        sensor.advertise(-50);
        MainActivity activity = Host.launch();
        ListView list = activity.findViewById(R.id.lv);
        Host.waitUntil(() -> list.getChildCount() > 0, 5000);
        list.getChildAt(0).findViewById(R.id.ib_connect).performClick();

        // Waits up to 40000 ms for the connectfailed toast.
        Host.waitUntil(() -> activity.getString(R.string.connectfailed).equals(Host.toast()), 40000);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertNull(MyApplication.getInstance().getDevice());
        // The list's items are Device objects, and this one keeps no EasyBLE connection.
        assertNull(EasyBLE.getInstance().getConnection((Device) list.getItemAtPosition(0)));
    }
}
