/*
 * Exercises the parameters screen opened from Settings. With a connected sensor it shows the
 * Major, Minor and device-information values read. It writes a valid hex Major to both the sensor
 * and the app, and it rejects bad hex without writing. Without a connection it shows dashes,
 * refuses edits and unregisters from EasyBLE once left. The helpers open the screen, read a row's
 * value and type into the edit dialog.
 */
package com.calvirio.blelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.wandersnail.ble.EasyBLE;

import com.calvirio.blelink.ui.activity.ParamsettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ParamsTest {

    /** Opens the parameters screen from the Settings page's parameter row. */
    private static ParamsettingsActivity open(Activity main) throws Exception {
        Host.showPage(main, 3);
        main.findViewById(R.id.item_param).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ParamsettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Host.start(ParamsettingsActivity.class, intent);
    }

    /** The row's right-hand text. */
    private static String shown(Activity activity, int row) {
        // Each row is a ViewGroup whose second child holds the value text.
        return ((TextView) ((ViewGroup) activity.findViewById(row)).getChildAt(1)).getText().toString();
    }

    /**
     * Depth-first search for the first EditText under view; returns null when there is none, and
     * for a view that is not a group the loop ends at once.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void enter(Activity activity, int row, String text) {
        activity.findViewById(row).performClick();
        // Takes the most recently shown dialog, so it relies on the click just above having opened
        // it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsTheValuesReadAndWritesANewMajor() throws Exception {
        S1Sensor sensor = new S1Sensor("S1_A1B2", "AA:BB:CC:00:00:01");
        ParamsettingsActivity params = open(Host.connect(sensor));
        // Bytes show as space-separated hex pairs: the sensor's 0x00, 0x01 becomes 00 01.
        assertEquals("00 01", shown(params, R.id.item_major));
        assertEquals("00 02", shown(params, R.id.item_minor));
        assertEquals("Calvirio", shown(params, R.id.item_manufacturername));
        assertEquals("S1", shown(params, R.id.item_modelnumber));
        assertEquals("SN0001", shown(params, R.id.item_serialnumber));
        assertEquals("H1.0", shown(params, R.id.item_hardware));
        assertEquals("F2.1", shown(params, R.id.item_firmware));

        enter(params, R.id.item_major, "1A2B");
        // Polls up to 6 s for the success toast, because the write goes through a GATT round trip
        // first.
        Host.waitUntil(() -> params.getString(R.string.modifyok).equals(Host.toast()), 6000);
        assertArrayEquals(new byte[]{0x1A, 0x2B}, sensor.value(S1Sensor.MAJOR));
        assertEquals("1A 2B", shown(params, R.id.item_major));
        assertArrayEquals(new byte[]{0x1A, 0x2B}, MyApplication.getInstance().getMajor());

        // G is not a hex digit, and the empty text has no pairs; both give the same prompt toast.
        enter(params, R.id.item_minor, "12G4");
        assertEquals("请输入十六进制数", Host.toast());
        enter(params, R.id.item_minor, "");
        assertEquals("请输入十六进制数", Host.toast());
        // After 2.5 s the sensor still holds 00 02, so neither rejected entry was written.
        Host.pass(2500);
        assertArrayEquals(new byte[]{0x00, 0x02}, sensor.value(S1Sensor.MINOR));

        // The back button finishes the screen.
        params.findViewById(R.id.brnBack2).performClick();
        assertTrue(params.isFinishing());
    }

    @Test
    public void withoutAConnectionShowsDashesAndRefusesEdits() throws Exception {
        // Launched without Host.prepare or a sensor, so nothing is connected.
        ParamsettingsActivity params = open(Host.launch());
        assertEquals("--", shown(params, R.id.item_major));
        assertEquals("--", shown(params, R.id.item_firmware));
        params.findViewById(R.id.item_major).performClick();
        assertEquals(params.getString(R.string.noconnect), Host.toast());

        // Closing the screen lets the library go of it.
        assertTrue(EasyBLE.getInstance().isObserverRegistered(params));
        Host.leave(params);
        assertFalse(EasyBLE.getInstance().isObserverRegistered(params));
    }
}
