/* Stand-in for the media3 fork's TrackOutput (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

import androidx.annotation.Nullable;

import com.branovex.media3.common.DataReader;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.ParsableByteArray;

import java.io.IOException;
import java.util.Arrays;

/**
 * Receives one track's format and samples from an extractor: sample bytes first (sampleData),
 * then the sample's metadata (sampleMetadata). The fork tells where a format came from (Origin)
 * and passes sub-sample sizes with the metadata.
 */
public interface TrackOutput {

    /** Main sample data. */
    int SAMPLE_DATA_PART_MAIN = 0;
    /** Encryption data of a sample. */
    int SAMPLE_DATA_PART_ENCRYPTION = 1;
    /** Supplemental data of a sample. */
    int SAMPLE_DATA_PART_SUPPLEMENTAL = 2;

    /** Where a format (and its DRM init data) was found. */
    enum Origin {
        /** In the manifest. */
        Manifest,
        /** In an initialization segment. */
        InitSegment,
        /** In a media segment (e.g. a pssh box in a fragment: key rotation). */
        MediaSegment
    }

    /** How the samples of a track are encrypted. */
    final class CryptoData {
        /** A MediaCodec.CRYPTO_MODE_* value. */
        public final int cryptoMode;
        public final byte[] encryptionKey;
        public final int encryptedBlocks;
        public final int clearBlocks;

        public CryptoData(int cryptoMode, byte[] encryptionKey, int encryptedBlocks, int clearBlocks) {
            this.cryptoMode = cryptoMode;
            this.encryptionKey = encryptionKey;
            this.encryptedBlocks = encryptedBlocks;
            this.clearBlocks = clearBlocks;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof CryptoData)) {
                return false;
            }
            CryptoData o = (CryptoData) obj;
            return cryptoMode == o.cryptoMode && encryptedBlocks == o.encryptedBlocks
                    && clearBlocks == o.clearBlocks && Arrays.equals(encryptionKey, o.encryptionKey);
        }

        @Override
        public int hashCode() {
            int result = cryptoMode;
            result = 31 * result + Arrays.hashCode(encryptionKey);
            result = 31 * result + encryptedBlocks;
            return 31 * result + clearBlocks;
        }
    }

    /** The track's format, and where it was found. */
    void format(Format format, Origin origin);

    /** The track's format, found in a media segment. */
    default void format(Format format) {
        format(format, Origin.MediaSegment);
    }

    /** Reads up to {@code length} sample bytes from {@code input}; returns the count or C.RESULT_END_OF_INPUT. */
    int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart)
            throws IOException;

    default int sampleData(DataReader input, int length, boolean allowEndOfInput) throws IOException {
        return sampleData(input, length, allowEndOfInput, SAMPLE_DATA_PART_MAIN);
    }

    /** Takes {@code length} sample bytes from {@code data}. */
    void sampleData(ParsableByteArray data, int length, int sampleDataPart);

    default void sampleData(ParsableByteArray data, int length) {
        sampleData(data, length, SAMPLE_DATA_PART_MAIN);
    }

    /**
     * Ends a sample: its time, C.BUFFER_FLAG_* flags, size, the offset of its end from the end of
     * the data written so far, its encryption and (fork) its sub-sample sizes.
     */
    void sampleMetadata(long timeUs, int flags, int size, int offset, @Nullable CryptoData cryptoData,
            @Nullable int[] subsampleSizes);

    default void sampleMetadata(long timeUs, int flags, int size, int offset,
            @Nullable CryptoData cryptoData) {
        sampleMetadata(timeUs, flags, size, offset, cryptoData, null);
    }
}
