/*
 * Extends the BLE library's EventObserver with a testObserver handler for MyEvent that does
 * nothing by default.
 */
package com.calvirio.blelink;

import cn.wandersnail.ble.EventObserver;

public interface MyObserver extends EventObserver {
    default void testObserver(MyEvent event) {

    }

}
