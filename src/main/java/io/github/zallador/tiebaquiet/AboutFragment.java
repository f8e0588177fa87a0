/*
 * The about screen opened from settings: the module's version (tap copies it), the target app (tap
 * opens its system details page), the framework API (tap opens its page) and the links row.
 */
package io.github.zallador.tiebaquiet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.Arrays;

import links.AboutLink;

public class AboutFragment extends PreferenceFragmentCompat {
    static final String FRAMEWORK_API_URL = "https://github.com/libxposed/api";
    static final String FRAMEWORK_SERVICE_URL = "https://github.com/libxposed/service";

    @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context c = requireContext();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(c);
        screen.addPreference(row(c, "about_version", getString(R.string.app_name),
                AppVersions.loadVersion(c).version, 0));
        KeyTimestamp target = DiagnosticsFragment.queryTargetInfo(c);
        screen.addPreference(row(c, "about_target", getString(R.string.app_target_name), target != null
                ? DiagnosticsFragment.formatTargetVersion(target.key, target.timestamp)
                : getString(R.string.diag_target_not_installed), 1));
        screen.addPreference(row(c, "about_framework", getString(R.string.about_framework), FRAMEWORK_API_URL, 2));
        AboutLinksPreference links = new AboutLinksPreference(this, c, Arrays.asList(
                new AboutLink("api", getString(R.string.about_link_api), FRAMEWORK_API_URL),
                new AboutLink("service", getString(R.string.about_link_service), FRAMEWORK_SERVICE_URL)));
        links.setKey("about_links");
        links.setLayoutResource(R.layout.about_links);
        links.setSelectable(false);
        screen.addPreference(links);
        setPreferenceScreen(screen);
    }

    private Preference row(Context c, String key, String title, String summary, int index) {
        Preference row = new Preference(c, null);
        row.setKey(key);
        row.setTitle(title);
        row.setSummary(summary);
        row.setPersistent(false);
        row.setOnPreferenceClickListener(new AboutPreferenceListener(this, index));
        return row;
    }

    /** Version row: copies the version text. */
    static boolean onFirstItemClick(AboutFragment owner, Preference preference) {
        ClipboardManager clipboard = (ClipboardManager) owner.requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return false;
        clipboard.setPrimaryClip(ClipData.newPlainText("version", preference.getSummary()));
        Toast.makeText(owner.requireContext(), R.string.diag_copied, Toast.LENGTH_SHORT).show();
        return true;
    }

    /** Target row: opens the target app's system details page. */
    static boolean onSecondItemClick(AboutFragment owner, Preference preference) {
        return open(owner, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + TiebaQuietModule.TARGET_PACKAGE)));
    }

    /** Framework row: opens the framework API page. */
    static boolean onThirdItemClick(AboutFragment owner, Preference preference) {
        safeExecute(owner, FRAMEWORK_API_URL);
        return true;
    }

    static boolean onOtherItemClick(AboutFragment owner, Preference preference) {
        return false;
    }

    /** Opens url in a viewer; a failure shows action_open_failed. */
    public static void safeExecute(AboutFragment owner, String url) {
        open(owner, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static boolean open(AboutFragment owner, Intent intent) {
        if (!owner.isAdded()) return false;
        try {
            owner.startActivity(intent);
            return true;
        } catch (Throwable throwable) {
            Toast.makeText(owner.requireContext(), R.string.action_open_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
