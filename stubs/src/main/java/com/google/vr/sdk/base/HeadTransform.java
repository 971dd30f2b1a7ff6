/* Stand-in for Google VR's HeadTransform (com.google.vr.sdk.base): only the members this project uses. */
package com.google.vr.sdk.base;

/** The head pose of a frame; this stand-in has no sensors, so it is always the identity rotation. */
public class HeadTransform {
    /** Writes the rotation as x, y, z, w at offset. */
    public void getQuaternion(float[] quaternion, int offset) {
        quaternion[offset] = 0f;
        quaternion[offset + 1] = 0f;
        quaternion[offset + 2] = 0f;
        quaternion[offset + 3] = 1f;
    }
}
