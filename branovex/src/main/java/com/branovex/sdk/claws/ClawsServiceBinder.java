/*
 * The binder that ClawsService returns from onBind, so that a client bound to the service in the
 * same process reaches the service itself.
 */
package com.branovex.sdk.claws;

import android.os.Binder;

public class ClawsServiceBinder extends Binder {
    private final ClawsService service;

    public ClawsServiceBinder(ClawsService service) {
        this.service = service;
    }

    public ClawsService getService() {
        return service;
    }
}
