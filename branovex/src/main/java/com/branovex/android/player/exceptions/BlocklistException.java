/*
 * Checked exception recording why a format was blocklisted: an int reason code, the affected
 * Format and a duration in milliseconds. Instances come only from create, which forwards to the
 * private constructor.
 */
package com.branovex.android.player.exceptions;

import androidx.annotation.NonNull;

import com.branovex.android.SdkConsts;
import com.branovex.media3.common.Format;

public class BlocklistException extends Exception {

  public final int reason;
  @NonNull public final Format format;
  public final long durationMs;

  @NonNull
  public static BlocklistException create(int reason, @NonNull String message,
      @NonNull Format format, long durationMs) {
    return new BlocklistException(reason, message, format, durationMs);
  }

  private BlocklistException(int reason, @NonNull String message, @NonNull Format format,
      long durationMs) {
    super(message);
    this.reason = reason;
    this.format = format;
    this.durationMs = durationMs;
  }

  @NonNull
  public String reasonString() {
    // Turns the int reason into readable text through SdkConsts.
    return SdkConsts.selectionReasonToString(reason);
  }

}
