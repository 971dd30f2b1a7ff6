/*
 * Declares an unchecked exception type that carries only a message.
 */
package com.branovex.sdk.oma;

public class InvalidPermissionsException extends RuntimeException {
    public InvalidPermissionsException(String msg) {
        super(msg);
    }
}
