/*
 * Turns a value into another, e.g. a track into the label shown for it.
 */
package com.branovex.utils;

import androidx.annotation.Nullable;

public abstract class Converter<F, T> {

    @Nullable
    public abstract T convert(@Nullable F from);
}
