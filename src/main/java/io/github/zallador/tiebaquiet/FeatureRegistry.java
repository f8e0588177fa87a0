/*
 * Builds, at class load, a fixed and ordered list of HookSpec entries. Each entry pairs an id, a
 * preference key, title and summary string resources, a boolean (true for every AD and UI entry,
 * false for every PV and EN entry), a category and an installer; the installer is either a
 * FeatureInstaller or a FeatureHook whose kind chooses a branch in FeatureHook.matches. From that
 * list the class derives a read-only lookup by prefKey and the list of categories in use. The
 * static initializers run in textual order, so both derived values depend on features being
 * assigned first.
 */
package io.github.zallador.tiebaquiet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import hook.FeatureInstaller;

/**
 * The registered features, their lookup by prefKey, and the categories that are in use.
 */
public abstract class FeatureRegistry {

    /**
     * Must stay declared before categories and the static block: categoryList and the map loop
     * read this field, and moving it below them would make them see null.
     */
    public static final List<HookSpec> features = Collections.unmodifiableList(
            featureList());

    /** 以 prefKey 索引的已注册功能。 */
    public static final Map<String, HookSpec> featuresById;

    /** The categories that have at least one registered feature, in enum declaration order. */
    public static final List<HookCategory> categories = Collections.unmodifiableList(
            categoryList());

    static {
        // LinkedHashMap keeps the registration order. A repeated prefKey would silently replace
        // the earlier entry, so the last one would win.
        Map<String, HookSpec> byId = new LinkedHashMap<>();
        for (HookSpec spec : features) {
            byId.put(spec.prefKey, spec);
        }
        // Wrapped read-only so callers cannot register or remove features at runtime.
        featuresById = Collections.unmodifiableMap(byId);
    }


    /**
     * 按 prefKey 查找已注册功能；未找到返回 null。
     */
    public static HookSpec findFeature(String prefKey) {
        // An unknown key returns null, so callers must check the result before use.
        return featuresById.get(prefKey);
    }

