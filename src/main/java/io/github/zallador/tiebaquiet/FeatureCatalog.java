/*
 * Builds, once at class initialization, the fixed list of HookSpec entries the module offers. Each
 * entry pairs a code, a snake_case name, title and summary string resources, a boolean, a
 * HookCategory and a handler object. From that list the code derives a prefKey index for lookups
 * and the list of categories that hold at least one spec. All three views are unmodifiable and are
 * fully built before any static member can be read.
 */
package io.github.zallador.tiebaquiet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import handlers.ConfigHandler;

/**
 * 特性目录: 模块全部特性的列表, 按键索引, 以及含特性的分类列表.
 */
public abstract class FeatureCatalog {

    /**
     * Specs in the order they are added: ten AD, four UI, three PV and eight EN entries, 25 in
     * total.
     */
    public static final List<HookSpec> features;
    /**
     * Categories appear in HookCategory.values() order, not in the order specs first use them; a
     * category that no spec uses is left out.
     */
    public static final List<HookCategory> categories;
    /**
     * Keyed by HookSpec.prefKey; iteration follows the order of features.
     */
    public static final Map<String, HookSpec> featuresById;

    /**
     * Returns null for a key that no spec carries; a null key also gives null, because the view is
     * backed by a LinkedHashMap, which accepts null lookups.
     */
    public static HookSpec findById(String key) {
        return featuresById.get(key);
    }

    static {
        // The order of these add calls sets both the order of features and the iteration order of
        // featuresById.
        List<HookSpec> list = new ArrayList<>();
        // The last argument is a ConfigHandler or a FeatureHost built with an integer, which is
        // passed through unchanged; no two entries here share both the handler type and the
        // integer.
        list.add(new HookSpec("AD-01", "splash_no_ad", R.string.f_splash_no_ad_title, R.string.f_splash_no_ad_summary, true, HookCategory.AD, new ConfigHandler(27)));
        list.add(new HookSpec("AD-02", "ad_request_block", R.string.f_ad_request_block_title, R.string.f_ad_request_block_summary, true, HookCategory.AD, new FeatureHost(4)));
        list.add(new HookSpec("AD-03", "feed_ad_filter", R.string.f_feed_ad_filter_title, R.string.f_feed_ad_filter_summary, true, HookCategory.AD, new FeatureHost(5)));
        list.add(new HookSpec("AD-04", "forum_promo_filter", R.string.f_forum_promo_filter_title, R.string.f_forum_promo_filter_summary, true, HookCategory.AD, new FeatureHost(6)));
        list.add(new HookSpec("AD-05", "live_card_filter", R.string.f_live_card_filter_title, R.string.f_live_card_filter_summary, true, HookCategory.AD, new FeatureHost(7)));
        list.add(new HookSpec("AD-06", "hot_card_filter", R.string.f_hot_card_filter_title, R.string.f_hot_card_filter_summary, true, HookCategory.AD, new FeatureHost(8)));
        list.add(new HookSpec("AD-07", "float_ad", R.string.f_float_ad_title, R.string.f_float_ad_summary, true, HookCategory.AD, new FeatureHost(9)));
        list.add(new HookSpec("AD-08", "yun_dialog", R.string.f_yun_dialog_title, R.string.f_yun_dialog_summary, true, HookCategory.AD, new FeatureHost(10)));
        list.add(new HookSpec("AD-09", "rec_forum", R.string.f_rec_forum_title, R.string.f_rec_forum_summary, true, HookCategory.AD, new FeatureHost(11)));
        list.add(new HookSpec("AD-10", "easter_egg", R.string.f_easter_egg_title, R.string.f_easter_egg_summary, true, HookCategory.AD, new ConfigHandler(17)));
        list.add(new HookSpec("UI-01", "tab_red_dot", R.string.f_tab_red_dot_title, R.string.f_tab_red_dot_summary, true, HookCategory.UI, new ConfigHandler(18)));
        list.add(new HookSpec("UI-02", "update_dialog", R.string.f_update_dialog_title, R.string.f_update_dialog_summary, true, HookCategory.UI, new ConfigHandler(19)));
        list.add(new HookSpec("UI-03", "profile_cleanup", R.string.f_profile_cleanup_title, R.string.f_profile_cleanup_summary, true, HookCategory.UI, new ConfigHandler(20)));
        list.add(new HookSpec("UI-04", "hide_store_tab", R.string.f_hide_store_tab_title, R.string.f_hide_store_tab_summary, true, HookCategory.UI, new ConfigHandler(21)));
        // From here on the fifth argument is false; every AD and UI entry above passes true.
        list.add(new HookSpec("PV-01", "clipboard_guard", R.string.f_clipboard_guard_title, R.string.f_clipboard_guard_summary, false, HookCategory.PV, new ConfigHandler(22)));
        list.add(new HookSpec("PV-02", "personalized_ad_off", R.string.f_personalized_ad_off_title, R.string.f_personalized_ad_off_summary, false, HookCategory.PV, new ConfigHandler(23)));
        list.add(new HookSpec("PV-03", "keep_alive_block", R.string.f_keep_alive_block_title, R.string.f_keep_alive_block_summary, false, HookCategory.PV, new ConfigHandler(24)));
        list.add(new HookSpec("EN-01", "default_channel", R.string.f_default_channel_title, R.string.f_default_channel_summary, false, HookCategory.EN, new ConfigHandler(25)));
        list.add(new HookSpec("EN-02", "force_night", R.string.f_force_night_title, R.string.f_force_night_summary, false, HookCategory.EN, new ConfigHandler(26)));
        list.add(new HookSpec("EN-03", "host_only", R.string.f_host_only_title, R.string.f_host_only_summary, false, HookCategory.EN, new ConfigHandler(28)));
        list.add(new HookSpec("EN-04", "reverse_order", R.string.f_reverse_order_title, R.string.f_reverse_order_summary, false, HookCategory.EN, new ConfigHandler(29)));
        list.add(new HookSpec("EN-05", "no_watermark", R.string.f_no_watermark_title, R.string.f_no_watermark_summary, false, HookCategory.EN, new FeatureHost(0)));
        list.add(new HookSpec("EN-06", "original_image", R.string.f_original_image_title, R.string.f_original_image_summary, false, HookCategory.EN, new FeatureHost(1)));
        list.add(new HookSpec("EN-07", "video_link", R.string.f_video_link_title, R.string.f_video_link_summary, false, HookCategory.EN, new FeatureHost(2)));
        list.add(new HookSpec("EN-08", "one_key_sign", R.string.f_one_key_sign_title, R.string.f_one_key_sign_summary, false, HookCategory.EN, new FeatureHost(3)));
        // Wrapped only after all adds, so no reader sees a partly filled list; the mutable list
        // never leaves this block.
        features = Collections.unmodifiableList(list);

        // 按键索引, 视图不可变
        Map<String, HookSpec> index = new LinkedHashMap<>();
        for (HookSpec spec : list) {
            // A repeated prefKey would replace the earlier spec in its original slot. featuresById
            // would then hold fewer entries than features, and findById would return the later
            // spec.
            index.put(spec.prefKey, spec);
        }
        featuresById = Collections.unmodifiableMap(index);

        // 只列出含特性的分类
        List<HookCategory> present = new ArrayList<>();
        // The outer loop keeps enum order, and the inner scan breaks at the first matching spec,
        // so each category is added at most once.
        for (HookCategory category : HookCategory.values()) {
            for (HookSpec spec : list) {
                if (spec.category == category) {
                    present.add(category);
                    break;
                }
            }
        }
        categories = Collections.unmodifiableList(present);
    }
}
