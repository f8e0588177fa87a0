/* Helpers of the diagnostics screen and its report text: missing anchor ids, report sections. */
package scope;

import androidx.preference.Preference;

import app.anchors.ResolvedProfile;

import report.DiagnosticsFormat;
import report.DiagnosticsReport;
import report.ReportRow;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class DiagnosticsHelpers {
    private DiagnosticsHelpers() {}

    /** Ids the profile does not mount, in the given order; every id when there is no profile. */
    public static Set<String> missingIds(ResolvedProfile profile, List<?> ids) {
        Set<String> missing = new LinkedHashSet<>();
        for (Object id : ids) {
            if (profile == null || !profile.mountMap.containsKey(id)) missing.add(String.valueOf(id));
        }
        return missing;
    }

    /** "name version" on its own line; the full form adds a blank line after it. */
    public static void appendHeader(StringBuilder text, DiagnosticsReport report, DiagnosticsFormat format,
            boolean compact) {
        text.append(report.appName).append(' ').append(report.moduleVersion).append('\n');
        if (!compact && !format.compactEnabled) text.append('\n');
    }

    /** One featureLine per report row. */
    public static void appendFeatureRows(StringBuilder text, DiagnosticsReport report, DiagnosticsFormat format) {
        for (ReportRow row : report.features) {
            text.append(String.format(Locale.ROOT, format.featureLine, row.hookName, row.title, row.summary));
            text.append('\n');
        }
    }

    /** "[title]" on its own line; a spaced section is preceded by a blank line. */
    public static void appendSection(StringBuilder text, String title, boolean spaced) {
        if (spaced && text.length() > 0) text.append('\n');
        text.append('[').append(title).append(']').append('\n');
    }

    /** Shows the formatted text as the row's summary. */
    public static void markdown(Preference preference, String text) {
        preference.setSummary(text);
    }
}
