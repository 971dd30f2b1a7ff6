/*
 * Defines the protocol buffer (protobuf-nano) messages that store download state. StorageDTO holds
 * a list of ids, and DownloadDTO holds one download: its URLs and folders, the available and
 * selected tracks, chunk records, optional DRM settings, per-track progress, and request headers
 * and query parameters as key/value entries. Every message follows the same MessageNano contract.
 * The constructor calls clear() to set defaults. writeTo emits fields by number, and
 * computeSerializedSize must count exactly the bytes writeTo emits. mergeFrom loops over tags
 * until it reaches the end of input. The static parseFrom helpers build a fresh instance and merge
 * bytes or a stream into it.
 */
package com.branovex.sdk.downloader;

import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

/**
 * Classes nested in an interface are implicitly public and static, so each message type can be
 * created and parsed on its own without an enclosing instance.
 */
public interface DownloadsProtocol {

    /**
     * A message with a single repeated string field, number 1; on the wire each id is a separate
     * entry tagged 10, not one packed block.
     */
    final class StorageDTO extends MessageNano {

        // string ids = 1
        public String[] ids;

        /**
         * Double-checked lazy creation of one shared zero-length array. The unlocked null test
         * keeps later calls lock-free, and the second test inside the lock stops two threads that
         * raced past the first test from each making an array.
         */
        public static StorageDTO[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new StorageDTO[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * volatile makes an array assigned by one thread visible to every other thread once the
         * outer null check in emptyArray sees it as non-null; a zero-length array has no elements
         * to change, so one instance serves every caller.
         */
        private static volatile StorageDTO[] _emptyArray;

        /**
         * Runs clear() so a new message starts with empty strings and arrays rather than nulls,
         * which writeTo and computeSerializedSize rely on.
         */
        public StorageDTO() {
            clear();
        }

        public StorageDTO clear() {
            // Resets ids to the library's shared empty array so no allocation happens. Setting
            // cachedSize to -1 marks the cached size as not computed, so the next size query calls
            // computeSerializedSize again.
            ids = com.google.protobuf.nano.WireFormatNano.EMPTY_STRING_ARRAY;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Writes ids in array order and skips null entries, so a null slot disappears when the
            // message is read back and the array comes back shorter.
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    String element = ids[i];
                    if (element != null) {
                        output.writeString(1, element);
                    }
                }
            }
            // The base class part is written after this message's own fields; the size method adds
            // the base part first, and the byte total is the same either way.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Mirrors writeTo: only non-null elements are counted, so the computed length matches
            // the bytes actually written.
            int size = super.computeSerializedSize();
            if (ids != null && ids.length > 0) {
                int dataCount = 0;
                int dataSize = 0;
                for (int i = 0; i < ids.length; i++) {
                    String element = ids[i];
                    if (element != null) {
                        dataCount++;
                        dataSize += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeStringSizeNoTag(element);
                    }
                }
                size += dataSize;
                // Each element carries its own tag, and tag 10 fits in one varint byte, so one
                // byte per counted element is added. Example: ids {"ab", null, "c"} give dataSize
                // (1+2)+(1+1)=5 and dataCount 2, so the total is 7.
                size += 1 * dataCount;
            }
            return size;
        }

        @Override
        public StorageDTO mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // readTag returns 0 when the buffer or the current pushed limit is exhausted, which
            // ends the loop through case 0.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // A switch matches cases by value, not by position, so this default only runs
                    // for tags no case names. parseUnknownField skips the field's bytes without
                    // keeping them, so writing the message back out drops them. A false return,
                    // which comes from an end-group tag, stops parsing.
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }

