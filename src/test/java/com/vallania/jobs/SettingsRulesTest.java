/*
 * Robolectric tests pin the SDK rules that hang off the shared settings: host failover through
 * HostFailoverExecutor and MainHostManager, the black-device state of AppSettingManager, GDPR
 * consent, cache trimming, extraction of the ad flow archive, and the cellular type mapping. setUp
 * puts the Robolectric application into AppContextHolder, sets the host property to D, swaps in a
 * fresh response naming A and B, and clears the remembered host. tearDown puts back the saved
 * response and context and clears the property. The request helper drives executeWithFailover with
 * a fake per-host call, logging each host tried in `tried` and each outcome in `results` for the
 * failover tests to read.
 */
package com.vallania.jobs;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.dravivan.sdk.core.DravivanAds;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.utils.CacheManager;
import com.vallania.sdk.base.common.metadata.NetworkMetadata;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.base.common.setting.AppSettingCallback;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.network.AppSettingResponse;
import com.vallania.sdk.base.network.host.AppSettingListener;
import com.vallania.sdk.base.network.host.HostFailoverExecutor;
import com.vallania.sdk.base.network.host.MainHostManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The settings rules: the host failover order and what it remembers, the black-device rule, consent, the cache trim, the ad flow archive, the cellular generation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    /**
     * A and B are named by the settings and D comes from the system property; the tests expect D
     * last in the queue, as in B, A, D after a success on B.
     */
    static final String A = "http://a.test", B = "http://b.test", D = "http://d.test";
    /**
     * This is the shared singleton, so every test changes global state; setUp and tearDown save
     * and put back its response.
     */
    private final AppSettingManager settings = SettingsHolder.INSTANCE;
    private AppSettingResponse saved;
    private android.content.Context savedContext;
    /**
     * JUnit makes a new instance for each test, so these lists start empty in each one and only
     * request appends to them.
     */
    private final List<String> tried = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Kept so tearDown can put the earlier context back for tests that run later in the same
        // JVM.
        savedContext = AppContextHolder.getInstance().context;
        AppContextHolder.getInstance().context = RuntimeEnvironment.getApplication();
        System.setProperty(CommonConstants.HOST_PROPERTY, D);
        saved = settings.response;
        settings.response = new AppSettingResponse();
        // Hosts are comma-and-space separated; with nothing remembered, the failover tests expect
        // A, then B, then D.
        settings.response.sdkServerHost = A + ", " + B;
        // Without this, a host remembered by an earlier test (for example B) would lead the queue
        // and change the order asserted below.
        MainHostManager.clearLastSuccess();
    }

    @After
    public void tearDown() {
        settings.response = saved;
        AppContextHolder.getInstance().context = savedContext;
        System.clearProperty(CommonConstants.HOST_PROPERTY);
    }

    /** Runs one request through failover; each host answers with what {@code answer} gives it (a Throwable fails). */
    void request(String path, java.util.function.Function<String, Object> answer) {
        HostFailoverExecutor.executeWithFailover(path, (host, callback) -> {
            tried.add(host);
            Object a = answer.apply(host);
            // A Throwable answer is reported through onError, which leaves the executor to decide
            // whether to try the next host.
            if (a instanceof Throwable) {
                callback.onError((Throwable) a);
            } else {
                callback.onSuccess(a);
            }
        }, new AppSettingListener() {
            public void onSuccess(Object result) {
                results.add(result);
            }

            public void onError(Throwable error) {
                // Errors are recorded by message, so assertions compare plain strings such as
                // "refused".
                results.add(error.getMessage());
            }
        });
    }

    @Test
    public void aDomainFailureFallsOverToTheNextHostWhichIsRememberedFirst() {
        // UnknownHostException on A counts as a domain failure, so the executor moves on to B,
        // which answers "ok".
        request("/ad", host -> host.equals(A) ? new UnknownHostException(A) : "ok");
        assertEquals(List.of(A, B), tried);
        assertEquals(List.of("ok"), results);
        // B's success is remembered and moves it to the front, ahead of A and the property host D.
        assertEquals(List.of(B, A, D), MainHostManager.buildQueue());
    }

    @Test
    public void otherErrorsStopFailoverExceptForTheAppSetting() {
        // An IOException on an ordinary path ends the request after the first host, A.
        request("/ad", host -> new IOException("refused"));
        assertEquals(List.of(A), tried);
        tried.clear();
        // The same error on "/appsetting" makes the executor try A, B and D in turn; each request
        // adds one "refused" to results.
        request("/appsetting", host -> new IOException("refused"));
        assertEquals(List.of(A, B, D), tried);
        assertEquals(List.of("refused", "refused"), results);
    }

    @Test
    public void theRememberedHostIsDroppedWhenTheSettingsNoLongerNameIt() {
        MainHostManager.markHostSuccess(B);
        AppSettingResponse updated = new AppSettingResponse();
        updated.sdkServerHost = B;
        // The updated settings still name B, so the remembered host is kept.
        MainHostManager.onAppSettingUpdated(settings.response, updated);
        assertEquals(B, MainHostManager.getLastSuccess());
        updated.sdkServerHost = A;
        // Now only A is named, so the remembered B is cleared to an empty string.
        MainHostManager.onAppSettingUpdated(settings.response, updated);
        assertEquals("", MainHostManager.getLastSuccess());
    }

    @Test
    public void anAnswerOfState1MakesTheDeviceBlackForBlackDeviceDurationHours() {
        AppSettingResponse kept = settings.response, black = new AppSettingResponse();
        black.state = 1;
        // A state-1 answer leaves the kept response in place and only flags the device black.
        new AppSettingCallback(settings, "test").onSuccess(black);
        assertSame(kept, settings.response);
        assertTrue(settings.isBlackDevice());
        // While the device is black, the update check starts no fetch, so fetching stays false.
        settings.checkAppSettingsUpdateImpl("test");
        assertFalse(settings.fetching);
        settings.response.blackDeviceDuration = 24;
        // Dating the black mark 25 hours back (90,000,000 ms) puts it one hour past the 24-hour
        // duration, so the device stops being black and the stored flag reads false.
        PrefStore.setValue(PrefKeys.blackDeviceTime, System.currentTimeMillis() - 25 * 3600_000L);
        assertFalse(settings.isBlackDevice());
        assertFalse((Boolean) PrefKeys.blackDevice.getValue());
    }

    @Test
    public void personalDataIsNotCollectedOnceGdprConsentIsWithheld() {
        assertTrue(VallaNiaAds.canCollectPersonalInformation());
        DravivanAds.setGDPRConsent(false);
        try {
            assertFalse(VallaNiaAds.canCollectPersonalInformation());
        } finally {
            // Restored in finally so that consent stays on for later tests even if the assertion
            // fails.
            DravivanAds.setGDPRConsent(true);
        }
    }

    @Test
    public void aCacheOverItsLimitLosesItsOlderHalf() throws Exception {
        File dir = FileCache.getFileDir();
        // Four 1 KB files with rising modification times: f0 is the oldest and f3 the newest.
        for (int i = 0; i < 4; i++) {
            File f = new File(dir, "f" + i);
            Files.write(f.toPath(), new byte[1024]);
            assertTrue(f.setLastModified(1_000_000L * (i + 1)));
        }
        long max = CacheManager.maxCacheSize;
        // At 20 MiB plus 4096 bytes (20,975,616), trimCache keeps all four files.
        CacheManager.maxCacheSize = 20 * 1024 * 1024 + 4096;
        CacheManager.trimCache();
        assertEquals(4, dir.list().length);
        // At 20 MiB plus 1024 bytes, trimCache must drop the older half, f0 and f1.
        CacheManager.maxCacheSize = 20 * 1024 * 1024 + 1024;
        CacheManager.trimCache();
        // The static limit is restored before the assertion, so a failure does not leak the
        // lowered limit into other tests.
        CacheManager.maxCacheSize = max;
        // Sorted because File.list gives no order.
        assertEquals(List.of("f2", "f3"), Arrays.stream(dir.list()).sorted().collect(Collectors.toList()));
    }

    @Test
    public void anAdFlowArchiveWhoseConfigSitsInAFolderEntryIsStillInstalled() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir(), zip = new File(dir, "adflow.zip"), target = new File(dir, "adflow");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A folder entry comes before the config entry, so the config sits under the "adflow/"
            // prefix yet must end up directly in target.
            out.putNextEntry(new ZipEntry("adflow/"));
            out.putNextEntry(new ZipEntry("adflow/ad_flow_config.json"));
            out.write("{\"version\":\"2.0\"}".getBytes());
        }
        FileUtils.saveToDir(zip, target);
        assertEquals("{\"version\":\"2.0\"}", FileUtils.readText(new File(target, "ad_flow_config.json")));
    }

    @Test
    public void gsmCountsAs2gAndTdScdmaAs3g() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Marks READ_PHONE_STATE as requested and granted in the package info that Robolectric's
        // package manager returns for the app.
        info.requestedPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ShadowTelephonyManager phone = Shadows.shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_GSM);
        // GSM must give 6 and TD-SCDMA 7, the values the test name calls 2G and 3G; LTE gives 8.
        assertEquals(6, NetworkMetadata.getCellularType(app));
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_TD_SCDMA);
        assertEquals(7, NetworkMetadata.getCellularType(app));
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(8, NetworkMetadata.getCellularType(app));
    }
}
