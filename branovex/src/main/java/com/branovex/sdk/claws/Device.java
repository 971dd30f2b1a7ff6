/*
 * One of the user's devices online at the Claws service: the socket id the service knows it by
 * and the name it logged in with. ClawsService builds these from the device list and from the
 * source of a transfer request, and sends the id back as the target or source of a transfer.
 */
package com.branovex.sdk.claws;

public class Device {
    public final String id;
    public final String name;

    public Device(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
