/*
 * Gives ClawsServiceListener empty implementations of all four callbacks, so a subclass overrides
 * only the events it needs.
 */
package com.branovex.sdk.claws;

import java.util.List;

public abstract class AbstractClawsServiceListener implements ClawsServiceListener {
    @Override
    public void onError(String message) {

    }

    @Override
    public void onDeviceListUpdated(List<Device> connectedDevices) {

    }

    @Override
    public void onBinderAvailable(ClawsServiceBinder binder) {

    }

    @Override
    public void onTransferRequested(String assetId, long positionMs, Device sourceDevice) {

    }
}
