/*
 * Two modes: audio focus is either managed or disabled.
 */
package com.branovex.android.player.audiofocus;

public enum AudioFocusMode {

  MANAGED,
  DISABLED
}
