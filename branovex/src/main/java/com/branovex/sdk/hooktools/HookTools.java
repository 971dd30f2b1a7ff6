package com.branovex.sdk.hooktools;

public class HookTools {

  private static Callback callback;

  public static void load() {
    System.loadLibrary("eit");
  }

  public static void setCallback(Callback callback) {
    HookTools.callback = callback;
  }

  public static void check(Callback callback) {
    setCallback(callback);
    load();
  }

  // Reports the detection result to the registered callback, if any.
  private static void systemDetection(boolean isDetectionCompromised) {
    if (callback != null)
      callback.onSystemStatus(isDetectionCompromised);
  }

  public interface Callback {
    /**
     * Called with true if the system appears to be tampered with.
     */
    void onSystemStatus(boolean isDetectionCompromised);

  }

}
