// Replacement, written for this project, of WriteCharacteristicBuilder from cn.wandersnail:easyble-x.
package cn.wandersnail.ble;

import cn.wandersnail.ble.callback.RequestCallback;

public class WriteCharacteristicBuilder extends RequestBuilder<RequestCallback> {
    WriteCharacteristicBuilder() {
        super(Request.Type.WRITE_CHARACTERISTIC);
    }

    public WriteCharacteristicBuilder setWriteOptions(WriteOptions writeOptions) {
        this.writeOptions = writeOptions;
        return this;
    }
}
