/*
 * An object whose owner announces when it starts to use it (keep) and when it no longer does
 * (dispose), so it can take and free resources accordingly.
 */
package com.branovex.utils;

public interface Disposable {

    void keep();

    void dispose();
}
