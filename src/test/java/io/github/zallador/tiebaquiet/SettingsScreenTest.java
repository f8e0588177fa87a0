package io.github.zallador.tiebaquiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The settings screen as MainActivity shows it, with the framework service stand-in bound or not. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private ActivityController<MainActivity> controller;

    @Before public void clean() {
        XposedService.writesRefused = false;
        XposedServiceHelper.die();
        XposedService.clearRemotePreferences();
    }

    @After public void close() {
        if (controller != null) controller.pause().stop().destroy();
        XposedServiceHelper.die();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    static XposedService bindService() {
        XposedService service = new XposedService();
        service.scope.add(TiebaQuietModule.TARGET_PACKAGE);
        XposedServiceHelper.bind(service);
        return service;
    }

    private SettingsFragment launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test public void toggleWritesAndSurvivesRefresh() throws Exception {
        bindService();
        SettingsFragment settings = launch();
        MaterialSwitchPreference sw = settings.findPreference("splash_no_ad");
        waitUntil(sw::isEnabled);
        assertTrue(sw.checked);
        sw.performClick();
        SharedPreferences config = XposedService.remotePreferences("config");
        waitUntil(() -> config.contains("splash_no_ad"));
        assertFalse(config.getBoolean("splash_no_ad", true));
        settings.refresh();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(sw.checked);
    }

    @Test public void failedWriteRevertsSwitch() throws Exception {
        bindService();
        SettingsFragment settings = launch();
        MaterialSwitchPreference sw = settings.findPreference("splash_no_ad");
        waitUntil(sw::isEnabled);
        XposedService.writesRefused = true;
        sw.performClick();
        assertFalse(sw.checked);
        String failed = settings.getString(R.string.action_write_failed);
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> sw.checked);
    }

    @Test public void staleReloadKeepsNewerWrite() {
        // A write confirmed after the reload's snapshot (token 5 > 3) wins over the stored value.
        assertEquals(Boolean.FALSE, SettingsFragment.resolveDisplayedValue(null, new FlagSnapshot(false, 5), 3, true));
        assertEquals(Boolean.TRUE, SettingsFragment.resolveDisplayedValue(null, new FlagSnapshot(false, 3), 3, true));
        assertEquals(Boolean.TRUE, SettingsFragment.resolveDisplayedValue(true, new FlagSnapshot(false, 5), 3, false));
    }

    @Test public void statusCardUnconnectedConnectedAndActive() throws Exception {
        SettingsFragment settings = launch();
        Preference status = settings.findPreference("status");
        assertEquals(settings.getString(R.string.status_connecting), String.valueOf(status.getTitle()));
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(settings.getString(R.string.status_unconnected), String.valueOf(status.getTitle()));
        XposedService service = bindService();
        String connected = settings.getString(R.string.status_connected);
        waitUntil(() -> connected.equals(String.valueOf(status.getTitle())));
        service.runningTargets.add(new io.github.libxposed.service.HookedTarget(TiebaQuietModule.TARGET_PACKAGE));
        controller.pause().resume();
        String active = settings.getString(R.string.status_active);
        waitUntil(() -> active.equals(String.valueOf(status.getTitle())));
    }

    @Test public void signInOffShowsDisabledMessage() throws Exception {
        bindService();
        SettingsFragment settings = launch();
        Preference signIn = settings.findPreference("action_sign_in");
        waitUntil(signIn::isEnabled);
        signIn.performClick();
        String disabled = settings.getString(R.string.action_sign_in_disabled);
        waitUntil(() -> disabled.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void signInOnWithoutHostShowsLaunchFailed() throws Exception {
        bindService();
        XposedService.remotePreferences("config").edit().putBoolean("one_key_sign", true).commit();
        SettingsFragment settings = launch();
        Preference signIn = settings.findPreference("action_sign_in");
        waitUntil(signIn::isEnabled);
        signIn.performClick();
        String failed = settings.getString(R.string.action_launch_failed);
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void featureWithMissingAnchorShowsUnavailable() throws Exception {
        ModuleStart.installHostPackage();
        bindService();
        String suffix = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.feature_unavailable_suffix);
        ModuleStartTest.withAnchors(ModuleStartTest.anchorsWithout("skin_type"), () -> {
            try {
                SettingsFragment settings = launch();
                MaterialSwitchPreference night = settings.findPreference("force_night");
                MaterialSwitchPreference splash = settings.findPreference("splash_no_ad");
                waitUntil(splash::isEnabled);
                assertFalse(night.isEnabled());
                assertTrue(String.valueOf(night.getSummary()).endsWith(suffix));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test public void signInOnLaunchesHost() throws Exception {
        bindService();
        XposedService.remotePreferences("config").edit().putBoolean("one_key_sign", true).commit();
        PackageInfo host = ModuleStart.installHostPackage();
        android.content.ComponentName logo = new android.content.ComponentName(host.packageName, host.packageName + ".LogoActivity");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(logo);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(logo,
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        SettingsFragment settings = launch();
        Preference signIn = settings.findPreference("action_sign_in");
        waitUntil(signIn::isEnabled);
        signIn.performClick();
        waitUntil(() -> {
            Intent started = shadowOf(controller.get()).peekNextStartedActivity();
            return started != null && host.packageName.equals(started.getPackage() != null
                    ? started.getPackage() : started.getComponent().getPackageName());
        });
    }

    @Test public void resetConfirmsAndRestoresDefaults() throws Exception {
        bindService();
        SharedPreferences config = XposedService.remotePreferences("config");
        config.edit().putBoolean("splash_no_ad", false).putBoolean("force_night", true).commit();
        SettingsFragment settings = launch();
        Preference reset = settings.findPreference("action_reset_defaults");
        waitUntil(reset::isEnabled);
        reset.performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String success = settings.getString(R.string.reset_success);
        waitUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(config.getBoolean("splash_no_ad", false));
        assertFalse(config.getBoolean("force_night", true));
    }

    @Test public void diagnosticsAndAboutOpenLinksOpenAndBackReturns() throws Exception {
        SettingsFragment settings = launch();
        com.google.android.material.appbar.MaterialToolbar toolbar = controller.get().findViewById(R.id.toolbar);
        settings.findPreference("page_diagnostics").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof DiagnosticsFragment);
        assertNotNull(toolbar.getNavigationIcon());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof SettingsFragment);
        ((SettingsFragment) shown()).findPreference("page_about").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof AboutFragment);
        android.widget.TextView links = shown().requireView().findViewById(R.id.core_ui_about_links);
        android.text.style.ClickableSpan[] spans = ((android.text.Spanned) links.getText())
                .getSpans(0, links.getText().length(), android.text.style.ClickableSpan.class);
        assertEquals(2, spans.length);
        spans[0].onClick(links);
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AboutFragment.FRAMEWORK_API_URL, String.valueOf(view.getData()));
        controller.get().getSupportFragmentManager().popBackStackImmediate();
        assertTrue(shown() instanceof SettingsFragment);
    }

    @Test public void warningBannerForUnadaptedHostOnly() throws Exception {
        bindService();
        SettingsFragment settings = launch();
        Preference warning = settings.findPreference("warning");
        waitUntil(() -> warning.isVisible() && String.valueOf(warning.getSummary()).contains("22.15.5.0"));
        ModuleStart.installHostPackage();
        controller.pause().resume();
        waitUntil(() -> !warning.isVisible());
    }
}
