/*
 * The Widevine PSSH data (the scheme-specific part of a Widevine 'pssh' box), a protocol buffer
 * message read and written with protobuf-javanano. Only the fields the SDK uses are kept:
 * algorithm (1), key_id (2, repeated), provider (3), content_id (4), policy (6) and
 * crypto_period_index (7); other fields are skipped when parsing.
 */
package com.branovex.android.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class WidevineHeader {

    private WidevineHeader() {
    }

    /**
     * parseFrom merges bytes into a fresh instance. writeTo and computeSerializedSize must list
     * the same fields under the same conditions, because MessageNano sizes its output buffer from
     * the computed size.
     */
    public static final class WidevineCencHeader extends MessageNano {

        /**
         * A tag is the field number shifted left by 3, ORed with the wire type (0 varint, 2
         * length-delimited). For example, algorithm is 1<<3 = 8 and key_id is 2<<3|2 = 18.
         */
        private static final int TAG_ALGORITHM = (1 << 3);            // varint
        private static final int TAG_KEY_ID = (2 << 3) | 2;           // length-delimited
        private static final int TAG_PROVIDER = (3 << 3) | 2;
        private static final int TAG_CONTENT_ID = (4 << 3) | 2;
        private static final int TAG_POLICY = (6 << 3) | 2;
        private static final int TAG_CRYPTO_PERIOD_INDEX = (7 << 3);  // varint

        /** 0 unencrypted, 1 AES-CTR. */
        public int algorithm;
        public byte[][] keyId = WireFormatNano.EMPTY_BYTES_ARRAY;
        public String provider = "";
        public byte[] contentId = WireFormatNano.EMPTY_BYTES;
        public String policy = "";
        /** 0 when absent. */
        public int cryptoPeriodIndex;

        public WidevineCencHeader() {
            // -1 marks the serialized size as not yet computed, so MessageNano computes it before
            // first use.
            cachedSize = -1;
        }

        @NonNull
        public static WidevineCencHeader parseFrom(@NonNull byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new WidevineCencHeader(), data);
        }

        @Override
        public WidevineCencHeader mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // readTag returns 0 at the end of the input, which is the only normal way out
                    // of the loop.
                    case 0:
                        return this;
                    case TAG_ALGORITHM:
                        algorithm = input.readInt32();
                        break;
                    case TAG_KEY_ID: {
                        // Each key_id occurrence grows the array by one and appends at the end, so
                        // three occurrences give a length of 3 with the ids in wire order.
                        byte[][] newKeyId = new byte[keyId.length + 1][];
                        System.arraycopy(keyId, 0, newKeyId, 0, keyId.length);
                        newKeyId[keyId.length] = input.readBytes();
                        keyId = newKeyId;
                        break;
                    }
                    case TAG_PROVIDER:
                        provider = input.readString();
                        break;
                    case TAG_CONTENT_ID:
                        // For singular fields, a later occurrence replaces the earlier value.
                        contentId = input.readBytes();
                        break;
                    case TAG_POLICY:
                        policy = input.readString();
                        break;
                    case TAG_CRYPTO_PERIOD_INDEX:
                        // The unsigned varint is held in a Java int, so values of 2^31 or more
                        // come out negative.
                        cryptoPeriodIndex = input.readUInt32();
                        break;
                    default:
                        // skipField returns false on an end-group tag, which ends this message.
                        // Any other unknown field, such as field 5, is read past and dropped.
                        if (!input.skipField(tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        /**
         * Writes the fields that are set; null or empty values are left out.
         */
        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Zero scalars are omitted. A missing field parses back as 0, so a round trip keeps
            // algorithm and cryptoPeriodIndex unchanged.
            if (algorithm != 0) {
                output.writeInt32(1, algorithm);
            }
            if (keyId != null) {
                for (byte[] id : keyId) {
                    // Null entries are skipped, but an empty id is still written as a zero-length
                    // field, unlike an empty contentId.
                    if (id != null) {
                        output.writeBytes(2, id);
                    }
                }
            }
            if (isSet(provider)) {
                output.writeString(3, provider);
            }
            if (contentId != null && contentId.length > 0) {
                output.writeBytes(4, contentId);
            }
            if (isSet(policy)) {
                output.writeString(6, policy);
            }
            if (cryptoPeriodIndex != 0) {
                output.writeUInt32(7, cryptoPeriodIndex);
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            // Each condition here mirrors the matching one in writeTo.
            if (algorithm != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, algorithm);
            }
            if (keyId != null) {
                for (byte[] id : keyId) {
                    if (id != null) {
                        size += CodedOutputByteBufferNano.computeBytesSize(2, id);
                    }
                }
            }
            if (isSet(provider)) {
                size += CodedOutputByteBufferNano.computeStringSize(3, provider);
            }
            if (contentId != null && contentId.length > 0) {
                size += CodedOutputByteBufferNano.computeBytesSize(4, contentId);
            }
            if (isSet(policy)) {
                size += CodedOutputByteBufferNano.computeStringSize(6, policy);
            }
            if (cryptoPeriodIndex != 0) {
                size += CodedOutputByteBufferNano.computeUInt32Size(7, cryptoPeriodIndex);
            }
            return size;
        }

        /**
         * Treats null and "" alike, so neither string is written.
         */
        private static boolean isSet(@Nullable String s) {
            return s != null && !s.isEmpty();
        }
    }
}
