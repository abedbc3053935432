/*
 * Runs the app under a Chinese locale and drives the Settings page's language picker. Re-picking
 * the language in force starts nothing, while picking English stores 1 under "language", shows a
 * toast and restarts MainActivity with CLEAR_TOP, after which the tabs read English. A second test
 * checks hex parsing above 7F.
 */
package com.calvirio.blelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvirio.blelink.ui.activity.MainActivity;
import com.calvirio.blelink.ui.fragment.FragmentSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The zh-rCN qualifier makes resources resolve to Chinese until a stored language choice overrides
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LanguageTest {

    /**
     * Clicks the third child of the language row to open the picker, then clicks the item at
     * position; the tests use 0 for the language in force and 1 for English.
     */
    private static void pick(MainActivity activity, int position) {
        ((ViewGroup) activity.findViewById(R.id.item_language)).getChildAt(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, position, position);
    }

    private static String firstTab(MainActivity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.tabBar)).getChildAt(0)).getText().toString();
    }

    @Test
    public void pickingEnglishStoresItAndRestartsInEnglish() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare();
        MainActivity activity = Host.launch();
        Host.showPage(activity, 3);
        assertEquals("扫描", firstTab(activity));

        // The language in force: nothing changes.
        pick(activity, 0);
        // Waiting 1.5 s leaves time for any restart, so the null check below shows none was
        // started.
        Host.pass(1500);
        assertNull(shadowOf(app).getNextStartedActivity());

        pick(activity, 1);
        assertEquals("Language changed, restarting", Host.toast());
        assertEquals(1, app.getSharedPreferences("blelink", Context.MODE_PRIVATE).getInt("language", 0));
        // The restart arrives later, so this polls up to 5 s for the started intent.
        Intent restart = Host.waitFor(() -> shadowOf(app).getNextStartedActivity(), 5000);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The worker kills the process right after starting the activity.
        Host.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 5000);

        // Starting the captured intent plays the relaunch; the stored value 1 now wins over the
        // zh-rCN qualifier.
        MainActivity restarted = Host.start(MainActivity.class, restart);
        assertEquals("Scanner", firstTab(restarted));
    }

    @Test
    public void hexPairsFrom80ToFFBecomeNegativeBytes() {
        // (byte) 0x80 is -128 and (byte) 0xFF is -1, so each pair keeps all 8 bits.
        assertArrayEquals(new byte[]{0x7F, (byte) 0x80, (byte) 0xFF}, FragmentSettings.hexStr2Bytes("7F80FF"));
    }
}
