/*
 * Two Robolectric tests of the calibrate page. Each connects an S1Sensor through Host and opens
 * page 2. The first runs both calibration steps and checks the bytes written; the second checks a
 * refused write, then a start with no connection.
 */
package com.calvirio.blelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.calvirio.blelink.logview.LogView;
import com.calvirio.blelink.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrateTest {

    @Test
    public void twoStepsWriteAdcThenAdbAroundTheNotifiedByte() throws Exception {
        S1Sensor sensor = new S1Sensor("S1_A1B2", "AA:BB:CC:00:00:01");
        MainActivity activity = Host.connect(sensor);
        // The sensor reports 0x50 on ADD before calibration starts.
        sensor.notify(S1Sensor.ADD, 0x00, 0x50);
        Host.showPage(activity, 2);
        TextView tip = activity.findViewById(R.id.tvTip);
        View start = activity.findViewById(R.id.btnDoCalibrate);

        start.performClick();
        Host.waitUntil(() -> tip.getText().toString().equals(activity.getString(R.string.keepnear)), 10000);
        // Step one writes 0x01, then the notified byte minus 2 (0x4E), to ADC.
        assertArrayEquals(new byte[]{0x01, 0x4E}, sensor.value(S1Sensor.ADC));

        start.performClick();
        Host.waitUntil(() -> tip.getText().toString().equals(activity.getString(R.string.calibrateok)), 10000);
        // Step two writes 0x01, then the notified byte plus 2 (0x52), to ADB.
        assertArrayEquals(new byte[]{0x01, 0x52}, sensor.value(S1Sensor.ADB));
        Host.pass(100);
        // After a successful calibration, the start button is hidden.
        assertEquals(View.INVISIBLE, start.getVisibility());
    }

    @Test
    public void aRefusedWriteFailsAndNoConnectionIsRefused() throws Exception {
        S1Sensor sensor = new S1Sensor("S1_A1B2", "AA:BB:CC:00:00:01");
        MainActivity activity = Host.connect(sensor);
        sensor.refuseWrites(133);
        Host.showPage(activity, 2);
        TextView tip = activity.findViewById(R.id.tvTip);
        // LogView is shared by all tests, so the count is read first and only the increase is
        // checked.
        int failed = LogView.getInstance().getSendFailPacks();

        activity.findViewById(R.id.btnDoCalibrate).performClick();
        Host.waitUntil(() -> tip.getText().toString().equals(activity.getString(R.string.calibratefail)), 10000);
        // The refused write counts as exactly one failed packet.
        assertEquals(failed + 1, LogView.getInstance().getSendFailPacks());

        Host.showPage(activity, 1);
        activity.findViewById(R.id.btn_disconnect).performClick();
        // Lets 3500 ms pass after the disconnect before calibration is tried again.
        Host.pass(3500);
        Host.showPage(activity, 2);
        activity.findViewById(R.id.btnDoCalibrate).performClick();
        assertEquals(activity.getString(R.string.noconnect), Host.toast());
    }
}
