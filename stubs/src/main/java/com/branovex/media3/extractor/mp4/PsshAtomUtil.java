/* Stand-in for the media3 fork's PsshAtomUtil (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.mp4;

import androidx.annotation.Nullable;

import com.branovex.media3.common.util.ParsableByteArray;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Builds and reads 'pssh' (protection system specific header) boxes: size, "pssh", version and
 * flags, system id, [key id count and key ids, version 1], data size and data.
 */
public final class PsshAtomUtil {

    private static final int TYPE_PSSH = 0x70737368; // "pssh"

    private PsshAtomUtil() {
    }

    /** A version 0 pssh box for the system with the given data. */
    public static byte[] buildPsshAtom(UUID systemId, @Nullable byte[] data) {
        return buildPsshAtom(systemId, null, data);
    }

    /** A pssh box; version 1 (with key ids) when keyIds is not null, else version 0. */
    public static byte[] buildPsshAtom(UUID systemId, @Nullable UUID[] keyIds, @Nullable byte[] data) {
        int dataLength = data != null ? data.length : 0;
        int size = 32 + dataLength;
        if (keyIds != null) {
            size += 4 + keyIds.length * 16;
        }
        ByteBuffer atom = ByteBuffer.allocate(size);
        atom.putInt(size);
        atom.putInt(TYPE_PSSH);
        atom.putInt(keyIds != null ? 0x01000000 : 0);
        atom.putLong(systemId.getMostSignificantBits());
        atom.putLong(systemId.getLeastSignificantBits());
        if (keyIds != null) {
            atom.putInt(keyIds.length);
            for (UUID keyId : keyIds) {
                atom.putLong(keyId.getMostSignificantBits());
                atom.putLong(keyId.getLeastSignificantBits());
            }
        }
        atom.putInt(dataLength);
        if (dataLength != 0) {
            atom.put(data);
        }
        return atom.array();
    }

    public static boolean isPsshAtom(byte[] atom) {
        return parse(atom) != null;
    }

    /** The system id of a pssh box, or null if it is not a valid one. */
    @Nullable
    public static UUID parseUuid(byte[] atom) {
        Parsed parsed = parse(atom);
        return parsed == null ? null : parsed.uuid;
    }

    /** The version of a pssh box, or -1 if it is not a valid one. */
    public static int parseVersion(byte[] atom) {
        Parsed parsed = parse(atom);
        return parsed == null ? -1 : parsed.version;
    }

    /** The key ids of a version 1 pssh box; null for version 0 or an invalid box. */
    @Nullable
    public static UUID[] parseKeyIds(byte[] atom) {
        Parsed parsed = parse(atom);
        return parsed == null ? null : parsed.keyIds;
    }

    /** The data of a pssh box for the given system, or null if it is for another or invalid. */
    @Nullable
    public static byte[] parseSchemeSpecificData(byte[] atom, UUID uuid) {
        Parsed parsed = parse(atom);
        if (parsed == null || !uuid.equals(parsed.uuid)) {
            return null;
        }
        return parsed.data;
    }

    private static final class Parsed {
        final UUID uuid;
        final int version;
        @Nullable final UUID[] keyIds;
        final byte[] data;

        Parsed(UUID uuid, int version, @Nullable UUID[] keyIds, byte[] data) {
            this.uuid = uuid;
            this.version = version;
            this.keyIds = keyIds;
            this.data = data;
        }
    }

    @Nullable
    private static Parsed parse(@Nullable byte[] atom) {
        if (atom == null || atom.length < 32) {
            return null;
        }
        ParsableByteArray in = new ParsableByteArray(atom);
        int size = in.readInt();
        if (size != atom.length || in.readInt() != TYPE_PSSH) {
            return null;
        }
        int version = (in.readInt() >> 24) & 0xFF;
        if (version > 1) {
            return null;
        }
        UUID uuid = new UUID(in.readLong(), in.readLong());
        UUID[] keyIds = null;
        if (version == 1) {
            int count = in.readUnsignedIntToInt();
            if (in.bytesLeft() < count * 16L + 4) {
                return null;
            }
            keyIds = new UUID[count];
            for (int i = 0; i < count; i++) {
                keyIds[i] = new UUID(in.readLong(), in.readLong());
            }
        }
        if (in.bytesLeft() < 4) {
            return null;
        }
        int dataSize = in.readUnsignedIntToInt();
        if (dataSize != in.bytesLeft()) {
            return null;
        }
        byte[] data = new byte[dataSize];
        in.readBytes(data, 0, dataSize);
        return new Parsed(uuid, version, keyIds, data);
    }
}
