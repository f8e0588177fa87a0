/*
 * Fixed set of groups that features are shown under, each carrying a display title and a drawable
 * resource id for its icon.
 */
package io.github.zallador.tiebaquiet.feature;

import io.github.zallador.tiebaquiet.R;

import enums.EnumEntries;
import enumsupport.EnumEntriesFactory;

/** 功能分组。 */
public enum FeatureGroup {

    ADS("广告清理", R.drawable.ic_ads),

    UI("界面精简", R.drawable.ic_ui),

    CONTENT("功能增强", R.drawable.ic_content),

    PRIVACY("隐私保护", R.drawable.ic_privacy);

    /**
     * Built once from values(), which lists the constants in declaration order: ADS, UI, CONTENT,
     * PRIVACY.
     */
    private static final EnumEntries entries = EnumEntriesFactory.entriesOf(values());

    private final String title;

    private final int iconRes;

    FeatureGroup(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final int getIconRes() {
        return iconRes;
    }

    public final String getTitle() {
        return title;
    }
}
