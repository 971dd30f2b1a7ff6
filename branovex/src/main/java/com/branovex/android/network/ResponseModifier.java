/*
 * Sees each response after it arrived and returns the response the caller continues with: the
 * same object, changed or not, or a new one.
 */
package com.branovex.android.network;

import androidx.annotation.NonNull;

public interface ResponseModifier {

    Response onResponse(@NonNull Response response);
}
