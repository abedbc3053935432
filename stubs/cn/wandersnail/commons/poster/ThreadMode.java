// Replacement, written for this project, of ThreadMode from cn.wandersnail:commons-android.
package cn.wandersnail.commons.poster;

public enum ThreadMode {
    /** The thread that raised the event. */
    POSTING,
    /** Android's main thread. */
    MAIN,
    /** One worker thread, in the order the events came. */
    BACKGROUND
}
