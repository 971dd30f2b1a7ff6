/*
 * Finds the views of view components in a layout.
 */
package com.branovex.android.utils;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;

public final class ViewScanner {

    private ViewScanner() {
    }

    /**
     * Looks in the container's hierarchy for the view with the given id.
     *
     * @return the id and the view if it is of the given type, null otherwise
     */
    @Nullable
    public static <T extends View> Collection<Pair<Integer, View>> scanComponentView(@NonNull ViewGroup container,
                                                                                   @IdRes int id,
                                                                                   @NonNull Class<T> type) {
        View view = container.findViewById(id);
        if (type.isInstance(view)) {
            return Collections.singletonList(new Pair<>(id, view));
        }
        return null;
    }
}
