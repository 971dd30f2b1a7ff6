/*
 * Declares an unchecked exception type with only a message; within this package its simple name
 * shadows java.lang.SecurityException.
 */
package com.branovex.sdk.oma;

public class SecurityException extends RuntimeException {

    public SecurityException(String msg) {
        super(msg);
    }

}