    private static List<HookSpec> featureList() {
        // The order of the adds below fixes the order of features, of the map's iteration and of
        // the entries within each category.
        List<HookSpec> list = new ArrayList<>();
        // AD
        list.add(new HookSpec("AD-01", "splash_no_ad", R.string.f_splash_no_ad_title, R.string.f_splash_no_ad_summary, true, HookCategory.AD, new FeatureInstaller(27)));
        // FeatureHook kinds 4 to 10 in this group call installAdRequestBlock, installFeedAdFilter,
        // installForumPromoFilter, installLiveCardFilter, installHotCardFilter, installFloatAd and
        // installYunDialog, in that order.
        list.add(new HookSpec("AD-02", "ad_request_block", R.string.f_ad_request_block_title, R.string.f_ad_request_block_summary, true, HookCategory.AD, new FeatureHook(4)));
        list.add(new HookSpec("AD-03", "feed_ad_filter", R.string.f_feed_ad_filter_title, R.string.f_feed_ad_filter_summary, true, HookCategory.AD, new FeatureHook(5)));
        list.add(new HookSpec("AD-04", "forum_promo_filter", R.string.f_forum_promo_filter_title, R.string.f_forum_promo_filter_summary, true, HookCategory.AD, new FeatureHook(6)));
        list.add(new HookSpec("AD-05", "live_card_filter", R.string.f_live_card_filter_title, R.string.f_live_card_filter_summary, true, HookCategory.AD, new FeatureHook(7)));
        list.add(new HookSpec("AD-06", "hot_card_filter", R.string.f_hot_card_filter_title, R.string.f_hot_card_filter_summary, true, HookCategory.AD, new FeatureHook(8)));
        list.add(new HookSpec("AD-07", "float_ad", R.string.f_float_ad_title, R.string.f_float_ad_summary, true, HookCategory.AD, new FeatureHook(9)));
        list.add(new HookSpec("AD-08", "yun_dialog", R.string.f_yun_dialog_title, R.string.f_yun_dialog_summary, true, HookCategory.AD, new FeatureHook(10)));
        // Kind 11 has no case of its own in matches and reaches its default branch,
        // installNoRecForum.
        list.add(new HookSpec("AD-09", "rec_forum", R.string.f_rec_forum_title, R.string.f_rec_forum_summary, true, HookCategory.AD, new FeatureHook(11)));
        list.add(new HookSpec("AD-10", "easter_egg", R.string.f_easter_egg_title, R.string.f_easter_egg_summary, true, HookCategory.AD, new FeatureInstaller(17)));

        // UI
        list.add(new HookSpec("UI-01", "tab_red_dot", R.string.f_tab_red_dot_title, R.string.f_tab_red_dot_summary, true, HookCategory.UI, new FeatureInstaller(18)));
        list.add(new HookSpec("UI-02", "update_dialog", R.string.f_update_dialog_title, R.string.f_update_dialog_summary, true, HookCategory.UI, new FeatureInstaller(19)));
        list.add(new HookSpec("UI-03", "profile_cleanup", R.string.f_profile_cleanup_title, R.string.f_profile_cleanup_summary, true, HookCategory.UI, new FeatureInstaller(20)));
        list.add(new HookSpec("UI-04", "hide_store_tab", R.string.f_hide_store_tab_title, R.string.f_hide_store_tab_summary, true, HookCategory.UI, new FeatureInstaller(21)));

        // PV
        list.add(new HookSpec("PV-01", "clipboard_guard", R.string.f_clipboard_guard_title, R.string.f_clipboard_guard_summary, false, HookCategory.PV, new FeatureInstaller(22)));
        list.add(new HookSpec("PV-02", "personalized_ad_off", R.string.f_personalized_ad_off_title, R.string.f_personalized_ad_off_summary, false, HookCategory.PV, new FeatureInstaller(23)));
        list.add(new HookSpec("PV-03", "keep_alive_block", R.string.f_keep_alive_block_title, R.string.f_keep_alive_block_summary, false, HookCategory.PV, new FeatureInstaller(24)));

        // EN
        list.add(new HookSpec("EN-01", "default_channel", R.string.f_default_channel_title, R.string.f_default_channel_summary, false, HookCategory.EN, new FeatureInstaller(25)));
        list.add(new HookSpec("EN-02", "force_night", R.string.f_force_night_title, R.string.f_force_night_summary, false, HookCategory.EN, new FeatureInstaller(26)));
        list.add(new HookSpec("EN-03", "host_only", R.string.f_host_only_title, R.string.f_host_only_summary, false, HookCategory.EN, new FeatureInstaller(28)));
        list.add(new HookSpec("EN-04", "reverse_order", R.string.f_reverse_order_title, R.string.f_reverse_order_summary, false, HookCategory.EN, new FeatureInstaller(29)));
        // Kinds 0 to 3 here map to installNoWatermark, installOriginalImage, installVideoLink and
        // installSignIn in Phase2Features.
        list.add(new HookSpec("EN-05", "no_watermark", R.string.f_no_watermark_title, R.string.f_no_watermark_summary, false, HookCategory.EN, new FeatureHook(0)));
        list.add(new HookSpec("EN-06", "original_image", R.string.f_original_image_title, R.string.f_original_image_summary, false, HookCategory.EN, new FeatureHook(1)));
        list.add(new HookSpec("EN-07", "video_link", R.string.f_video_link_title, R.string.f_video_link_summary, false, HookCategory.EN, new FeatureHook(2)));
        list.add(new HookSpec("EN-08", "one_key_sign", R.string.f_one_key_sign_title, R.string.f_one_key_sign_summary, false, HookCategory.EN, new FeatureHook(3)));

        return list;
    }

    /**
     * Walks the enum constants in declaration order. Each constant is added at most once, because
     * the break stops the scan at its first matching feature, and a constant with no registered
     * feature is left out.
     */
    private static List<HookCategory> categoryList() {
        List<HookCategory> present = new ArrayList<>();
        for (HookCategory category : HookCategory.values()) {
            for (HookSpec spec : features) {
                if (spec.category == category) {
                    present.add(category);
                    break;
                }
            }
        }
        return present;
    }
}
