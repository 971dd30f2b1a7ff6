/* Stand-in for the media3 fork's DecoderReuseEvaluation (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import com.branovex.media3.common.Format;

/** Whether a decoder set up for one format can take another. */
public final class DecoderReuseEvaluation {

    public static final int REUSE_RESULT_NO = 0;
    public static final int REUSE_RESULT_YES_WITH_FLUSH = 1;
    public static final int REUSE_RESULT_YES_WITH_RECONFIGURATION = 2;
    public static final int REUSE_RESULT_YES_WITHOUT_RECONFIGURATION = 3;

    public static final int DISCARD_REASON_WORKAROUND = 1 << 1;

    public final String decoderName;
    public final Format oldFormat;
    public final Format newFormat;
    public final int result;
    public final int discardReasons;

    public DecoderReuseEvaluation(String decoderName, Format oldFormat, Format newFormat, int result, int discardReasons) {
        this.decoderName = decoderName;
        this.oldFormat = oldFormat;
        this.newFormat = newFormat;
        this.result = result;
        this.discardReasons = discardReasons;
    }
}
