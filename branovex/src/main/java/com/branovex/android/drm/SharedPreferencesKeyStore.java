/*
 * The default KeyStore: keeps the offline licence records in the application's private
 * SharedPreferences file "branovex_keystore", one entry per offline id. An entry holds the
 * Base64 key set id and the timing fields of the DrmKeyStorage, separated by ';'.
 */
package com.branovex.android.drm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.DrmKeyStorage;
import com.branovex.logutils.Log;

public class SharedPreferencesKeyStore implements KeyStore {

    private static final String TAG = "KeyStore";
    private static final String PREFERENCES_NAME = "branovex_keystore";
    private static final String SEPARATOR = ";";

    @NonNull
    private final SharedPreferences preferences;

    public SharedPreferencesKeyStore(@NonNull Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void add(@NonNull String offlineId, @NonNull DrmKeyStorage drmKeyStorage) {
        // Fields are written in the order get() reads them back, so a record becomes six parts
        // joined by ';' with the Base64 key set id first; Base64 output never contains ';', so the
        // split in get() stays aligned.
        String value = Base64.encodeToString(drmKeyStorage.keySetId, Base64.NO_WRAP)
                + SEPARATOR + drmKeyStorage.serverToLocalOffsetMs
                + SEPARATOR + drmKeyStorage.keyValidUntilMs
                + SEPARATOR + drmKeyStorage.storedAtTimeMs
                + SEPARATOR + drmKeyStorage.storedAtElapsedRealtimeMs
                + SEPARATOR + drmKeyStorage.flags;
        // commit() writes to disk before returning, so the entry is stored once add() returns, at
        // the cost of blocking the calling thread.
        preferences.edit().putString(offlineId, value).commit();
    }

    /**
     * An entry that cannot be read is treated as absent.
     */
    @Nullable
    @Override
    public DrmKeyStorage get(@Nullable String offlineId) {
        if (offlineId == null) {
            return null;
        }
        String value = preferences.getString(offlineId, null);
        if (value == null) {
            return null;
        }
        // Base64.decode throws IllegalArgumentException on bad Base64, and Long.parseLong and
        // Byte.parseByte throw NumberFormatException, a subclass, on a bad number; both end in the
        // null return below.
        try {
            // A limit of -1 keeps trailing empty fields, so an entry ending in ';' still counts
            // six parts and its empty field fails parsing instead of being dropped.
            String[] parts = value.split(SEPARATOR, -1);
            byte[] keySetId = Base64.decode(parts[0], Base64.NO_WRAP);
            // A value with fewer than six parts, such as a bare Base64 id with no ';', yields a
            // record built from the key set id alone.
            if (parts.length < 6) {
                return new DrmKeyStorage(keySetId);
            }
            return new DrmKeyStorage(keySetId,
                    Long.parseLong(parts[1]),
                    Long.parseLong(parts[2]),
                    Long.parseLong(parts[3]),
                    Long.parseLong(parts[4]),
                    Byte.parseByte(parts[5]));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unreadable key store entry for " + offlineId + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public void delete(@NonNull String offlineId) {
        // Removing an id that has no entry leaves the preferences unchanged.
        preferences.edit().remove(offlineId).commit();
    }
}
