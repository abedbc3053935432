/*
 * Process-wide singleton that keeps a capped list of timestamped log lines and six counters for
 * packets and bytes received, sent successfully and failed to send. addLog formats each line with
 * the current time, trims the list, appends the line, then tells the LoggerActivity given to init
 * to refresh. Lines logged before init still go into the list, but no activity is notified. The
 * counters change only through their set and add methods and are zeroed together by resetDatas,
 * apart from the log list.
 */
package com.calvirio.blelink.logview;

import com.calvirio.blelink.ui.activity.LoggerActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogView {
    private static final int MAX_COUNT = 1000;
    /**
     * Yields time, "> ", tag, then text with no space between the last two, e.g. tag "RX" and text
     * "ok" give "12:03:05.120> RXok".
     */
    private static final String LOG_TAG_FORMAT = "%s> %s%s";
    private List<String> mData = new ArrayList<>();
    private LoggerActivity logActivity;
    /**
     * One static formatter serves all calls; the pattern gives 24-hour time with milliseconds.
     */
    private static final SimpleDateFormat mLogDf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA);

    private LogView() {
    }

    public void init(LoggerActivity logActivity) {
        this.logActivity = logActivity;
    }

    /**
     * volatile lets threads that skip the lock in getInstance see the finished instance.
     */
    private static volatile LogView instance = null;

    public static LogView getInstance() {
        if (instance == null) {
            synchronized (LogView.class) {
                if (instance == null) {
                    instance = new LogView();
                }
            }
        }
        return instance;
    }

    private int recvPacks;
    private int recvBytes;

    private int sendOkPacks;
    private int sendOkBytes;

    private int sendFailPacks;
    private int sendFailBytes;

    public int getRecvPacks() {
        return recvPacks;
    }

    public void setRecvPacks(int recvPacks) {
        this.recvPacks = recvPacks;
    }

    public void recvPacksAdd() {
        this.recvPacks++;
    }

    public int getRecvBytes() {
        return recvBytes;
    }

    public void setRecvByte(int recvBytes) {
        this.recvBytes = recvBytes;
    }

    public void recvBytesAdd(int recvBytes) {
        this.recvBytes += recvBytes;
    }

    public int getSendOkPacks() {
        return sendOkPacks;
    }

    public void setSendOkPacks(int sendOkPacks) {
        this.sendOkPacks = sendOkPacks;
    }

    public void sendOkPacksAdd() {
        this.sendOkPacks++;
    }

    public int getSendOkBytes() {
        return sendOkBytes;
    }

    public void setSendOkBytes(int sendOkBytes) {
        this.sendOkBytes = sendOkBytes;
    }

    public void sendOkBytesAdd(int sendOkBytes) {
        this.sendOkBytes += sendOkBytes;
    }

    public int getSendFailPacks() {
        return sendFailPacks;
    }

    public void setSendFailPacks(int sendFailPacks) {
        this.sendFailPacks = sendFailPacks;
    }

    public void sendFailPacksAdd() {
        this.sendFailPacks++;
    }

    public int getSendFailBytes() {
        return sendFailBytes;
    }

    public void setSendFailBytes(int sendFailBytes) {
        this.sendFailBytes = sendFailBytes;
    }

    public void sendFailBytesAdd(int sendFailBytes) {
        this.sendFailBytes += sendFailBytes;
    }

    /**
     * Returns the live list itself, so what callers do to it changes the stored log.
     */
    public List<String> getLogDatas() {
        return mData;
    }

    // 重置数据
    public void resetDatas() {
        // Only the counters are zeroed; log lines stay until clearLogs.
        this.sendOkPacks = 0;
        this.sendOkBytes = 0;
        this.recvPacks = 0;
        this.recvBytes = 0;
        this.sendFailBytes = 0;
        this.sendFailPacks = 0;
    }


    private String formatLog(String tag, String text) {
        return String.format(LOG_TAG_FORMAT, mLogDf.format(new Date()), tag, text);
    }

    public void addLog(String tag, String log) {
        String fetLog = this.formatLog(tag, log);
        // Trimming starts only past 1000 entries: at 1001, the oldest 500 go, and the append
        // leaves 502, so the list peaks at 1001.
        if (mData.size() > MAX_COUNT) {
            // Clearing the subList view removes that range from mData in one step.
            mData.subList(0, MAX_COUNT / 2).clear();
        }
        mData.add(fetLog);

        // Null until init runs, so early log lines are stored without a refresh.
        if (logActivity != null) {
            logActivity.notifyDataChanged();
        }

    }

    public void clearLogs() {
        this.mData.clear();
    }

    public int getItemCount() {
        return mData.size();
    }
}
