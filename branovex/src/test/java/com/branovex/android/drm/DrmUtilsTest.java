/*
 * Tests the static DrmUtils helpers and SharedPreferencesKeyStore under Robolectric. Covered are
 * support probing and scheme selection, building Widevine and PlayReady headers and reading the
 * key id back out of each, parsing a licence response header, mapping environments to dashboard
 * URLs, and storing offline key records. Each change to PlayerSDK.DRM_SETTINGS is followed by
 * clearSupportedDRM so the next probe reads the new setting, and tearDown restores both.
 */
package com.branovex.android.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.player.DrmKeyStorage;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.extractor.mp4.PsshAtomUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The DRM helpers: device probe, header building and key id parsing, DRMtoday helpers, key store. */
@RunWith(RobolectricTestRunner.class)
public class DrmUtilsTest {

    /**
     * The key id used in every header round trip below; its PlayReady byte order is PLAYREADY_KID.
     */
    static final UUID KID = UUID.fromString("10000000-1000-1000-1000-100000000001");
    /** KID as PlayReady writes it: the first three GUID fields little-endian. */
    static final byte[] PLAYREADY_KID = {0, 0, 0, 0x10, 0, 0x10, 0, 0x10, 0x10, 0, 0x10, 0, 0, 0, 0, 1};

    @After
    public void tearDown() {
        // Undoes the PlayReady verification the first test adds, then clears the probe results so
        // the next test starts fresh.
        PlayerSDK.DRM_SETTINGS.drmSchemesToVerify.remove(Drm.Playready);
        DrmUtils.clearSupportedDRM();
    }

    @Test
    public void probeTrustsTheApiUnlessTheSchemeIsToBeVerifiedWithMediaDrm() {
        // The platform API reports no scheme here; Widevine is verified with MediaDrm by default.
        DrmUtils.clearSupportedDRM();
        // Widevine counts as supported only through MediaDrm verification, and it reports SOFTWARE
        // level. BestAvailable therefore picks it, and excluding it falls back to Clearkey.
        assertTrue(DrmUtils.isDrmSupported(Drm.Widevine));
        assertFalse(DrmUtils.isDrmSupported(Drm.Playready));
        assertEquals(SecurityLevel.SOFTWARE, DrmUtils.getDeviceSecurityLevel(Drm.Widevine));
        assertEquals(Drm.Widevine, DrmUtils.selectBestDrm(Drm.BestAvailable));
        assertEquals(Drm.Clearkey, DrmUtils.selectBestDrmExcluded(Set.of(Drm.Widevine)));

        // Once PlayReady is also on the verify list and the results are cleared, it is reported as
        // supported as well.
        PlayerSDK.DRM_SETTINGS.drmSchemesToVerify.add(Drm.Playready);
        DrmUtils.clearSupportedDRM();
        assertTrue(DrmUtils.isDrmSupported(Drm.Playready));
    }

    @Test
    public void keyIdsAreReadFromTheHeadersTheHelpersBuild() {
        // Only the key id is read back; the other arguments just fill the header.
        byte[] widevine = DrmUtils.generateWidvineCencHeader(KID, new byte[] {1}, "provider", "policy");
        assertEquals(KID, DrmUtils.getKIDFromWidevineHeader(widevine));
        // Wrapping the header in a PSSH atom checks that the scheme-data reader finds the same key
        // id inside the box.
        DrmInitData.SchemeData widevineData = new DrmInitData.SchemeData(SdkConsts.WIDEVINE_UUID, MimeTypes.VIDEO_MP4,
                PsshAtomUtil.buildPsshAtom(SdkConsts.WIDEVINE_UUID, widevine));
        assertEquals(KID, DrmUtils.getKIDFromWidevineSchemeData(widevineData));

        // The PlayReady header is built from the Widevine header and carries its key id over. It
        // is UTF-16LE XML, which is why the KID check decodes it that way.
        byte[] playready = DrmUtils.generatePlayreadyHeader(widevine, "https://lic.example/pr");
        assertEquals(KID, DrmUtils.getKIDFromPlayreadySchemeData(playready));
        String xml = new String(playready, StandardCharsets.UTF_16LE);
        assertTrue(xml, xml.contains("<KID>" + Base64.encodeToString(PLAYREADY_KID, Base64.NO_WRAP) + "</KID>"));
        // Converting the swapped PlayReady bytes back gives the original KID.
        assertEquals(KID, DrmUtils.cencFromPlayreadyKID(Base64.encodeToString(PLAYREADY_KID, Base64.NO_WRAP)));
        assertTrue(DrmUtils.isPlayreadyHeader(playready));
        assertFalse(DrmUtils.isPlayreadyHeader(widevine));
    }

    @Test
    public void drmTodayDeliveryIdAndDashboardComeFromTheLicenceAnswer() {
        // The x-dt-li value is Base64 JSON whose "ti" field is the delivery id; without that
        // header the result is null.
        String li = Base64.encodeToString("{\"ti\":\"delivery-9\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals("delivery-9", DrmUtils.getDrmTodayIdFromResponseHeader(Map.of("x-dt-li", List.of(li))));
        assertNull(DrmUtils.getDrmTodayIdFromResponseHeader(Map.of("other", List.of(li))));
        assertEquals(DrmUtils.STAGING_DT_DASHBOARD_URL, DrmUtils.getDrmTodayDashboardUrl(DrmTodayConfiguration.ENVIRONMENT_STAGING));
        assertEquals(DrmUtils.PROD_DT_DASHBOARD_URL, DrmUtils.getDrmTodayDashboardUrl(DrmTodayConfiguration.ENVIRONMENT_PRODUCTION));
        // A URL that matches neither environment constant yields null.
        assertNull(DrmUtils.getDrmTodayDashboardUrl("http://127.0.0.1/lic"));
    }

    @Test
    public void keyStoreKeepsRecordsAcrossInstances() {
        byte[] keySetId = {1, 2, 3};
        // The record is written through one instance and read through new ones, so it must come
        // from shared preferences and not from instance memory.
        new SharedPreferencesKeyStore(RuntimeEnvironment.getApplication())
                .add("movie", new DrmKeyStorage(keySetId, 500, 9_000_000, 1_000, 20, (byte) 1));

        SharedPreferencesKeyStore store = new SharedPreferencesKeyStore(RuntimeEnvironment.getApplication());
        DrmKeyStorage stored = store.get("movie");
        // Adding 0 widens the key set id bytes to int so they equal the Integer literals; the
        // other fields come back with the values given to the constructor, in the same order.
        assertEquals(List.of(1, 2, 3, 500L, 9_000_000L, 1_000L, 20L, (byte) 1),
                List.of(stored.keySetId[0] + 0, stored.keySetId[1] + 0, stored.keySetId[2] + 0, stored.serverToLocalOffsetMs,
                        stored.keyValidUntilMs, stored.storedAtTimeMs, stored.storedAtElapsedRealtimeMs, stored.flags));
        store.delete("movie");
        // After delete, a fresh instance finds no record.
        assertNull(new SharedPreferencesKeyStore(RuntimeEnvironment.getApplication()).get("movie"));
    }
}
