// Replacement, written for this project, of RequestBuilderFactory from cn.wandersnail:easyble-x.
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.ReadCharacteristicCallback;
import cn.wandersnail.ble.callback.RequestCallback;

public class RequestBuilderFactory {
    public RequestBuilder<ReadCharacteristicCallback> getReadCharacteristicBuilder(UUID service, UUID characteristic) {
        return on(new RequestBuilder<>(Request.Type.READ_CHARACTERISTIC), service, characteristic);
    }

    public WriteCharacteristicBuilder getWriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        WriteCharacteristicBuilder builder = on(new WriteCharacteristicBuilder(), service, characteristic);
        builder.value = value;
        return builder;
    }

    public RequestBuilder<RequestCallback> getSetNotificationBuilder(UUID service, UUID characteristic, boolean enable) {
        RequestBuilder<RequestCallback> builder = on(new RequestBuilder<>(Request.Type.SET_NOTIFICATION), service, characteristic);
        builder.enable = enable;
        return builder;
    }

    public RequestBuilder<RequestCallback> getSetIndicationBuilder(UUID service, UUID characteristic, boolean enable) {
        RequestBuilder<RequestCallback> builder = on(new RequestBuilder<>(Request.Type.SET_INDICATION), service, characteristic);
        builder.enable = enable;
        return builder;
    }

    public RequestBuilder<MtuChangeCallback> getChangeMtuBuilder(int mtu) {
        RequestBuilder<MtuChangeCallback> builder = new RequestBuilder<>(Request.Type.CHANGE_MTU);
        builder.values = new int[]{mtu};
        return builder;
    }

    public RequestBuilder<RequestCallback> getSetPreferredPhyBuilder(int txPhy, int rxPhy, int phyOptions) {
        RequestBuilder<RequestCallback> builder = new RequestBuilder<>(Request.Type.SET_PREFERRED_PHY);
        builder.values = new int[]{txPhy, rxPhy, phyOptions};
        return builder;
    }

    private static <B extends RequestBuilder<?>> B on(B builder, UUID service, UUID characteristic) {
        builder.service = service;
        builder.characteristic = characteristic;
        return builder;
    }
}
