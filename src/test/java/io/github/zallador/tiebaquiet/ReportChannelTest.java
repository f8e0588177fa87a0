package io.github.zallador.tiebaquiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import crash.report.CrashHandler;
import crash.report.CrashReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/** Reports from the host process to the app's StatusProvider, and the host's crash handler. */
@RunWith(RobolectricTestRunner.class)
public class ReportChannelTest {
    static final int HOST_UID = 10_123;
    private Application app;

    @Before public void hostUid() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(10_999, "com.example.other");
        callAsHost();
    }

    /** Binder calls into the app now come from the host's uid. */
    static void callAsHost() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(HOST_UID, TiebaQuietModule.TARGET_PACKAGE);
        ShadowBinder.setCallingUid(HOST_UID);
    }

    static Bundle batch(String... pairs) {
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            keys.add(pairs[i]);
            values.add(pairs[i + 1]);
        }
        Bundle extras = new Bundle();
        extras.putStringArray("keys", keys.toArray(new String[0]));
        extras.putStringArray("values", values.toArray(new String[0]));
        return extras;
    }

    private Bundle send(Bundle extras) {
        return app.getContentResolver().call(Uri.parse("content://" + StatusProvider.AUTHORITY), "report", null, extras);
    }

    static String now() {
        return Long.toString(System.currentTimeMillis());
    }

    @Test public void permittedReportIsStoredAndOtherCallerRefused() {
        send(batch("meta.session", "s1", "meta.updated_at", now(), "reg.splash_no_ad", "splash_forbid_b",
                "hit.splash_no_ad", "3", "err.splash_no_ad", "1", "crash0", "123|main|boom"));
        assertTrue(StatusProvider.hasFreshReport(app));
        assertEquals("splash_forbid_b", StatusProvider.reportString(app, "reg.", "splash_no_ad"));
        assertEquals(3, StatusProvider.reportHit(app, "splash_no_ad"));
        assertEquals(1, StatusProvider.reportError(app, "splash_no_ad"));
        assertEquals("123|main|boom", StatusProvider.reportCrash(app, 0));

        ShadowBinder.setCallingUid(10_999);
        assertNull(send(batch("meta.session", "s1", "hit.splash_no_ad", "9")));
        assertEquals(3, StatusProvider.reportHit(app, "splash_no_ad"));
    }

    @Test public void storeRules() {
        SharedPreferences store = app.getSharedPreferences(StatusProvider.PREFS, 0);
        store.edit().putString("hit.float_ad", "7").commit();
        send(batch("meta.session", "s1", "meta.updated_at", now(), "hit.splash_no_ad", "3", "skip.float_ad", "x"));
        // Legacy keys without the value prefix go with the first batch.
        assertFalse(store.contains("hit.float_ad"));
        // Counters only grow within a session.
        send(batch("meta.session", "s1", "hit.splash_no_ad", "2"));
        assertEquals(3, StatusProvider.reportHit(app, "splash_no_ad"));
        // A new session drops the old session's feature data.
        send(batch("meta.session", "s2", "hit.splash_no_ad", "1"));
        assertEquals(1, StatusProvider.reportHit(app, "splash_no_ad"));
        assertNull(StatusProvider.reportString(app, "skip.", "float_ad"));
        // A batch of malformed entries is refused before anything is written.
        int before = store.getAll().size();
        assertNull(send(batch("unknown.key", "1", "hit.no_such_feature", "5")));
        Bundle uneven = batch("meta.session", "s3", "hit.splash_no_ad", "4");
        uneven.putStringArray("values", new String[] {"s3"});
        assertNull(send(uneven));
        assertEquals(before, store.getAll().size());
        // failedFeatureCount ignores a report older than its time window.
        send(batch("meta.updated_at", now(), "skip.splash_no_ad", "anchor missing"));
        assertEquals(1, StatusProvider.failedFeatureCount(app));
        send(batch("meta.session", "s4", "meta.updated_at", "1000", "skip.splash_no_ad", "anchor missing"));
        assertEquals(0, StatusProvider.failedFeatureCount(app));
    }

    @Test public void hostCrashIsRecordedChainedAndReported() {
        List<Throwable> previous = new ArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        try {
            CrashReporter.handlerInstalled = false;
            new BackgroundTask(1).run();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof CrashHandler);
            IllegalStateException crash = new IllegalStateException("boom");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, previous.get(0));
            assertTrue(CrashReporter.getRecentCrash(0).contains("java.lang.IllegalStateException"));
            for (int i = 0; i < 100 && !StatusProvider.reportCrash(app, 0).contains("IllegalStateException"); i++) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                try { Thread.sleep(20); } catch (InterruptedException e) { break; }
            }
            assertTrue(StatusProvider.reportCrash(app, 0).contains("IllegalStateException"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
