/*
 * Handle of the device's native ad decoder that the hybrid ad renderers are given and keep for
 * their lifetime; the video renderer refuses to render without one. The samples themselves go to
 * the tuner player service, so the renderers call nothing on it.
 */
package com.branovex.android.hybridads;

public interface AdNativeDecoder {
}
