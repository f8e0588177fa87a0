package io.github.zallador.tiebaquiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The diagnostics screen opened from settings, showing a report that the host sent. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsScreenTest {
    private static Preference byTitle(PreferenceScreen screen, String title) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (title.equals(String.valueOf(screen.getPreference(i).getTitle()))) return screen.getPreference(i);
        }
        return null;
    }

    @Test public void showsReportAndCopiesAndExportsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ReportChannelTest.callAsHost();
        app.getContentResolver().call(android.net.Uri.parse("content://" + StatusProvider.AUTHORITY), "report", null,
                ReportChannelTest.batch("meta.session", "s1", "meta.updated_at", ReportChannelTest.now(),
                        "reg.splash_no_ad", "splash_forbid_b", "hit.splash_no_ad", "3", "crash0", "123|main|boom"));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        settings.findPreference("page_diagnostics").performClick();
        ShadowLooper.idleMainLooper();
        DiagnosticsFragment diagnostics = (DiagnosticsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        SettingsScreenTest.waitUntil(() -> diagnostics.findPreference("diag_splash_no_ad") != null);

        String row = String.valueOf(diagnostics.findPreference("diag_splash_no_ad").getSummary());
        assertTrue(row, row.contains("registered") && row.contains("hit 3"));
        assertEquals(diagnostics.getString(R.string.diag_no_data),
                String.valueOf(diagnostics.findPreference("diag_yun_dialog").getSummary()));
        assertNotNull(diagnostics.findPreference("core_ui_diag_health"));
        PreferenceScreen screen = diagnostics.getPreferenceScreen();
        assertNotNull(byTitle(screen, diagnostics.getString(R.string.diag_crash_category)));

        byTitle(screen, diagnostics.getString(R.string.diag_copy)).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
        assertTrue(copied, copied.contains("AD-01") && copied.contains("hit 3") && copied.contains("crash0 123|main|boom"));

        byTitle(screen, diagnostics.getString(R.string.diag_export_title)).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String exported = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(exported, exported.contains("AD-01") && exported.contains("crash0 123|main|boom")
                && exported.contains(diagnostics.getString(R.string.diag_section_hits)));
    }

    @Test public void emptyStateThenRefreshShowsNewReport() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container))
                .findPreference("page_diagnostics").performClick();
        ShadowLooper.idleMainLooper();
        DiagnosticsFragment diagnostics = (DiagnosticsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        SettingsScreenTest.waitUntil(() -> diagnostics.findPreference("diagnostics_empty") != null);
        assertTrue(byTitle(diagnostics.getPreferenceScreen(), diagnostics.getString(R.string.diag_crash_category)) == null);

        ReportChannelTest.callAsHost();
        app.getContentResolver().call(android.net.Uri.parse("content://" + StatusProvider.AUTHORITY), "report", null,
                ReportChannelTest.batch("meta.session", "s1", "meta.updated_at", ReportChannelTest.now(), "hit.float_ad", "5"));
        byTitle(diagnostics.getPreferenceScreen(), diagnostics.getString(R.string.diag_refresh)).performClick();
        SettingsScreenTest.waitUntil(() -> diagnostics.findPreference("diagnostics_empty") == null
                && String.valueOf(diagnostics.findPreference("diag_float_ad").getSummary()).contains("hit 5"));
    }
}
