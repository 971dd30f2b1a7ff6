/*
 * Operations a 360 video view accepts: setting its orientation and rotating it by swipe angles.
 */
package com.branovex.sdk.threesixty;

import androidx.annotation.NonNull;

interface SurfaceView360 {
    void setOrientation(@NonNull Quaternion q);
    void swipeRotate(double degreeX, double degreeY);
}
