/*
 * Declares a package-private unchecked exception type that carries only a message.
 */
package com.branovex.sdk.oma;

class RegistrationRequiredException extends RuntimeException {
    public RegistrationRequiredException(String msg) {
        super(msg);
    }
}
