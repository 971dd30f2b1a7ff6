/*
 * Turns rotation-vector sensor readings and touch drags into rotations of an attached
 * SurfaceView360. attache stores the view and registers for rotation-vector updates, onTouchEvent
 * receives forwarded touches, and detach unregisters and drops the view. While no view is
 * attached, readings are ignored and drags only track the pointer.
 */
package com.branovex.sdk.threesixty;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

class InteractionHandler implements SensorEventListener {


  private SensorManager sensorManager;
  private static final String TAG = "InteractionHandler";
  @Nullable
  private SurfaceView360 surfaceView;
  /**
   * Reused for every reading instead of allocating a new array; getQuaternionFromVector writes it
   * in w, x, y, z order.
   */
  private final float[] quaternionValues = new float[4];
  private float previousX;
  private float previousY;

  /**
   * Specifies how many degree the screen moves when you touch the
   * screen. The smaller the value the more touch points will be needed
   * to translate the image the same degree.
   */
  private static final float TOUCH_SCALE_FACTOR = 60.0f / 360.0f;

  InteractionHandler(@NonNull Context aContext) {
    sensorManager = (SensorManager) aContext.getSystemService(Context.SENSOR_SERVICE);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if(surfaceView == null){
      return;
    }
    // Readings the sensor marks as unreliable are dropped, so the view keeps its last orientation.
    if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
      return;
    }
    switch (event.sensor.getType()) {
    case Sensor.TYPE_ROTATION_VECTOR:
      SensorManager.getQuaternionFromVector(quaternionValues, event.values);
      // Index 0 holds w, so the values are reordered to match this constructor's x, y, z, w order.
      surfaceView.setOrientation(new Quaternion(quaternionValues[1],
          quaternionValues[2], quaternionValues[3], quaternionValues[0]));
      break;
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  void onTouchEvent(MotionEvent e) {
    // Only presses and moves are of interest; a move rotates the view
    // by the distance travelled since the previous event.
    float rawX = e.getRawX();
    float rawY = e.getRawY();
    switch (e.getAction()) {
    case MotionEvent.ACTION_DOWN:
      previousX = rawX;
      previousY = rawY;
      break;
    case MotionEvent.ACTION_MOVE:
      float dx = rawX - previousX;
      float dy = rawY - previousY;
      if (surfaceView != null) {
        // Pixel distances are scaled by 1/6, so a 60-pixel horizontal drag passes 10 to
        // swipeRotate.
        surfaceView.swipeRotate(dx * TOUCH_SCALE_FACTOR, dy * TOUCH_SCALE_FACTOR);
      }
      break;
    }
    // Runs for every action, so each move is measured from the latest reported point rather than
    // from the original press.
    previousX = rawX;
    previousY = rawY;
  }

  void detach(){
    sensorManager.unregisterListener(this);
    surfaceView = null;
  }
  void attache(
      @NonNull SurfaceView360 surfaceView) {
    this.surfaceView = surfaceView;
    if (sensorManager != null) {
      sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST);
    } else{
      Log.w(TAG, "Unable to gain access to the SENSOR_SERVICE. Can not attache interaction handlers");
    }
  }


}
