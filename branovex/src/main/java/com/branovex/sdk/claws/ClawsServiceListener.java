/*
 * Declares the callbacks that ClawsService listeners implement for errors, device lists, binders
 * and transfer requests.
 */
package com.branovex.sdk.claws;

import java.util.List;

public interface ClawsServiceListener {
    void onError(String message);

    void onDeviceListUpdated(List<Device> connectedDevices);

    void onBinderAvailable(ClawsServiceBinder binder);

    void onTransferRequested(String assetId, long positionMs, Device sourceDevice);
}
