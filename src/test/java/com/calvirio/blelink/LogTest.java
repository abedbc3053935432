/*
 * Checks the logger screen. A sensor notification appears as the last line in green and raises the
 * received counter by one, while a "Notification on" line shows in orange. A second test fills the
 * LogView singleton past its line limit.
 */
package com.calvirio.blelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvirio.blelink.logview.LogView;
import com.calvirio.blelink.ui.activity.LoggerActivity;
import com.calvirio.blelink.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /** The message view of the last line, once it is shown. */
    private static TextView lastLine(RecyclerView lines) {
        // Returns null until the last adapter position has a laid-out holder, which the wait loops
        // below retry on.
        RecyclerView.ViewHolder holder = lines.findViewHolderForAdapterPosition(lines.getAdapter().getItemCount() - 1);
        return holder == null ? null : holder.itemView.findViewById(R.id.item_message);
    }

    @Test
    public void aNotificationAppearsInTheLoggerWithItsColourAndCounters() throws Exception {
        S1Sensor sensor = new S1Sensor("S1_A1B2", "AA:BB:CC:00:00:01");
        MainActivity main = Host.connect(sensor);
        Host.showPage(main, 3);
        main.findViewById(R.id.item_logger).performClick();
        // Clicking the logger row only records the intent in the shadow application; Host.start
        // then builds the activity from it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LoggerActivity logger = Host.start(LoggerActivity.class, intent);
        RecyclerView lines = logger.findViewById(R.id.rvLog);
        TextView counters = logger.findViewById(R.id.tvCounters);
        // Read before the notification so the later check can expect exactly one more.
        int received = LogView.getInstance().getRecvPacks();
        assertTrue(counters.getText().toString(), counters.getText().toString().contains(String.valueOf(received)));

        sensor.notify(S1Sensor.METAL, 1);
        // The line puts the first eight hex digits of METAL's UUID in brackets before the payload
        // 01.
        Host.waitUntil(() -> lastLine(lines) != null && lastLine(lines).getText().toString().trim().equals("[24fb2adf] Notify:01"), 5000);
        assertEquals(Color.rgb(0, 154, 68), lastLine(lines).getCurrentTextColor());
        assertTrue(counters.getText().toString().contains(String.valueOf(received + 1)));

        LogView.getInstance().addLog("", "[24fb2adf] Notification on");
        Host.waitUntil(() -> lastLine(lines) != null && lastLine(lines).getText().toString().endsWith("Notification on"), 5000);
        assertEquals(Color.rgb(253, 149, 15), lastLine(lines).getCurrentTextColor());
    }

    @Test
    public void pastAThousandLinesTheOldestHalfIsDropped() {
        LogView log = LogView.getInstance();
        // Clearing makes the counts below start from zero whatever the singleton held.
        log.clearLogs();
        for (int i = 1; i <= 1001; i++) {
            log.addLog("", "line " + i);
        }
        assertEquals(1001, log.getItemCount());
        log.addLog("", "line 1002");
        assertEquals(502, log.getItemCount());
        assertTrue(log.getLogDatas().get(0).endsWith("> line 501"));
    }
}
