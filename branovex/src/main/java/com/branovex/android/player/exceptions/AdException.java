/*
 * Checked exception for ad failures that carries a non-null Type naming which ad stage failed,
 * alongside the usual message and an optional cause.
 */
package com.branovex.android.player.exceptions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AdException extends Exception {

  @NonNull private final Type type;

  public enum Type {
    AD_BREAK_FETCH_ERROR,
    AD_PREPARE_ERROR,
    AD_PLAYER_ERROR,
    AD_PLATFORM_ERROR
  }

  public AdException(@NonNull Type type, @NonNull String message) {
    this(type, message, null);
  }

  /**
   * Both constructors end here, and a null cause is allowed.
   */
  public AdException(@NonNull Type type, @NonNull String message, @Nullable Throwable cause) {
    super(message, cause);
    this.type = type;
  }

  @NonNull
  public Type getType() {
    return type;
  }
}
