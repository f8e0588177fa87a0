/*
 * Hosts the app's settings screen: it applies dynamic colors, may warn once per version code when
 * the installed signing certificate does not match a pinned SHA-256, then shows SettingsFragment
 * in settings_container and keeps the toolbar's back arrow in step with the fragment back stack.
 * Its refresh runnable is published in XposedServiceState.onBoundCallback, and the Xposed service
 * listener is registered at most once per process. refreshCurrent passes each refresh to whichever
 * known fragment is showing. onDestroy clears the shared callback only while it still holds this
 * activity's runnable.
 */
package io.github.zallador.tiebaquiet;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.DynamicColors;

import io.github.libxposed.service.XposedServiceHelper;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Held in a field so onDestroy can compare this exact instance by identity; a fresh method
     * reference there would be a different object and never match.
     */
    private final Runnable mRefreshListener = this::refreshOnUiThread;
    private MaterialToolbar mToolbar;
    /**
     * Kept as a field so the same listener instance can be removed in onDestroy.
     */
    private final FragmentManager.OnBackStackChangedListener mBackStackListener = this::syncToolbar;

    /**
     * Pads the root by the inset sizes so content clears those areas; the insets are returned
     * unconsumed so child views still receive them.
     */
    private void applyInsets() {
        View root = findViewById(R.id.root);
        ViewCompat.setOnApplyWindowInsetsListener(root,
                (v, insets) -> {
                    // system bars and system overlays
                    Insets b = insets.getInsets(519);
                    v.setPadding(b.left, b.top, b.right, b.bottom);
                    return insets;
                });
    }

    private void syncToolbar() {
        // An empty back stack means the root settings fragment is showing, so no up arrow is
        // shown.
        boolean atRoot = getSupportFragmentManager().getBackStackEntryCount() == 0;
        if (atRoot) {
            mToolbar.setNavigationIcon(null);
            mToolbar.setNavigationContentDescription(null);
        } else {
            mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            mToolbar.setNavigationContentDescription(R.string.action_back);
        }
    }

    private void refreshOnUiThread() {
        // runOnUiThread runs at once on the main thread and posts otherwise, so fragments are
        // always touched on the main thread.
        runOnUiThread(this::refreshCurrent);
    }

    private void handleBackPress(View ignored) {
        // When there is nothing to pop, the default back handling takes over.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    private void refreshCurrent() {
        // A callback can still arrive while the activity is going away; fragments are left alone
        // then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Any other fragment in the container is not refreshed.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.settings_container);
        if (current instanceof SettingsFragment) {
            ((SettingsFragment) current).refresh();
        } else if (current instanceof DiagnosticsFragment) {
            ((DiagnosticsFragment) current).rebuild();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so the color overlay is in the theme
        // before any view is inflated.
        DynamicColors.applyToActivityIfAvailable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        boolean sigTampered = false;
        try {
            // Debuggable builds skip the check, so they never show the warning.
            boolean debuggable = (getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (!debuggable) {
                String pinned = "";
                // If the resource can't be read, pinned stays empty and the check is skipped.
                try { pinned = getString(R.string.expected_cert_sha256).trim()
                        .toLowerCase(Locale.ROOT); } catch (Throwable ignored) {}
                if (!pinned.isEmpty()) {
                    PackageInfo pi = getPackageManager().getPackageInfo(
                            getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                    SigningInfo si = pi.signingInfo;
                    if (si != null) {
                        boolean pinMatched = false;
                        Signature[] sigs = si.getApkContentsSigners();
                        // Only a single signer is compared; zero or several signers leave
                        // pinMatched false and are treated as a mismatch.
                        if (sigs != null && sigs.length == 1) {
                            String c = HashUtil.sha256Hex(sigs[0].toByteArray());
                            pinMatched = c != null
                                    && c.toLowerCase(Locale.ROOT).equals(pinned.toLowerCase(Locale.ROOT));
                        }
                        // A null signingInfo skips this line and leaves sigTampered false.
                        sigTampered = !pinMatched;
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure during the check leaves sigTampered false, so an error never brings up
            // the warning.
            Log.w("TiebaQuiet", "signature check failed", t);
        }
        if (sigTampered) {
            int vc = 0;
            // Without a version code no per-version key can be built, so the warning is skipped.
            boolean versionKnown = true;
            try {
                vc = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Throwable t) {
                Log.w("TiebaQuiet", "get version code for signature warning failed", t);
                versionKnown = false;
            }
            if (versionKnown) {
                android.content.SharedPreferences sp =
                        getSharedPreferences("signature_check", MODE_PRIVATE);
                // One flag per version code, e.g. version 42 uses "warned_42", so each new version
                // warns once more.
                String key = "warned_" + vc;
                if (!sp.getBoolean(key, false)) {
                    boolean shown = false;
                    try {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.signature_warning_title)
                                .setMessage(R.string.signature_warning_message)
                                .setPositiveButton(R.string.signature_warning_official,
                                        (dialog, which) -> {
                                            try {
                                                startActivity(new android.content.Intent(
                                                        android.content.Intent.ACTION_VIEW,
                                                        Uri.parse(
                                                                "https://project.example/releases")));
                                            } catch (Throwable e) {
                                                Log.w("TiebaQuiet", "open official repo failed", e);
                                            }
                                        })
                                .setNegativeButton(R.string.signature_warning_dismiss, null)
                                .create()
                                .show();
                        // Reached only if show() did not throw, so the flag below is stored only
                        // for a warning that was displayed.
                        shown = true;
                    } catch (Throwable t) {
                        Log.w("TiebaQuiet", "show signature warning failed", t);
                    }
                    if (shown) {
                        try {
                            sp.edit().putBoolean(key, true).apply();
                        } catch (Throwable t) {
                            Log.w("TiebaQuiet", "mark signature warning done failed", t);
                        }
                    }
                }
            }
        }

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.app_name);
        // The subtitle resource is formatted with the version string loaded by AppVersions.
        mToolbar.setSubtitle(getString(R.string.app_subtitle,
                AppVersions.loadVersion(this).version));
        mToolbar.setNavigationOnClickListener(this::handleBackPress);
        getSupportFragmentManager().addOnBackStackChangedListener(mBackStackListener);

        // After recreation the FragmentManager restores the existing fragment, so adding one again
        // would replace the restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
        // Sets the toolbar for the current stack now, since the listener fires only on later
        // changes.
        syncToolbar();
        applyInsets();

        Runnable listener = mRefreshListener;
        if (listener == null) {
            listener = () -> { };
        }
        // Each new instance overwrites the shared callback, so the most recently created activity
        // receives refreshes.
        XposedServiceState.onBoundCallback = listener;
        getApplicationContext();
        // the Xposed service listener is registered only once per process
        synchronized (XposedServiceState.class) {
            // The flag is tested and set under the class lock, so two activities cannot both
            // register.
            if (!XposedServiceState.bindingActive) {
                XposedServiceState.bindingActive = true;
                XposedServiceHelper.registerListener(new XposedServiceListener());
            }
        }
        refreshCurrent();
    }

    @Override
    public void onDestroy() {
        // The identity check keeps a newer activity's callback in place; a no-op is stored instead
        // of null.
        if (mRefreshListener != null && XposedServiceState.onBoundCallback == mRefreshListener) {
            XposedServiceState.onBoundCallback = () -> { };
        }
        getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        super.onDestroy();
    }

}
