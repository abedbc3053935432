// Replacement, written for this project, of ConnectionConfiguration from cn.wandersnail:easyble-x.
package cn.wandersnail.ble;

public class ConnectionConfiguration {
    /** Failed connection attempts retried in a row when auto-reconnect is on. */
    static final int RECONNECT_LIMIT = 3;

    int connectTimeoutMillis = 10000;
    int requestTimeoutMillis = 3000;
    boolean autoReconnect = true;

    public ConnectionConfiguration setConnectTimeoutMillis(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        return this;
    }

    public ConnectionConfiguration setRequestTimeoutMillis(int requestTimeoutMillis) {
        this.requestTimeoutMillis = requestTimeoutMillis;
        return this;
    }

    public ConnectionConfiguration setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        return this;
    }
}
