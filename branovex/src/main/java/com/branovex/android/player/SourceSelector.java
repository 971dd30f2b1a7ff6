/*
 * Former name of ExternalSourceSelector, kept so that applications written against it still
 * compile; PlayerController.setSourceSelector forwards to setExternalSourceSelector.
 */
package com.branovex.android.player;

/**
 * @deprecated Use {@link ExternalSourceSelector}.
 */
@Deprecated
public interface SourceSelector extends ExternalSourceSelector {
}
