/*
 * Checks two failures of ClawsService under Robolectric. A connect through the bound service to a
 * port with no listener must reach listeners as an error and leave no connected devices. A
 * transfer with no connection must not call its acknowledgement.
 */
package com.branovex.sdk.claws;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.branovex.testing.Idle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClawsServiceTest {

    @Test
    public void boundServiceReportsThatTheClawsBackEndCannotBeReached() throws Exception {
        ServiceController<ClawsService> controller = Robolectric.buildService(ClawsService.class).create();
        // The test reaches the service as a bound client would, through the binder that onBind
        // returns.
        ClawsService service = ((ClawsServiceBinder) controller.get().onBind(new Intent())).getService();
        List<String> errors = new ArrayList<>();
        service.addListener(new AbstractClawsServiceListener() {
            @Override
            public void onError(String message) {
                errors.add(message);
            }
        });
        int port;
        // Port 0 lets the system pick a free port, and closing the socket right away leaves a port
        // with no listener, so connect fails locally.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        try {
            service.connect("http://127.0.0.1:" + port, "user", "phone");
            Idle.until(() -> !errors.isEmpty());
            assertTrue(service.getConnectedDevices().isEmpty());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void transferWithoutAConnectionSendsNothing() {
        ClawsService service = Robolectric.buildService(ClawsService.class).create().get();
        // A one-element array lets the lambda set the flag, because a captured local must be
        // effectively final.
        boolean[] acked = {false};
        service.transfer("asset", 1000, new Device("d2", "tv"), (assetId, state) -> acked[0] = true);
        // This gives any asynchronous send 100 ms to call back before the test checks that none
        // did.
        Idle.forMs(100);
        assertFalse(acked[0]);
    }
}
