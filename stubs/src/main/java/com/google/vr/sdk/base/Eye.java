/* Stand-in for Google VR's Eye (com.google.vr.sdk.base): only the members this project uses. */
package com.google.vr.sdk.base;

import android.opengl.Matrix;

/** One eye to draw for; this stand-in knows only a single (monocular) view with a 90 degree field. */
public class Eye {
    public static class Type {
        public static final int MONOCULAR = 0;
    }

    public int getType() {
        return Type.MONOCULAR;
    }

    public float[] getPerspective(float zNear, float zFar) {
        float[] perspective = new float[16];
        Matrix.perspectiveM(perspective, 0, 90f, 1f, zNear, zFar);
        return perspective;
    }
}
