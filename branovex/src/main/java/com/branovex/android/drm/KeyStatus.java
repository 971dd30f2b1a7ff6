/*
 * The status of a content key in a DRM session, as the CDM reports it.
 */
package com.branovex.android.drm;

public enum KeyStatus {
    /** The key can be used to decrypt. */
    Usable,
    /** The key is not valid (for example expired or revoked). */
    Invalid,
    /** The session has no such key. */
    NotFound,
    /** The key may not be used with the current outputs (for example insufficient HDCP). */
    OutputNotAllowed,
    /** The key is being requested or renewed. */
    Waiting,
    /** Nothing is known about the key. */
    Unknown
}
