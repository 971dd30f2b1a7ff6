/*
 * Single-method callback invoked to report that audio focus was lost.
 */
package com.branovex.android.player.audiofocus;

@FunctionalInterface
public interface AudioFocusLossListener {

  void onAudioFocusLost();
}
