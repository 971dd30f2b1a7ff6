/*
 * Base of SDK objects that apps can extend with Extensions, such as standalone thumbnail
 * providers. The element holds the request modifiers applied to its network requests, so an
 * extension told about the element's preparation can add its own; they apply to every later
 * request. The element tells its extensions when it prepares and when it is destroyed; destroy
 * drops the modifiers.
 */
package com.branovex.android.thumbs;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.branovex.android.network.RequestModifier;

import java.util.List;

public abstract class ExtensibleSdkElement {

    /**
     * The live list the element's data sources read; shared, not copied.
     */
    @NonNull
    private final List<RequestModifier> requestModifiers;

    protected ExtensibleSdkElement(@NonNull List<RequestModifier> requestModifiers) {
        this.requestModifiers = requestModifiers;
    }

    /**
     * Adds a modifier applied to the element's later network requests.
     */
    public void addRequestModifier(@NonNull RequestModifier requestModifier) {
        synchronized (requestModifiers) {
            requestModifiers.add(requestModifier);
        }
    }

    /**
     * Releases the element; subclasses release their own resources and call through.
     */
    @CallSuper
    public void destroy() {
        synchronized (requestModifiers) {
            requestModifiers.clear();
        }
    }

    /**
     * Hooks into an element to change its behaviour, for example by adding request modifiers.
     */
    public interface Extension {

        /**
         * Called on the element's preparation thread before it loads anything.
         */
        void onPrepare(@NonNull ExtensibleSdkElement element);

        /**
         * Called when the element is destroyed.
         */
        void onDestroy(@NonNull ExtensibleSdkElement element);
    }
}
