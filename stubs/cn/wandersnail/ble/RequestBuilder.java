// Replacement, written for this project, of RequestBuilder from cn.wandersnail:easyble-x.
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.RequestCallback;

public class RequestBuilder<T extends RequestCallback> {
    final Request.Type type;
    UUID service;
    UUID characteristic;
    byte[] value;
    boolean enable;
    int[] values;
    String tag;
    int priority;
    T callback;
    WriteOptions writeOptions;

    RequestBuilder(Request.Type type) {
        this.type = type;
    }

    public RequestBuilder<T> setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /** Requests with a higher priority run first; equal ones in the order they were executed. */
    public RequestBuilder<T> setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Results go to this callback; without one they go to the registered observers. */
    public RequestBuilder<T> setCallback(T callback) {
        this.callback = callback;
        return this;
    }

    public Request build() {
        return new Request(this);
    }
}