                    // Tag 10 is field 1 shifted left three bits, combined with wire type 2
                    // (length-delimited): 1*8+2 = 10.
                    case 10: {
                        // Counts the current entry plus every directly following entry with the
                        // same tag, then rewinds to just after the first tag. This lets the array
                        // be sized once for the whole run.
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 10);
                        // Existing ids are kept and the new ones appended, so merging two encoded
                        // StorageDTOs concatenates their lists. Example: 2 held ids plus a run of
                        // 3 give an array of 5, with slots 2 to 4 filled from input.
                        int i = ids == null ? 0 : ids.length;
                        String[] newArray = new String[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(ids, 0, newArray, 0, i);
                        }
                        // Between elements, readTag consumes the next tag-10 header that the count
                        // above has already confirmed is present. The final element is read
                        // without it, so the outer loop's readTag sees the tag of whatever field
                        // comes next.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = input.readString();
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = input.readString();
                        // The field is replaced only after every element has been read; if a read
                        // throws, ids still holds the array it had before this run.
                        ids = newArray;
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a new instance. It throws
         * InvalidProtocolBufferNanoException when the bytes are malformed or truncated.
         */
        public static StorageDTO parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(new StorageDTO(), data);
        }

        /**
         * Reads until the stream or its current limit ends. A caller that has more data after this
         * message in the same stream must push a limit first, or the trailing fields will be
         * merged in as well.
         */
        public static StorageDTO parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new StorageDTO().mergeFrom(input);
        }
    }

    /**
     * One download's full persisted state. Plain fields hold URLs, the local folder, state codes
     * and a byte count. Repeated messages hold the available tracks, chunks and per-track
     * progress. The two nullable nested messages hold DRM settings. Headers and query parameters
     * are lists of key/value entries, so duplicate keys are kept in order and nothing here
     * enforces map semantics.
     */
    final class DownloadDTO extends MessageNano {

        // string id = 1

        public String id;
        // string remoteUrl = 2
        public String remoteUrl;
        // string localBaseFolder = 3
        public String localBaseFolder;
        // string localManifestUrl = 4
        public String localManifestUrl;
        // repeated VideoTrackQualityDTO videoTracks = 5
        public VideoTrackQualityDTO[] videoTracks;
        // repeated AudioTrackDTO audioTracks = 6
        public AudioTrackDTO[] audioTracks;
        // repeated SubtitleTrackDTO subtitleTracks = 7
        public SubtitleTrackDTO[] subtitleTracks;
        // int32 selectedVideoTrack = 8
        public int selectedVideoTrack;
        // repeated int32 selectedAudioTracks = 9
        public int[] selectedAudioTracks;
        // repeated int32 selectedSubtitleTracks = 10
        public int[] selectedSubtitleTracks;
        // repeated ChunkDTO chunks = 11
        public ChunkDTO[] chunks;
        // int32 state = 12
        public int state;
        // DrmConfigurationDTO drmConfiguration = 13
        public DrmConfigurationDTO drmConfiguration;
        // DrmTodayConfigurationDTO drmTodayConfiguration = 14;
        public DrmTodayConfigurationDTO drmTodayConfiguration;
        // int32 contentType = 15
        public int contentType;
        // repeated TrackDownloadDTO videoTrackDownloads = 16
        public TrackDownloadDTO[] videoTrackDownloads;
        // repeated TrackDownloadDTO audioTrackDownloads = 17
        public TrackDownloadDTO[] audioTrackDownloads;
        // repeated TrackDownloadDTO textTrackDownloads = 18
        public TrackDownloadDTO[] textTrackDownloads;
        // int64 bytesDownloaded = 19
        public long bytesDownloaded;
        // bool mergeVideoTracks = 20
        public boolean mergeVideoTracks;
        // repeated HeadersEntry headers = 21;
        public HeadersEntry[] headers;
        // repeated QueryParamsEntry queryParams = 22;
        public QueryParamsEntry[] queryParams;

        /**
         * One header pair, with key as field 1 and value as field 2; both are strings that are
         * left out of the encoding when empty.
         */
        public static final class HeadersEntry extends com.google.protobuf.nano.MessageNano {

            // string key = 1
            public String key;
            // string value = 2
            public String value;

            /**
             * Same lazy, lock-guarded creation of a shared zero-length array as in the other
             * messages; clear() in DownloadDTO uses it as the default for headers.
             */
            public static HeadersEntry[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (
                            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new HeadersEntry[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * volatile lets the null test in emptyArray observe an assignment made by another
             * thread without taking the lock.
             */
            private static volatile HeadersEntry[] _emptyArray;

            public HeadersEntry() {
                clear();
            }

            /**
             * Strings are reset to "" rather than null because writeTo and computeSerializedSize
             * call equals on them, which would throw a NullPointerException on a null field.
             */
            public HeadersEntry clear() {
                key = "";
                value = "";
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // An empty key or value is not written; on read, a missing field stays at the ""
                // set by clear(), so an empty string comes back as empty. Both fields must be
                // non-null before writing.
                if (!this.key.equals("")) {
                    output.writeString(1, this.key);
                }
                if (!this.value.equals("")) {
                    output.writeString(2, this.value);
                }
                super.writeTo(output);
            }

            /**
             * Applies the same emptiness tests as writeTo. If one method changes a condition and
             * the other does not, the sized output will not match the bytes written.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (!this.key.equals("")) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeStringSize(1, this.key);
                }
                if (!this.value.equals("")) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeStringSize(2, this.value);
                }
                return size;
            }

            @Override
            public HeadersEntry mergeFrom(
                    com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                // Tag 10 is field 1 and tag 18 is field 2 (2*8+2), both length-delimited strings.
                // A repeated key or value in the input overwrites the earlier one.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            this.key = input.readString();
                            break;
                        case 18:
                            this.value = input.readString();
                            break;
                        default:
                            // Unknown tags are skipped and discarded; only an end-group tag makes
                            // parseUnknownField return false and end parsing early.
                            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            /**
             * Builds a new entry from a complete byte array, failing with
             * InvalidProtocolBufferNanoException on malformed input.
             */
            public static HeadersEntry parseFrom(byte[] data)
                    throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
                return com.google.protobuf.nano.MessageNano.mergeFrom(new HeadersEntry(), data);
            }

            /**
             * Reads from a stream up to its end or current limit. DownloadDTO's mergeFrom reaches
             * entries through readMessage, which applies the length limit itself.
             */
            public static HeadersEntry parseFrom(
                    com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                return new HeadersEntry().mergeFrom(input);
            }
        }
        /**
         * Same two-string layout and encoding as HeadersEntry. It is a distinct type so the
         * queryParams and headers arrays cannot be mixed up.
         */
        public static final class QueryParamsEntry extends com.google.protobuf.nano.MessageNano {

            // string key = 1
            public String key;
            // string value = 2
            public String value;

            /**
             * Shared zero-length array created once under the library's lazy-init lock; clear() in
             * DownloadDTO uses it as the default for queryParams.
             */
            public static QueryParamsEntry[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (
                            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new QueryParamsEntry[0];
                        }
                    }
                }
                return _emptyArray;
            }

            private static volatile QueryParamsEntry[] _emptyArray;

            public QueryParamsEntry() {
                clear();
            }

            /**
             * Resets to non-null empty strings, which the equals tests in writeTo and
             * computeSerializedSize require.
             */
            public QueryParamsEntry clear() {
                key = "";
                value = "";
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // An empty key or value is left out of the encoding; reading restores it as ""
                // from clear().
                if (!this.key.equals("")) {
                    output.writeString(1, this.key);
                }
                if (!this.value.equals("")) {
                    output.writeString(2, this.value);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // Must use the same conditions as writeTo so that the computed length equals the
                // written length.
                int size = super.computeSerializedSize();
                if (!this.key.equals("")) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeStringSize(1, this.key);
                }
                if (!this.value.equals("")) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeStringSize(2, this.value);
                }
                return size;
            }

            @Override
            public QueryParamsEntry mergeFrom(
                    com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                // Case 10 reads the key and case 18 the value; a later occurrence of either
                // replaces the earlier one, and other tags are skipped.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            this.key = input.readString();
                            break;
                        case 18:
                            this.value = input.readString();
                            break;
                        default:
                            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            /**
             * Parses a complete byte array into a new entry, throwing
             * InvalidProtocolBufferNanoException on bad input.
             */
            public static QueryParamsEntry parseFrom(byte[] data)
                    throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
                return com.google.protobuf.nano.MessageNano.mergeFrom(new QueryParamsEntry(), data);
            }

            public static QueryParamsEntry parseFrom(
                    com.google.protobuf.nano.CodedInputByteBufferNano input)
                    throws java.io.IOException {
                return new QueryParamsEntry().mergeFrom(input);
            }
        }

        /**
         * Lazily creates the one zero-length DownloadDTO array, using the same double-checked
         * pattern as the other messages.
         */
        public static DownloadDTO[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new DownloadDTO[0];
                    }
                }
            }
            return _emptyArray;
        }

        private static volatile DownloadDTO[] _emptyArray;

        /**
         * clear() gives every field a non-null default except the two DRM messages, which stay
         * null until set or read.
         */
        public DownloadDTO() {
            clear();
        }

        /**
         * Repeated fields get shared empty arrays, scalars get zero or false, and the two nested
         * DRM messages are set to null, which writeTo treats as absent.
         */
        public DownloadDTO clear() {
            id = "";
            remoteUrl = "";
            localBaseFolder = "";
            localManifestUrl = "";
            videoTracks = VideoTrackQualityDTO.emptyArray();
            audioTracks = AudioTrackDTO.emptyArray();
            subtitleTracks = SubtitleTrackDTO.emptyArray();
            selectedVideoTrack = 0;
            selectedAudioTracks = com.google.protobuf.nano.WireFormatNano.EMPTY_INT_ARRAY;
            selectedSubtitleTracks = com.google.protobuf.nano.WireFormatNano.EMPTY_INT_ARRAY;
            chunks = ChunkDTO.emptyArray();
            state = 0;
            drmConfiguration = null;
            drmTodayConfiguration = null;
            contentType = 0;
            videoTrackDownloads = TrackDownloadDTO.emptyArray();
            audioTrackDownloads = TrackDownloadDTO.emptyArray();
            textTrackDownloads = TrackDownloadDTO.emptyArray();
            bytesDownloaded = 0L;
            mergeVideoTracks = false;
            headers = DownloadsProtocol.DownloadDTO.HeadersEntry.emptyArray();
            queryParams = DownloadsProtocol.DownloadDTO.QueryParamsEntry.emptyArray();
            // -1 marks the cached serialized size as not computed, so the next size query
            // recalculates it from the cleared fields.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // id, remoteUrl and localBaseFolder are written even when empty, so every encoded
            // DownloadDTO carries these three fields; computeSerializedSize counts them
            // unconditionally to match.
            output.writeString(1, this.id);
            output.writeString(2, this.remoteUrl);
            output.writeString(3, this.localBaseFolder);
            // localManifestUrl, unlike the three fields above it, is written only when non-empty.
            if (!this.localManifestUrl.equals("")) {
                output.writeString(4, this.localManifestUrl);
            }
            // Each track is written as its own tag-5 length-delimited entry in array order, and
            // null slots are skipped; the same pattern repeats for every repeated message field
            // below.
            if (this.videoTracks != null && this.videoTracks.length > 0) {
                for (int i = 0; i < this.videoTracks.length; i++) {
                    VideoTrackQualityDTO element = this.videoTracks[i];
                    if (element != null) {
                        output.writeMessage(5, element);
                    }
                }
            }
            if (this.audioTracks != null && this.audioTracks.length > 0) {
                for (int i = 0; i < this.audioTracks.length; i++) {
                    AudioTrackDTO element = this.audioTracks[i];
                    if (element != null) {
                        output.writeMessage(6, element);
                    }
                }
            }
            if (this.subtitleTracks != null && this.subtitleTracks.length > 0) {
                for (int i = 0; i < this.subtitleTracks.length; i++) {
                    SubtitleTrackDTO element = this.subtitleTracks[i];
                    if (element != null) {
                        output.writeMessage(7, element);
                    }
                }
            }
            // Always written, even when 0. A negative value encodes as a ten-byte varint after its
            // tag.
            output.writeInt32(8, this.selectedVideoTrack);
            // Selected audio indexes are written unpacked, with one tag-72 header per value.
            // mergeFrom also accepts the packed form under tag 74.
            if (this.selectedAudioTracks != null && this.selectedAudioTracks.length > 0) {
                for (int i = 0; i < this.selectedAudioTracks.length; i++) {
                    output.writeInt32(9, this.selectedAudioTracks[i]);
                }
            }
            // Selected subtitle indexes are likewise written unpacked with tag 80 per value.
            // mergeFrom accepts the packed tag 82 as well.
            if (this.selectedSubtitleTracks != null && this.selectedSubtitleTracks.length > 0) {
                for (int i = 0; i < this.selectedSubtitleTracks.length; i++) {
                    output.writeInt32(10, this.selectedSubtitleTracks[i]);
                }
            }
            if (this.chunks != null && this.chunks.length > 0) {
                for (int i = 0; i < this.chunks.length; i++) {
                    ChunkDTO element = this.chunks[i];
                    if (element != null) {
                        output.writeMessage(11, element);
                    }
                }
            }
            // state and, below, contentType are always written, so a zero value still takes two
            // bytes each.
            output.writeInt32(12, this.state);
            // A null DRM configuration is simply left out; after reading, the field stays null
            // unless tag 106 appears in the input.
            if (this.drmConfiguration != null) {
                output.writeMessage(13, this.drmConfiguration);
            }
            if (this.drmTodayConfiguration != null) {
                output.writeMessage(14, this.drmTodayConfiguration);
            }
            output.writeInt32(15, this.contentType);
            // Field numbers from 16 up need two-byte tags (16*8+2 = 130 is above 127);
            // computeMessageSize accounts for this in the size pass.
            if (this.videoTrackDownloads != null && this.videoTrackDownloads.length > 0) {
                for (int i = 0; i < this.videoTrackDownloads.length; i++) {
                    TrackDownloadDTO element = this.videoTrackDownloads[i];
                    if (element != null) {
                        output.writeMessage(16, element);
                    }
                }
            }
            if (this.audioTrackDownloads != null && this.audioTrackDownloads.length > 0) {
                for (int i = 0; i < this.audioTrackDownloads.length; i++) {
                    TrackDownloadDTO element = this.audioTrackDownloads[i];
                    if (element != null) {
                        output.writeMessage(17, element);
                    }
                }
            }
            if (this.textTrackDownloads != null && this.textTrackDownloads.length > 0) {
                for (int i = 0; i < this.textTrackDownloads.length; i++) {
                    TrackDownloadDTO element = this.textTrackDownloads[i];
                    if (element != null) {
                        output.writeMessage(18, element);
                    }
                }
            }
            // bytesDownloaded is omitted at 0, and mergeVideoTracks is omitted when false. Reading
            // back leaves the clear() defaults, so the values round-trip unchanged.
            if (this.bytesDownloaded != 0L) {
                output.writeInt64(19, this.bytesDownloaded);
            }
            if (this.mergeVideoTracks != false) {
                output.writeBool(20, this.mergeVideoTracks);
            }
            // Headers and query parameters are written in array order as tag-21 and tag-22
            // entries; duplicate keys are all written.
            if (this.headers != null && this.headers.length > 0) {
                for (int i = 0; i < this.headers.length; i++) {
                    HeadersEntry element = this.headers[i];
                    if (element != null) {
                        output.writeMessage(21, element);
                    }
                }
            }
            if (this.queryParams != null && this.queryParams.length > 0) {
                for (int i = 0; i < this.queryParams.length; i++) {
                    QueryParamsEntry element = this.queryParams[i];
                    if (element != null) {
                        output.writeMessage(22, element);
                    }
                }
            }
            // The base class part goes after this message's own fields.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Walks the fields in the same order and under the same conditions as writeTo. Any
            // condition changed in one method must be changed in the other, or the buffer sized
            // from this result will not fit the written bytes.
            int size = super.computeSerializedSize();
            // Counted unconditionally because writeTo always writes id, remoteUrl and
            // localBaseFolder. Example: an empty id still costs 2 bytes (tag 10 plus a zero
            // length).
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(1, this.id);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(2, this.remoteUrl);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(3, this.localBaseFolder);
            if (!this.localManifestUrl.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(4, this.localManifestUrl);
            }
            if (this.videoTracks != null && this.videoTracks.length > 0) {
                for (int i = 0; i < this.videoTracks.length; i++) {
                    VideoTrackQualityDTO element = this.videoTracks[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(5, element);
                    }
                }
            }
            if (this.audioTracks != null && this.audioTracks.length > 0) {
                for (int i = 0; i < this.audioTracks.length; i++) {
                    AudioTrackDTO element = this.audioTracks[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(6, element);
                    }
                }
            }
            if (this.subtitleTracks != null && this.subtitleTracks.length > 0) {
                for (int i = 0; i < this.subtitleTracks.length; i++) {
                    SubtitleTrackDTO element = this.subtitleTracks[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(7, element);
                    }
                }
            }
            // computeInt32Size includes the one-byte tag; a negative index costs 11 bytes in total
            // because it is sign-extended to a ten-byte varint.
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(8, this.selectedVideoTrack);
            // The unpacked form costs each value's varint plus one tag byte, since tag 72 is below
            // 128. Example: {0, 300} gives data 1+2 = 3 plus 2 tag bytes, 5 in total.
            if (this.selectedAudioTracks != null && this.selectedAudioTracks.length > 0) {
                int dataSize = 0;
                for (int i = 0; i < this.selectedAudioTracks.length; i++) {
                    int element = this.selectedAudioTracks[i];
                    dataSize += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeInt32SizeNoTag(element);
                }
                size += dataSize;
                size += 1 * this.selectedAudioTracks.length;
            }
            // Same unpacked sizing for selectedSubtitleTracks, with the one-byte tag 80 per value.
            if (this.selectedSubtitleTracks != null && this.selectedSubtitleTracks.length > 0) {
                int dataSize = 0;
                for (int i = 0; i < this.selectedSubtitleTracks.length; i++) {
                    int element = this.selectedSubtitleTracks[i];
                    dataSize += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeInt32SizeNoTag(element);
                }
                size += dataSize;
                size += 1 * this.selectedSubtitleTracks.length;
            }
            if (this.chunks != null && this.chunks.length > 0) {
                for (int i = 0; i < this.chunks.length; i++) {
                    ChunkDTO element = this.chunks[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(11, element);
                    }
                }
            }
            // state and contentType are always counted because writeTo always writes them.
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(12, this.state);
            // The nested DRM messages add their tag, a length prefix and their own serialized
            // size, but only when non-null, matching writeTo.
            if (this.drmConfiguration != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(13, this.drmConfiguration);
            }
            if (this.drmTodayConfiguration != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeMessageSize(14, this.drmTodayConfiguration);
            }
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(15, this.contentType);
            // computeMessageSize counts the two-byte tag for field numbers 16 to 22, so no
            // separate tag adjustment is needed here, unlike the int arrays above.
            if (this.videoTrackDownloads != null && this.videoTrackDownloads.length > 0) {
                for (int i = 0; i < this.videoTrackDownloads.length; i++) {
                    TrackDownloadDTO element = this.videoTrackDownloads[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(16, element);
                    }
                }
            }
            if (this.audioTrackDownloads != null && this.audioTrackDownloads.length > 0) {
                for (int i = 0; i < this.audioTrackDownloads.length; i++) {
                    TrackDownloadDTO element = this.audioTrackDownloads[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(17, element);
                    }
                }
            }
            if (this.textTrackDownloads != null && this.textTrackDownloads.length > 0) {
                for (int i = 0; i < this.textTrackDownloads.length; i++) {
                    TrackDownloadDTO element = this.textTrackDownloads[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(18, element);
                    }
                }
            }
            // Counted only when non-zero or true, which mirrors the tests in writeTo.
            if (this.bytesDownloaded != 0L) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt64Size(19, this.bytesDownloaded);
            }
            if (this.mergeVideoTracks != false) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeBoolSize(20, this.mergeVideoTracks);
            }
            // Each non-null entry adds its tag, a length prefix and the entry's own size, which is
            // zero for an entry whose key and value are both empty.
            if (this.headers != null && this.headers.length > 0) {
                for (int i = 0; i < this.headers.length; i++) {
                    HeadersEntry element = this.headers[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(21, element);
                    }
                }
            }
            if (this.queryParams != null && this.queryParams.length > 0) {
                for (int i = 0; i < this.queryParams.length; i++) {
                    QueryParamsEntry element = this.queryParams[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(22, element);
                    }
                }
            }
            return size;
        }

        @Override
        public DownloadDTO mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Reads tags until readTag returns 0 at the end of the buffer or of the limit pushed
            // by an enclosing readMessage.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // This default is matched only for tags no case names, wherever it sits in the
                    // switch; such fields are skipped and dropped, and an end-group tag ends
                    // parsing.
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }

                    // Each scalar case overwrites the field, so if a tag appears twice the last
                    // value read wins.
                    case 10: {
                        this.id = input.readString();
                        break;
                    }
                    case 18: {
                        this.remoteUrl = input.readString();
                        break;
                    }
                    case 26: {
                        this.localBaseFolder = input.readString();
                        break;
                    }
                    case 34: {
                        this.localManifestUrl = input.readString();
                        break;
                    }
                    // Tag 42 is field 5, length-delimited (5*8+2). Runs of video tracks are
                    // appended to any tracks already held, using the same count, copy and fill
                    // steps as StorageDTO.
                    case 42: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 42);
                        int i = this.videoTracks == null ? 0 : this.videoTracks.length;
                        DownloadsProtocol.VideoTrackQualityDTO[] newArray = new DownloadsProtocol.VideoTrackQualityDTO[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.videoTracks, 0, newArray, 0, i);
                        }
                        // readMessage reads a length prefix, limits reading to that many bytes,
                        // and merges them into the fresh element. readTag then consumes the next
                        // tag-42 header that the run count promised.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadsProtocol.VideoTrackQualityDTO();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new DownloadsProtocol.VideoTrackQualityDTO();
                        input.readMessage(newArray[i]);
                        // The array is swapped in only after every element of the run has been
                        // parsed.
                        this.videoTracks = newArray;
                        break;
                    }
                    // Tag 50 is field 6 (6*8+2); audio tracks are appended the same way.
                    case 50: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 50);
                        int i = this.audioTracks == null ? 0 : this.audioTracks.length;
                        DownloadsProtocol.AudioTrackDTO[] newArray = new DownloadsProtocol.AudioTrackDTO[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.audioTracks, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadsProtocol.AudioTrackDTO();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new DownloadsProtocol.AudioTrackDTO();
                        input.readMessage(newArray[i]);
                        this.audioTracks = newArray;
                        break;
                    }
                    // Tag 58 is field 7 (7*8+2); subtitle tracks are appended the same way.
                    case 58: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 58);
                        int i = this.subtitleTracks == null ? 0 : this.subtitleTracks.length;
                        DownloadsProtocol.SubtitleTrackDTO[] newArray = new DownloadsProtocol.SubtitleTrackDTO[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.subtitleTracks, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadsProtocol.SubtitleTrackDTO();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new DownloadsProtocol.SubtitleTrackDTO();
                        input.readMessage(newArray[i]);
                        this.subtitleTracks = newArray;
                        break;
                    }
                    // Tag 64 is field 8 with wire type 0 (varint): 8*8+0.
                    case 64: {
                        this.selectedVideoTrack = input.readInt32();
                        break;
                    }
                    // Tag 72 is the unpacked form of field 9, one varint per tag. Values are
                    // appended to those already held.
                    case 72: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 72);
                        int i = this.selectedAudioTracks == null ? 0 : this.selectedAudioTracks.length;
                        int[] newArray = new int[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.selectedAudioTracks, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = input.readInt32();
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = input.readInt32();
                        this.selectedAudioTracks = newArray;
                        break;
                    }
                    // Tag 74 is field 9 in packed form (9*8+2): a single length prefix followed by
                    // back-to-back varints with no tags between them.
                    case 74: {
                        // length is the byte count of the packed payload, not the number of
                        // values.
                        int length = input.readRawVarint32();
                        // Restricts reads to the payload so the counting loop stops at its end;
                        // the returned outer limit is restored by popLimit.
                        int limit = input.pushLimit(length);
                        int arrayLength = 0;
                        int startPos = input.getPosition();
                        // The first pass only counts values. Example: a 3-byte payload holding 1
                        // (one byte) and 300 (two bytes) gives arrayLength 2.
                        while (input.getBytesUntilLimit() > 0) {
                            input.readInt32();
                            arrayLength++;
                        }
                        // Rewinds to the payload start so the second pass can read the same values
                        // into the sized array.
                        input.rewindToPosition(startPos);
                        int i = this.selectedAudioTracks == null ? 0 : this.selectedAudioTracks.length;
                        int[] newArray = new int[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.selectedAudioTracks, 0, newArray, 0, i);
                        }
                        // No readTag is needed inside the loop because packed values carry no
                        // per-value tags.
                        for (; i < newArray.length; i++) {
                            newArray[i] = input.readInt32();
                        }
                        this.selectedAudioTracks = newArray;
                        // Restores the enclosing limit so the remaining DownloadDTO fields after
                        // the packed block can still be read.
                        input.popLimit(limit);
                        break;
                    }
                    // Tag 80 is the unpacked form of field 10; values are appended one tag at a
                    // time.
                    case 80: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 80);
                        int i = this.selectedSubtitleTracks == null ? 0 : this.selectedSubtitleTracks.length;
                        int[] newArray = new int[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.selectedSubtitleTracks, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = input.readInt32();
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = input.readInt32();
                        this.selectedSubtitleTracks = newArray;
                        break;
                    }
                    // Tag 82 is field 10 in packed form (10*8+2), handled with the same count,
                    // rewind and fill passes as tag 74.
                    case 82: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        int arrayLength = 0;
                        int startPos = input.getPosition();
                        while (input.getBytesUntilLimit() > 0) {
                            input.readInt32();
                            arrayLength++;
                        }
                        input.rewindToPosition(startPos);
                        int i = this.selectedSubtitleTracks == null ? 0 : this.selectedSubtitleTracks.length;
                        int[] newArray = new int[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.selectedSubtitleTracks, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length; i++) {
                            newArray[i] = input.readInt32();
                        }
                        this.selectedSubtitleTracks = newArray;
                        input.popLimit(limit);
                        break;
                    }
                    // Tag 90 is field 11 (11*8+2); chunk records are appended to those already
                    // held.
                    case 90: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 90);
                        int i = this.chunks == null ? 0 : this.chunks.length;
                        DownloadsProtocol.ChunkDTO[] newArray = new DownloadsProtocol.ChunkDTO[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.chunks, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadsProtocol.ChunkDTO();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new DownloadsProtocol.ChunkDTO();
                        input.readMessage(newArray[i]);
                        this.chunks = newArray;
                        break;
                    }
                    // Tag 96 is field 12, varint (12*8).
                    case 96: {
                        this.state = input.readInt32();
                        break;
                    }
                    // Tag 106 is field 13 (13*8+2). An existing instance is reused, so repeated
                    // occurrences merge field by field into one configuration instead of replacing
                    // it.
                    case 106: {
                        if (this.drmConfiguration == null) {
                            this.drmConfiguration = new DownloadsProtocol.DrmConfigurationDTO();
                        }
                        input.readMessage(this.drmConfiguration);
                        break;
                    }
                    // Tag 114 is field 14 (14*8+2) and is merged into the existing instance in the
                    // same way.
                    case 114: {
                        if (this.drmTodayConfiguration == null) {
                            this.drmTodayConfiguration = new DownloadsProtocol.DrmTodayConfigurationDTO();
                        }
                        input.readMessage(this.drmTodayConfiguration);
                        break;
                    }
                    // Tag 120 is field 15 as a varint (15*8).
                    case 120: {
                        this.contentType = input.readInt32();
                        break;
                    }
                    // Tag 130 is field 16 (16*8+2) and is read as a two-byte varint; video track
                    // progress entries are appended.
                    case 130: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 130);
                        int i = this.videoTrackDownloads == null ? 0 : this.videoTrackDownloads.length;
                        DownloadsProtocol.TrackDownloadDTO[] newArray = new DownloadsProtocol.TrackDownloadDTO[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.videoTrackDownloads, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadsProtocol.TrackDownloadDTO();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new DownloadsProtocol.TrackDownloadDTO();
                        input.readMessage(newArray[i]);
                        this.videoTrackDownloads = newArray;
                        break;
                    }
                    // Tag 138 is field 17 (17*8+2); audio track progress entries are appended.
                    case 138: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 138);
                        int i = this.audioTrackDownloads == null ? 0 : this.audioTrackDownloads.length;
                        DownloadsProtocol.TrackDownloadDTO[] newArray = new DownloadsProtocol.TrackDownloadDTO[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.audioTrackDownloads, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadsProtocol.TrackDownloadDTO();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new DownloadsProtocol.TrackDownloadDTO();
                        input.readMessage(newArray[i]);
                        this.audioTrackDownloads = newArray;
                        break;
                    }
                    // Tag 146 is field 18 (18*8+2); text track progress entries are appended.
                    case 146: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 146);
                        int i = this.textTrackDownloads == null ? 0 : this.textTrackDownloads.length;
                        DownloadsProtocol.TrackDownloadDTO[] newArray = new DownloadsProtocol.TrackDownloadDTO[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.textTrackDownloads, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadsProtocol.TrackDownloadDTO();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new DownloadsProtocol.TrackDownloadDTO();
                        input.readMessage(newArray[i]);
                        this.textTrackDownloads = newArray;
                        break;
                    }
                    // Tag 152 is field 19 as a varint (19*8), read into a 64-bit value.
                    case 152: {
                        this.bytesDownloaded = input.readInt64();
                        break;
                    }
                    // Tag 160 is field 20 as a varint (20*8); any non-zero varint reads as true.
                    case 160: {
                        this.mergeVideoTracks = input.readBool();
                        break;
                    }
                    // Tag 170 is field 21 (21*8+2); header entries are appended, keeping
                    // duplicates and order.
                    case 170: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 170);
                        int i = this.headers == null ? 0 : this.headers.length;
                        DownloadsProtocol.DownloadDTO.HeadersEntry[] newArray = new DownloadsProtocol.DownloadDTO.HeadersEntry[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.headers, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadsProtocol.DownloadDTO.HeadersEntry();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new DownloadsProtocol.DownloadDTO.HeadersEntry();
                        input.readMessage(newArray[i]);
                        this.headers = newArray;
                        break;
                    }
                    // Tag 178 is field 22 (22*8+2); query parameter entries are appended in the
                    // same way.
                    case 178: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 178);
                        int i = this.queryParams == null ? 0 : this.queryParams.length;
                        DownloadsProtocol.DownloadDTO.QueryParamsEntry[] newArray = new DownloadsProtocol.DownloadDTO.QueryParamsEntry[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.queryParams, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadsProtocol.DownloadDTO.QueryParamsEntry();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new DownloadsProtocol.DownloadDTO.QueryParamsEntry();
                        input.readMessage(newArray[i]);
                        this.queryParams = newArray;
                        break;
                    }
                }
            }
        }

        /**
         * Parses one whole encoded download into a new DownloadDTO, throwing
         * InvalidProtocolBufferNanoException on malformed or truncated bytes.
         */
        public static DownloadDTO parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(new DownloadDTO(), data);
        }

        /**
         * Merges from a stream into a new instance until the stream or its current limit ends.
         */
        public static DownloadDTO parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new DownloadDTO().mergeFrom(input);
        }
    }

    /**
     * One selectable video quality: bitrate, dimensions, frame rate, track positions, codec and
     * MIME strings.
     */
    final class VideoTrackQualityDTO extends MessageNano {

        // int32 bitrate = 1;
        public int bitrate;
        //  int32 width = 2;
        public int width;
        // int32 height = 3;
        public int height;
        // float frameRate = 4;
        public float frameRate;
        // int32 trackIndex = 5;
        public int trackIndex;
        // string codecs = 6;
        public String codecs;
        // string mimeType = 7;
        public String mimeType;
        // int32 originalTrackIndex = 8;
        public int originalTrackIndex;

        /**
         * Shared zero-length array, created once under the lazy-init lock; DownloadDTO.clear()
         * uses it as the default for videoTracks.
         */
        public static VideoTrackQualityDTO[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new VideoTrackQualityDTO[0];
                    }
                }
            }
            return _emptyArray;
        }

        private static volatile VideoTrackQualityDTO[] _emptyArray;

        public VideoTrackQualityDTO() {
            clear();
        }

        /**
         * Numeric fields are reset to 0 and strings to "", so the equals tests in writeTo never
         * see null after construction or clear().
         */
        public VideoTrackQualityDTO clear() {
            bitrate = 0;
            width = 0;
            height = 0;
            frameRate = 0F;
            trackIndex = 0;
            codecs = "";
            mimeType = "";
            originalTrackIndex = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // The first five fields are always written, so even a cleared track encodes them.
            // frameRate uses fixed 32-bit encoding, which is always 5 bytes with its tag.
            output.writeInt32(1, this.bitrate);
            output.writeInt32(2, this.width);
            output.writeInt32(3, this.height);
            output.writeFloat(4, this.frameRate);
            output.writeInt32(5, this.trackIndex);
            // codecs, mimeType and originalTrackIndex are written only when non-empty or non-zero;
            // reading leaves the clear() defaults in place.
            if (!this.codecs.equals("")) {
                output.writeString(6, this.codecs);
            }
            if (!this.mimeType.equals("")) {
                output.writeString(7, this.mimeType);
            }
            if (this.originalTrackIndex != 0) {
                output.writeInt32(8, this.originalTrackIndex);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Sizes the fields under the same conditions as writeTo. Example: a cleared track
            // gives 2+2+2+5+2 = 13 bytes.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(1, this.bitrate);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(2, this.width);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(3, this.height);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeFloatSize(4, this.frameRate);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(5, this.trackIndex);
            if (!this.codecs.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(6, this.codecs);
            }
            if (!this.mimeType.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(7, this.mimeType);
            }
            if (this.originalTrackIndex != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(8, this.originalTrackIndex);
            }
            return size;
        }

        @Override
        public VideoTrackQualityDTO mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Tags 8, 16, 24, 40 and 64 are varint fields 1, 2, 3, 5 and 8; tags 50 and 58 are the
            // length-delimited strings 6 and 7.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }

                    case 8: {
                        this.bitrate = input.readInt32();
                        break;
                    }
                    case 16: {
                        this.width = input.readInt32();
                        break;
                    }
                    case 24: {
                        this.height = input.readInt32();
                        break;
                    }
                    // Tag 37 is field 4 with wire type 5, fixed 32-bit (4*8+5), which readFloat
                    // consumes as four bytes.
                    case 37: {
                        this.frameRate = input.readFloat();
                        break;
                    }
                    case 40: {
                        this.trackIndex = input.readInt32();
                        break;
                    }
                    case 50: {
                        this.codecs = input.readString();
                        break;
                    }
                    case 58: {
                        this.mimeType = input.readString();
                        break;
                    }
                    case 64: {
                        this.originalTrackIndex = input.readInt32();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a new track description, throwing
         * InvalidProtocolBufferNanoException on bad input.
         */
        public static VideoTrackQualityDTO parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(
                    new VideoTrackQualityDTO(), data);
        }

        /**
         * Reads until the stream or its limit ends; inside DownloadDTO, readMessage sets that
         * limit.
         */
        public static VideoTrackQualityDTO parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new VideoTrackQualityDTO().mergeFrom(input);
        }
    }

    /**
     * One audio track: index, bitrate, duration in microseconds, channels, sampling rate, and
     * descriptive strings.
     */
    final class AudioTrackDTO extends MessageNano {

        //  int32 trackIndex = 1;
        public int trackIndex;
        // int32 bitrate = 2;
        public int bitrate;
        // int64 durationUs = 3;
        public long durationUs;
        // int32 audioChannels = 4;
        public int audioChannels;
        // float audioSamplingRate = 5;
        public float audioSamplingRate;
        // string codecs = 6;
        public String codecs;
        // string language = 7;
        public String language;
        // string mimeType = 8;
        public String mimeType;
        // string name = 9;
        public String name;
        // string id = 10;
        public String id;
        // int32 originalCompositeIndex = 11;
        public int originalCompositeIndex;

        /**
         * Shared zero-length array, lazily created under the common lock; DownloadDTO.clear() uses
         * it for audioTracks.
         */
        public static AudioTrackDTO[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new AudioTrackDTO[0];
                    }
                }
            }
            return _emptyArray;
        }

        private static volatile AudioTrackDTO[] _emptyArray;

        public AudioTrackDTO() {
            clear();
        }

        /**
         * Every string starts as "" because writeTo calls equals on each one.
         */
        public AudioTrackDTO clear() {
            trackIndex = 0;
            bitrate = 0;
            durationUs = 0L;
            audioChannels = 0;
            audioSamplingRate = 0F;
            codecs = "";
            language = "";
            mimeType = "";
            name = "";
            id = "";
            originalCompositeIndex = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // The five numeric fields are always written. durationUs is a 64-bit varint, so a
            // negative value costs ten bytes.
            output.writeInt32(1, this.trackIndex);
            output.writeInt32(2, this.bitrate);
            output.writeInt64(3, this.durationUs);
            output.writeInt32(4, this.audioChannels);
            output.writeFloat(5, this.audioSamplingRate);
            // Each descriptive string and originalCompositeIndex is written only when non-empty or
            // non-zero.
            if (!this.codecs.equals("")) {
                output.writeString(6, this.codecs);
            }
            if (!this.language.equals("")) {
                output.writeString(7, this.language);
            }
            if (!this.mimeType.equals("")) {
                output.writeString(8, this.mimeType);
            }
            if (!this.name.equals("")) {
                output.writeString(9, this.name);
            }
            if (!this.id.equals("")) {
                output.writeString(10, this.id);
            }
            if (this.originalCompositeIndex != 0) {
                output.writeInt32(11, this.originalCompositeIndex);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Must keep the same conditions as writeTo; the float sampling rate always adds 5
            // bytes.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(1, this.trackIndex);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(2, this.bitrate);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt64Size(3, this.durationUs);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(4, this.audioChannels);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeFloatSize(5, this.audioSamplingRate);
            if (!this.codecs.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(6, this.codecs);
            }
            if (!this.language.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(7, this.language);
            }
            if (!this.mimeType.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(8, this.mimeType);
            }
            if (!this.name.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(9, this.name);
            }
            if (!this.id.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(10, this.id);
            }
            if (this.originalCompositeIndex != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(11, this.originalCompositeIndex);
            }
            return size;
        }

        @Override
        public AudioTrackDTO mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // The field numbers read here are local to this message, so tag 74 means the name
            // string here and not the packed audio selection of DownloadDTO.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }

                    case 8: {
                        this.trackIndex = input.readInt32();
                        break;
                    }
                    case 16: {
                        this.bitrate = input.readInt32();
                        break;
                    }
                    case 24: {
                        this.durationUs = input.readInt64();
                        break;
                    }
                    case 32: {
                        this.audioChannels = input.readInt32();
                        break;
                    }
                    // Tag 45 is field 5 as fixed 32-bit (5*8+5), read as a float.
                    case 45: {
                        this.audioSamplingRate = input.readFloat();
                        break;
                    }
                    case 50: {
                        this.codecs = input.readString();
                        break;
                    }
                    case 58: {
                        this.language = input.readString();
                        break;
                    }
                    case 66: {
                        this.mimeType = input.readString();
                        break;
                    }
                    // Tag 74 is field 9 (9*8+2), the name string; tag 82 is field 10, the id.
                    case 74: {
                        this.name = input.readString();
                        break;
                    }
                    case 82: {
                        this.id = input.readString();
                        break;
                    }
                    // Tag 88 is field 11 as a varint (11*8).
                    case 88: {
                        this.originalCompositeIndex = input.readInt32();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a new audio track, throwing
         * InvalidProtocolBufferNanoException on malformed data.
         */
        public static AudioTrackDTO parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(
                    new AudioTrackDTO(), data);
        }

        /**
         * Merges from a stream into a new audio track until the stream or its limit ends.
         */
        public static AudioTrackDTO parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new AudioTrackDTO().mergeFrom(input);
        }
    }

    /**
     * One subtitle track: index, language, MIME type, name, id, source URL and original composite
     * index.
     */
    final class SubtitleTrackDTO extends MessageNano {

        // int32 trackIndex = 1;
        public int trackIndex;
        // string language = 2;
        public String language;
        // string mimeType = 3;
        public String mimeType;
        // string name = 4;
        public String name;
        // string id = 5;
        public String id;
        // string url = 6;
        public String url;
        // int32 originalCompositeIndex = 7;
        public int originalCompositeIndex;

        /**
         * Shared zero-length array created once under the lazy-init lock; DownloadDTO.clear() uses
         * it for subtitleTracks.
         */
        public static SubtitleTrackDTO[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new SubtitleTrackDTO[0];
                    }
                }
            }
            return _emptyArray;
        }

        private static volatile SubtitleTrackDTO[] _emptyArray;

        public SubtitleTrackDTO() {
            clear();
        }

        /**
         * Strings reset to "" so the emptiness tests in writeTo and computeSerializedSize never
         * dereference null.
         */
        public SubtitleTrackDTO clear() {
            trackIndex = 0;
            language = "";
            mimeType = "";
            name = "";
            id = "";
            url = "";
            originalCompositeIndex = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // trackIndex is always written; each string and originalCompositeIndex is written only
            // when non-empty or non-zero.
            output.writeInt32(1, this.trackIndex);
            if (!this.language.equals("")) {
                output.writeString(2, this.language);
            }
            if (!this.mimeType.equals("")) {
                output.writeString(3, this.mimeType);
            }
            if (!this.name.equals("")) {
                output.writeString(4, this.name);
            }
            if (!this.id.equals("")) {
                output.writeString(5, this.id);
            }
            if (!this.url.equals("")) {
                output.writeString(6, this.url);
            }
            if (this.originalCompositeIndex != 0) {
                output.writeInt32(7, this.originalCompositeIndex);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Sizes under the same conditions as writeTo; a cleared subtitle track counts only the
            // 2 bytes of trackIndex.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(1, this.trackIndex);
            if (!this.language.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(2, this.language);
            }
            if (!this.mimeType.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(3, this.mimeType);
            }
            if (!this.name.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(4, this.name);
            }
            if (!this.id.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(5, this.id);
            }
            if (!this.url.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(6, this.url);
            }
            if (this.originalCompositeIndex != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt32Size(7, this.originalCompositeIndex);
            }
            return size;
        }

        @Override
        public SubtitleTrackDTO mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Tag 8 is the varint field 1; tags 18 to 50 are the length-delimited strings 2 to 6;
            // tag 56 is the varint field 7.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }

                    case 8: {
                        this.trackIndex = input.readInt32();
                        break;
                    }
                    case 18: {
                        this.language = input.readString();
                        break;
                    }
                    case 26: {
                        this.mimeType = input.readString();
                        break;
                    }
                    case 34: {
                        this.name = input.readString();
                        break;
                    }
                    case 42: {
                        this.id = input.readString();
                        break;
                    }
                    case 50: {
                        this.url = input.readString();
                        break;
                    }
                    case 56: {
                        this.originalCompositeIndex = input.readInt32();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a new subtitle track, throwing
         * InvalidProtocolBufferNanoException on bad bytes.
         */
        public static SubtitleTrackDTO parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(
                    new SubtitleTrackDTO(), data);
        }

        /**
         * Merges from a stream into a new subtitle track until the stream or its limit ends.
         */
        public static SubtitleTrackDTO parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new SubtitleTrackDTO().mergeFrom(input);
        }
    }

    /**
     * One chunk record: source URI, media and chunk type codes, media time range in microseconds,
     * byte position, length and bytes read, local file, index, track index and a finished flag.
     */
    final class ChunkDTO extends MessageNano {

        // string uri = 1;
        public String uri;
        // int32 mediaType = 2;
        public int mediaType;
        // int32 chunkType = 3;
        public int chunkType;
        // int64 mediaStartUs = 4;
        public long mediaStartUs;
        // int64 mediaEndtUs = 5;
        public long mediaEndtUs;
        // int64 position = 6;
        public long position;
        // int64 length = 7;
        public long length;
        // int64 bytesRead = 8;
        public long bytesRead;
        // string file = 9;
        public String file;
        // int32 index = 10;
        public int index;
        // int32 trackIndex = 11;
        public int trackIndex;
        // bool finished = 12;
        public boolean finished;

        /**
         * Shared zero-length array created once under the common lock; DownloadDTO.clear() uses it
         * for chunks.
         */
        public static ChunkDTO[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new ChunkDTO[0];
                    }
                }
            }
            return _emptyArray;
        }

        private static volatile ChunkDTO[] _emptyArray;

        public ChunkDTO() {
            clear();
        }

        /**
         * uri and file start as "" and every number at 0, so a cleared chunk can be written
         * without null fields.
         */
        public ChunkDTO clear() {
            uri = "";
            mediaType = 0;
            chunkType = 0;
            mediaStartUs = 0L;
            mediaEndtUs = 0L;
            position = 0L;
            length = 0L;
            bytesRead = 0L;
            file = "";
            index = 0;
            trackIndex = 0;
            finished = false;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Every field is written, including zeros, empty strings and false, so a cleared chunk
            // still encodes all twelve fields. Example: the cleared chunk is 2 bytes per field, 24
            // bytes in total.
            output.writeString(1, this.uri);
            output.writeInt32(2, this.mediaType);
            output.writeInt32(3, this.chunkType);
            output.writeInt64(4, this.mediaStartUs);
            output.writeInt64(5, this.mediaEndtUs);
            output.writeInt64(6, this.position);
            output.writeInt64(7, this.length);
            output.writeInt64(8, this.bytesRead);
            output.writeString(9, this.file);
            output.writeInt32(10, this.index);
            output.writeInt32(11, this.trackIndex);
            output.writeBool(12, this.finished);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Counts all twelve fields unconditionally, matching writeTo.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(1, this.uri);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(2, this.mediaType);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(3, this.chunkType);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt64Size(4, this.mediaStartUs);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt64Size(5, this.mediaEndtUs);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt64Size(6, this.position);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt64Size(7, this.length);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt64Size(8, this.bytesRead);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(9, this.file);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(10, this.index);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(11, this.trackIndex);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(12, this.finished);
            return size;
        }

        @Override
        public ChunkDTO mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Varint tags 16 to 64 carry the type codes and the 64-bit offsets; tags 10 and 74 are
            // the two strings.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }

                    case 10: {
                        this.uri = input.readString();
                        break;
                    }
                    case 16: {
                        this.mediaType = input.readInt32();
                        break;
                    }
                    case 24: {
                        this.chunkType = input.readInt32();
                        break;
                    }
                    case 32: {
                        this.mediaStartUs = input.readInt64();
                        break;
                    }
                    case 40: {
                        this.mediaEndtUs = input.readInt64();
                        break;
                    }
                    case 48: {
                        this.position = input.readInt64();
                        break;
                    }
                    case 56: {
                        this.length = input.readInt64();
                        break;
                    }
                    case 64: {
                        this.bytesRead = input.readInt64();
                        break;
                    }
                    // Tag 74 is field 9 (9*8+2), the local file string.
                    case 74: {
                        this.file = input.readString();
                        break;
                    }
                    case 80: {
                        this.index = input.readInt32();
                        break;
                    }
                    case 88: {
                        this.trackIndex = input.readInt32();
                        break;
                    }
                    // Tag 96 is field 12 as a varint (12*8); tag 80 is index and tag 88 is
                    // trackIndex.
                    case 96: {
                        this.finished = input.readBool();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a new chunk, throwing
         * InvalidProtocolBufferNanoException on malformed input.
         */
        public static ChunkDTO parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(new ChunkDTO(), data);
        }

        /**
         * Merges from a stream into a new chunk until the stream or its limit ends.
         */
        public static ChunkDTO parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new ChunkDTO().mergeFrom(input);
        }
    }

    /**
     * DRM settings for a download: a URL, a flag for playing clear samples without keys, two
     * integer DRM codes and an offline id string.
     */
    final class DrmConfigurationDTO extends MessageNano {

        // string url = 1;
        public String url;
        // bool playClearSamplesWithoutKeys = 2;
        public boolean playClearSamplesWithoutKeys;
        // int32 drm = 3;
        public int drm;
        // int32 audioDrm = 4;
        public int audioDrm;
        // string offlineId = 5;
        public String offlineId;

        /**
         * Shared zero-length array, lazily created under the library lock.
         */
        public static DrmConfigurationDTO[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new DrmConfigurationDTO[0];
                    }
                }
            }
            return _emptyArray;
        }

        private static volatile DrmConfigurationDTO[] _emptyArray;

        public DrmConfigurationDTO() {
            clear();
        }

        /**
         * url and offlineId start as "" so writeTo can always encode them.
         */
        public DrmConfigurationDTO clear() {
            url = "";
            playClearSamplesWithoutKeys = false;
            drm = 0;
            audioDrm = 0;
            offlineId = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // All five fields are written unconditionally, so a cleared configuration still
            // encodes five entries of two bytes each.
            output.writeString(1, this.url);
            output.writeBool(2, this.playClearSamplesWithoutKeys);
            output.writeInt32(3, this.drm);
            output.writeInt32(4, this.audioDrm);
            output.writeString(5, this.offlineId);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Counts every field unconditionally to match writeTo.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(1, this.url);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(2, this.playClearSamplesWithoutKeys);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(3, this.drm);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(4, this.audioDrm);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(5, this.offlineId);
            return size;
        }

        @Override
        public DrmConfigurationDTO mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Tags 10 and 42 are the strings url and offlineId; tags 16, 24 and 32 are the bool
            // and the two integer codes.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }

                    case 10: {
                        this.url = input.readString();
                        break;
                    }
                    case 16: {
                        this.playClearSamplesWithoutKeys = input.readBool();
                        break;
                    }
                    case 24: {
                        this.drm = input.readInt32();
                        break;
                    }
                    case 32: {
                        this.audioDrm = input.readInt32();
                        break;
                    }
                    // Tag 42 is field 5 (5*8+2), the offline id.
                    case 42: {
                        this.offlineId = input.readString();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a new configuration, throwing
         * InvalidProtocolBufferNanoException on bad bytes.
         */
        public static DrmConfigurationDTO parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(
                    new DrmConfigurationDTO(), data);
        }

        /**
         * Merges from a stream into a new configuration; DownloadDTO instead merges into its
         * existing instance through readMessage.
         */
        public static DrmConfigurationDTO parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new DrmConfigurationDTO().mergeFrom(input);
        }
    }

    /**
     * A second DRM settings message with asset, URL, merchant, user, session, mobile flag and URL,
     * and offline id fields.
     */
    final class DrmTodayConfigurationDTO extends MessageNano {

        /**
         * Shared zero-length array created once under the common lock; declaring it before the
         * fields does not change how it works.
         */
        public static DrmTodayConfigurationDTO[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new DrmTodayConfigurationDTO[0];
                    }
                }
            }
            return _emptyArray;
        }

        private static volatile DrmTodayConfigurationDTO[] _emptyArray;

        // string assetId = 1;
        public String assetId;
        // string url = 2;
        public String url;
        // string merchant = 3;
        public String merchant;
        // int32 drm = 4;
        public int drm;
        // string user = 5;
        public String user;
        // string sessionId = 6;
        public String sessionId;
        // bool mobile = 7;
        public boolean mobile;
        // string mobileUrl = 8;
        public String mobileUrl;
        // string offlineId = 9;
        public String offlineId;

        public DrmTodayConfigurationDTO() {
            clear();
        }

        /**
         * Every string is reset to "" because writeTo and computeSerializedSize read them without
         * null checks.
         */
        public DrmTodayConfigurationDTO clear() {
            assetId = "";
            url = "";
            merchant = "";
            drm = 0;
            user = "";
            sessionId = "";
            mobile = false;
            mobileUrl = "";
            offlineId = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Only assetId and mobileUrl are omitted when empty; every other field is written even
            // when empty, zero or false.
            if (!this.assetId.equals("")) {
                output.writeString(1, this.assetId);
            }
            output.writeString(2, this.url);
            output.writeString(3, this.merchant);
            output.writeInt32(4, this.drm);
            output.writeString(5, this.user);
            output.writeString(6, this.sessionId);
            output.writeBool(7, this.mobile);
            if (!this.mobileUrl.equals("")) {
                output.writeString(8, this.mobileUrl);
            }
            output.writeString(9, this.offlineId);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Uses the same split as writeTo: assetId and mobileUrl are conditional, and the other
            // seven fields are always counted.
            int size = super.computeSerializedSize();
            if (!this.assetId.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(1, this.assetId);
            }
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(2, this.url);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(3, this.merchant);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(4, this.drm);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(5, this.user);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(6, this.sessionId);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(7, this.mobile);
            if (!this.mobileUrl.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeStringSize(8, this.mobileUrl);
            }
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeStringSize(9, this.offlineId);
            return size;
        }

        @Override
        public DrmTodayConfigurationDTO mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Tags 10 to 74 map to fields 1 to 9; tags 32 and 56 are the varint fields drm and
            // mobile, and the rest are strings.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }

                    case 10: {
                        this.assetId = input.readString();
                        break;
                    }
                    case 18: {
                        this.url = input.readString();
                        break;
                    }
                    case 26: {
                        this.merchant = input.readString();
                        break;
                    }
                    case 32: {
                        this.drm = input.readInt32();
                        break;
                    }
                    case 42: {
                        this.user = input.readString();
                        break;
                    }
                    case 50: {
                        this.sessionId = input.readString();
                        break;
                    }
                    // Tag 56 is field 7 as a varint (7*8); any non-zero value reads as true.
                    case 56: {
                        this.mobile = input.readBool();
                        break;
                    }
                    case 66: {
                        this.mobileUrl = input.readString();
                        break;
                    }
                    case 74: {
                        this.offlineId = input.readString();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a new configuration, throwing
         * InvalidProtocolBufferNanoException on malformed data.
         */
        public static DrmTodayConfigurationDTO parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(
                    new DrmTodayConfigurationDTO(), data);
        }

        /**
         * Merges from a stream into a new configuration until the stream or its limit ends.
         */
        public static DrmTodayConfigurationDTO parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new DrmTodayConfigurationDTO().mergeFrom(input);
        }
    }

    /**
     * Progress for one track download: position in microseconds, a completed flag, type, index and
     * content codes, an HD-removal flag, bytes read and total size.
     */
    final class TrackDownloadDTO extends MessageNano {

        // int64 positionUs = 1
        public long positionUs;
        // bool completed = 2
        public boolean completed;
        // int32 type = 3
        public int type;
        // int32 originalCompositeIndex = 4
        public int originalCompositeIndex;
        // int32 enumIndex = 5
        public int enumIndex;
        // bool removeHdContent = 6
        public boolean removeHdContent;
        // int64 bytesRead = 7
        public long bytesRead;
        // int32 contentType = 8;
        public int contentType;
        // int64 size = 9;
        public long size;

        /**
         * Shared zero-length array lazily created under the common lock; DownloadDTO.clear() uses
         * it for all three track-download arrays.
         */
        public static TrackDownloadDTO[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new TrackDownloadDTO[0];
                    }
                }
            }
            return _emptyArray;
        }

        private static volatile TrackDownloadDTO[] _emptyArray;

        public TrackDownloadDTO() {
            clear();
        }

        /**
         * All fields are numbers or booleans, so clear() only zeroes them; nothing here can be
         * null.
         */
        public TrackDownloadDTO clear() {
            positionUs = 0L;
            completed = false;
            type = 0;
            originalCompositeIndex = 0;
            enumIndex = 0;
            removeHdContent = false;
            bytesRead = 0L;
            contentType = 0;
            size = 0L;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Every field is written even when zero or false. Example: a cleared entry encodes
            // nine two-byte fields, 18 bytes in total.
            output.writeInt64(1, this.positionUs);
            output.writeBool(2, this.completed);
            output.writeInt32(3, this.type);
            output.writeInt32(4, this.originalCompositeIndex);
            output.writeInt32(5, this.enumIndex);
            output.writeBool(6, this.removeHdContent);
            output.writeInt64(7, this.bytesRead);
            output.writeInt32(8, this.contentType);
            output.writeInt64(9, this.size);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // The local variable size hides the field of the same name, so the field must be read
            // as this.size; a bare size in the final call would add the running total instead.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt64Size(1, this.positionUs);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(2, this.completed);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(3, this.type);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(4, this.originalCompositeIndex);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(5, this.enumIndex);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeBoolSize(6, this.removeHdContent);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt64Size(7, this.bytesRead);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt32Size(8, this.contentType);
            // this.size is the message field, counted unconditionally like the other eight, to
            // match writeTo.
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                    .computeInt64Size(9, this.size);
            return size;
        }

        @Override
        public TrackDownloadDTO mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Tags 8 to 72 are fields 1 to 9, all varints; the booleans at tags 16 and 48 read any
            // non-zero value as true.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }

                    case 8: {
                        this.positionUs = input.readInt64();
                        break;
                    }
                    case 16: {
                        this.completed = input.readBool();
                        break;
                    }
                    case 24: {
                        this.type = input.readInt32();
                        break;
                    }
                    case 32: {
                        this.originalCompositeIndex = input.readInt32();
                        break;
                    }
                    case 40: {
                        this.enumIndex = input.readInt32();
                        break;
                    }
                    case 48: {
                        this.removeHdContent = input.readBool();
                        break;
                    }
                    case 56: {
                        this.bytesRead = input.readInt64();
                        break;
                    }
                    case 64: {
                        this.contentType = input.readInt32();
                        break;
                    }
                    // Tag 72 is field 9 as a varint (9*8), read into the 64-bit size field.
                    case 72: {
                        this.size = input.readInt64();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a new progress entry, throwing
         * InvalidProtocolBufferNanoException on malformed bytes.
         */
        public static TrackDownloadDTO parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(
                    new TrackDownloadDTO(), data);
        }

        /**
         * Merges from a stream into a new progress entry until the stream or its current limit
         * ends.
         */
        public static TrackDownloadDTO parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new TrackDownloadDTO().mergeFrom(input);
        }
    }
}
