/*
 * Mirrors the LogView singleton on screen. onCreate builds a RecyclerView with LogAdapter, hands
 * LogView this activity, and draws once; each later notifyDataChanged redraws, and onDestroy hands
 * LogView null instead. refresh rewrites the six counters, reloads the list and scrolls to its
 * last line.
 */
package com.calvirio.blelink.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvirio.blelink.R;
import com.calvirio.blelink.adapter.LogAdapter;
import com.calvirio.blelink.logview.LogView;

/**
 * Shows LogView's lines and its packet and byte counters, and follows new lines as they come.
 */
public class LoggerActivity extends AppCompatActivity {
    private RecyclerView rvLog;
    private LogAdapter logAdapter;
    private TextView tvCounters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logger);
        tvCounters = findViewById(R.id.tvCounters);
        rvLog = findViewById(R.id.rvLog);
        rvLog.setLayoutManager(new LinearLayoutManager(this));
        logAdapter = new LogAdapter();
        rvLog.setAdapter(logAdapter);
        // From here on, LogView can call notifyDataChanged on this activity.
        LogView.getInstance().init(this);
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogView.getInstance().init(null);
    }

    /**
     * Called by LogView for each new line, from any thread; the screen is refreshed on the main thread.
     */
    public void notifyDataChanged() {
        // runOnUiThread runs refresh at once when called on the main thread and posts it from any
        // other thread.
        runOnUiThread(this::refresh);
    }

    private void refresh() {
        LogView log = LogView.getInstance();
        // Six arguments in log_counters order: received packets and bytes, sent-ok packets and
        // bytes, failed packets and bytes.
        tvCounters.setText(getString(R.string.log_counters, log.getRecvPacks(), log.getRecvBytes(),
                log.getSendOkPacks(), log.getSendOkBytes(), log.getSendFailPacks(), log.getSendFailBytes()));
        logAdapter.notifyDataSetChanged();
        // An empty list has no last position to scroll to.
        if (logAdapter.getItemCount() > 0) {
            rvLog.scrollToPosition(logAdapter.getItemCount() - 1);
        }
    }
}
