/*
 * Bundles several small callbacks whose behaviour is chosen by the kind field: a ViewModel
 * factory, a hook feature installer, preference summaries, and logging of profile-install
 * diagnostics and results. It also has static font helpers. buildFontFamily turns each group of
 * font files into a FontFamily. createTypeface chains the first family as primary and the rest as
 * fallbacks. findBestFont and styleDistance pick the primary font whose weight and slant best
 * match the requested Typeface style.
 */
package handlers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import io.github.zallador.tiebaquiet.R;
import io.github.zallador.tiebaquiet.FeatureInstaller;
import io.github.zallador.tiebaquiet.HookContext;
import io.github.zallador.tiebaquiet.ScopeMatcher;
import io.github.zallador.tiebaquiet.feature.phase1.Phase1Features;
import io.github.zallador.tiebaquiet.feature.phase2.Phase2Features;
import io.github.zallador.tiebaquiet.feature.phase3.Phase3Features;

import viewmodel.DefaultViewModel;
import viewmodel.SavedStateViewModel;
import callback.Callback;
import fonts.FontFileInfo;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigHandler implements ViewModelProvider.Factory, Callback, Preference.SummaryProvider<Preference>, ScopeMatcher, FeatureInstaller {

    /**
     * Returns the family's font with the smallest styleDistance to the requested style. BOLD maps
     * to weight 700, otherwise 400, and ITALIC picks the italic slant. Ties keep the earlier font,
     * because only a strictly smaller distance replaces the best.
     */
    public static Font findBestFont(FontFamily family, int style) {
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        FontStyle target = new FontStyle(weight, (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
        Font best = family.getFont(0);
        int bestDist = styleDistance(target, best.getStyle());
        for (int i = 1; i < family.getSize(); i++) {
            Font font = family.getFont(i);
            int d = styleDistance(target, font.getStyle());
            if (d < bestDist) {
                bestDist = d;
                best = font;
            }
        }
        return best;
    }

    /**
     * Opens each file read-only through the resolver and adds it to one family with its weight,
     * slant and collection index. Files whose descriptor is null, or that throw IOException, are
     * skipped. The try-with-resources closes each descriptor, and null is returned when no file
     * loaded.
     */
    public static FontFamily buildFontFamily(FontFileInfo[] files, ContentResolver resolver) {
        FontFamily.Builder builder = null;
        for (FontFileInfo info : files) {
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(info.uri, "r", null)) {
                if (pfd == null) continue;
                Font font = new Font.Builder(pfd)
                        .setWeight(info.weight)
                        .setSlant(info.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(info.ttcIndex)
                        .build();
                if (builder == null) {
                    builder = new FontFamily.Builder(font);
                } else {
                    builder.addFont(font);
                }
            } catch (IOException e) {
                Log.w("TypefaceCompatApi29Impl", "Font load failed", e);
            }
        }
        return builder != null ? builder.build() : null;
    }

    /**
     * The first pattern becomes the primary family, and later ones are appended as fallbacks in
     * list order, skipping any that load no font. If the primary loads nothing, or any step throws
     * (an empty list makes get(0) throw), the method returns null. The style comes from the
     * primary font nearest the request.
     */
    public Typeface createTypeface(Context context, List<FontFileInfo[]> patterns, int style) {
        ContentResolver resolver = context.getContentResolver();
        try {
            FontFamily primary = buildFontFamily(patterns.get(0), resolver);
            if (primary == null) return null;
            Typeface.CustomFallbackBuilder builder = new Typeface.CustomFallbackBuilder(primary);
            for (int i = 1; i < patterns.size(); i++) {
                FontFamily fallback = buildFontFamily(patterns.get(i), resolver);
                if (fallback != null) {
                    builder.addCustomFallback(fallback);
                }
            }
            FontStyle matchStyle = findBestFont(primary, style).getStyle();
            return builder.setStyle(matchStyle).build();
        } catch (Exception e) {
            Log.w("TypefaceCompatApi29Impl", "Font load failed", e);
            return null;
        }
    }


    // Selects which behaviour each of the shared callbacks below uses.
    public final int kind;

    public static ConfigHandler sharedCompat;

    public static ConfigHandler sharedApi;

    public ConfigHandler(int kind)
    {
        this.kind = kind;
    }

    private final void reserved()
    {
    }

    private final void placeholder(int code, Object data)
    {
    }



    /**
     * A slant mismatch costs 2, and each full 100 of weight difference costs 1, with the division
     * truncating. Querying 700 upright against 400 italic gives 2 + 3 = 5. Against 650 upright it
     * gives 0 + 50/100 = 0.
     */
    public static int styleDistance(FontStyle query, FontStyle candidate) {
        int slantDiff = query.getSlant() == candidate.getSlant() ? 0 : 2;
        int weightDiff = Math.abs(query.getWeight() - candidate.getWeight()) / 100;
        return slantDiff + weightDiff;
    }

    /**
     * Builds a Path holding one straight segment from (x1, y1) to (x2, y2).
     */
    public static Path linePath(float x1, float y1, float x2, float y2)
            {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        return path;
    }


    /**
     * Kind 4 yields a SavedStateViewModel built with true. Every other kind yields a
     * DefaultViewModel, whatever modelClass asks for.
     */
    @Override
    public ViewModel create(Class modelClass) {
        switch (kind) {
            case 4:
                return new SavedStateViewModel(true);
            default:
                return new DefaultViewModel();
        }
    }

    /**
     * Each kind from 17 to 28 runs one feature installer and returns its result. Any other kind
     * falls through to installReverseOrder.
     */
    @Override
    public boolean matches(HookContext ctx) {
        switch (kind) {
            case 17: return Phase1Features.installEasterEgg(ctx);
            case 18: return Phase1Features.installTabRedDot(ctx);
            case 19: return Phase1Features.installUpdateDialog(ctx);
            case 20: return Phase1Features.installProfileCleanup(ctx);
            case 21: return Phase1Features.installHideStoreTab(ctx);
            case 22: return Phase3Features.installClipboardGuard(ctx);
            case 23: return Phase3Features.installPersonalizedAdOff(ctx);
            case 24: return Phase3Features.installKeepAliveBlock(ctx);
            case 25: return Phase1Features.installDefaultChannel(ctx);
            case 26: return Phase1Features.installForceNight(ctx);
            case 27: return Phase1Features.installSplashNoAd(ctx);
            case 28: return Phase2Features.installHostOnly(ctx);
            default: return Phase2Features.installReverseOrder(ctx);
        }
    }

    @Override
    public boolean installFeature(HookContext ctx) {
        return matches(ctx);
    }

    /**
     * Kind 5 treats the preference as an EditTextPreference and shows its text, or not_set when
     * the text is empty. Other kinds cast to ListPreference, so a preference of another type
     * throws ClassCastException.
     */
    public CharSequence provideSummary(Preference preference) {
        switch (kind) {
            case 5: {
                EditTextPreference editText = (EditTextPreference) preference;
                return TextUtils.isEmpty(editText.getText()) ? editText.getContext().getString(R.string.not_set) : editText.getText();
            }
            default: {
                ListPreference list = (ListPreference) preference;
                CharSequence[] entries = list.getEntries();
                int index = list.findIndexOfValue(list.getValue());
                CharSequence summary = null;
                // Shows not_set when the value has no entry (index -1), the entries are null, or
                // the entry is empty. Otherwise the second lookup finds the same index and returns
                // that entry.
                if (TextUtils.isEmpty(index >= 0 && entries != null ? entries[index] : null)) {
                    summary = list.getContext().getString(R.string.not_set);
                } else {
                    int entryIndex = list.findIndexOfValue(list.getValue());
                    if (entryIndex >= 0 && entries != null) {
                        summary = entries[entryIndex];
                    }
                }
                return summary;
            }
        }
    }

    /**
     * Kind 8 ignores diagnostics. Every other kind logs the compressed-profile message at debug
     * level.
     */
    @Override
    public void onDiagnosticReceived() {
        switch (kind) {
            case 8:
                break;
            default: {
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
            }
        }
    }

    /**
     * Kind 8 ignores results. Other kinds map the code to its name, with an empty string for
     * unlisted codes such as 9.
     */
    @Override
    public void onResultReceived(int code, Object data) {
        switch (kind) {
            case 8:
                break;
            default: {
                String result;
                switch (code) {
                    case 1: result = "RESULT_INSTALL_SUCCESS"; break;
                    case 2: result = "RESULT_ALREADY_INSTALLED"; break;
                    case 3: result = "RESULT_UNSUPPORTED_ART_VERSION"; break;
                    case 4: result = "RESULT_NOT_WRITABLE"; break;
                    case 5: result = "RESULT_DESIRED_FORMAT_UNSUPPORTED"; break;
                    case 6: result = "RESULT_BASELINE_PROFILE_NOT_FOUND"; break;
                    case 7: result = "RESULT_IO_EXCEPTION"; break;
                    case 8: result = "RESULT_PARSE_EXCEPTION"; break;
                    case 10: result = "RESULT_INSTALL_SKIP_FILE_SUCCESS"; break;
                    case 11: result = "RESULT_DELETE_SKIP_FILE_SUCCESS"; break;
                    default: result = ""; break;
                }
                // Codes 6 to 8 carry the failure as their data.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", result);
                    break;
                }
                // The data is cast to Throwable, so a non-Throwable passed with codes 6 to 8
                // throws ClassCastException. The data of other codes is never read.
                Log.e("ProfileInstaller", result, (Throwable) data);
                break;
            }
        }
    }

    /**
     * Sets kind to 14, which no switch here names, so every callback takes its default branch.
     */
    public ConfigHandler()
    {
        this.kind = 14;
        new ConcurrentHashMap<>();
    }
}
