/*
 * Holds static key lists grouped per feature, plus a lazily loaded, process-wide copy of the host
 * package's version code and name. loadVersion reads the version from PackageManager once, using
 * versionLock and a volatile field for double-checked locking. Every later call returns the cached
 * object, including the fallback stored when the read failed.
 */
package io.github.zallador.tiebaquiet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import dialog.VersionInfo;

/**
 * 各功能的配置键表,以及宿主包版本的读取与缓存。
 */
public abstract class AppVersions {

    /** 版本缓存,双重检查加锁读取。 */
    public static volatile VersionInfo cachedVersion;
    /**
     * Shared empty array for features that have no keys.
     */
    public static final String[] NO_KEYS = {};

            public static final String[] splashForbidKeys = {"splash_forbid_b"};
    public static final String[] adLoaderKeys = {"pid_loader_load", "nad_requester_a", "nad_callback_a",
                    "qy8_c", "feed_callback_c", "ad_insert_gate", "ad_card_gate"};
                                /**
                                 * template_set_list, nt9 and nt9_b also appear in liveThreadKeys
                                 * and templateSetKeys, so one key can belong to more than one
                                 * list.
                                 */
                                public static final String[] threadAdKeys = {"template_set_list", "nt9", "nt9_d", "nt9_b", "thread_ad_url", "thread_ad_subscript", "thread_is_act", "thread_data", "advert_app_info", "lego_ad_card", "lego_ad_data", "lego_ad_wrapper"};
                public static final String[] forumResParserKeys = {"forum_res_parser_a"};
    public static final String[] liveThreadKeys = {"template_set_list", "nt9", "nt9_d", "nt9_b", "thread_data", "thread_get_is_live", "thread_is_interview_live", "thread_is_live_thread", "thread_is_live_interview_type", "thread_is_interview_live_style", "thread_is_ala_live_user", "ala_info_yy_live", "thread_ala_info", "em8_get_thread", "live_thread_wrapper", "live_adapter_fill", "ala_live_card_bind", "live_card_create", "frs_insert_live_bind", "voice_room_card_bind", "live_item_16_set_data", "live_item_45_set_data", "thread_is_live"};
    public static final String[] templateSetKeys = {"template_set_list", "nt9", "nt9_b"};
                public static final String[] homeFloatAdKeys = {"home_ad_float", "pb_ad_float"};
    public static final String[] yunDialogKeys = {"yun_dialog_can_show"};
    public static final String[] recForumKeys = {"rec_forum_strategy_h"};
            public static final String[] easterEggKeys = {"easter_egg_o"};

    public static final String[] tabAddTipKeys = {"tab_add_tip", "tab_add_tip_2", "tab_add_tip_3", "tab_add_tip_4", "tab_add_tip_wrap", "msg_red_dot_refresh", "msg_red_dot_refresh_opt", "msg_red_dot_refresh_str"};
        public static final String[] upgradePopKeys = {"upgrade_pop"};

public static final String[] personTabKeys = {"person_tab_attach", "person_tab_web_k", "tbwebview_inner"};
public static final String[] retailStoreKeys = {"retail_store_page"};
public static final String[] clipboardKeys = {"clipboard"};
public static final String[] personalizedAdKeys = {"personalized_ad"};
public static final String[] keepAliveKeys = {"keep_alive"};
public static final String[] homeTabKeys = {"new_scroll_r", "home_tab_item_b", "home_tab_item_c"};
        public static final String[] skinTypeKeys = {"skin_type"};
    public static final String[] addLzKeys = {"add_lz"};
    public static final String[] addRKeys = {"add_r"};
    public static final String[] watermarkKeys = {"watermark_type"};
    public static final String[] originalButtonKeys = {"original_button"};             public static final String[] videoSetPathKeys = {"video_set_path"};
    public static final String[] signAllLoadKeys = {"sign_all_load"};

    /** 读取失败时的回落值。 */
    public static final VersionInfo UNKNOWN_VERSION = new VersionInfo(0, "?");

    /**
     * Guards only the first load of cachedVersion; readers that find the cache already set never
     * take this lock.
     */
    public static final Object versionLock = new Object();

    /** 读取宿主包版本,失败时回落为 {@link #UNKNOWN_VERSION};结果只读一次并缓存。 */
    public static VersionInfo loadVersion(Context ctx) {
        // Reading the volatile field once into a local keeps the fast path to a single volatile
        // read.
        VersionInfo cached = cachedVersion;
        if (cached != null) {
            return cached;
        }
        synchronized (versionLock) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (cachedVersion == null) {
                VersionInfo v = null;
                try {
                    PackageManager pm = ctx.getPackageManager();
                    PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
                    String name = info.versionName != null ? info.versionName : "?";
                    int code;
                    try {
                        // getLongVersionCode exists from API 28; on older platforms the call fails
                        // and the code becomes 0. The cast keeps only the low 32 bits, so
                        // 0x100000005L becomes 5.
                        code = (int) info.getLongVersionCode();
                    } catch (Throwable t) {
                        code = 0;
                    }
                    v = new VersionInfo(code, name);
                } catch (Throwable ignored) {
                }
                // A failed lookup, such as an unknown package name, caches UNKNOWN_VERSION (code
                // 0, name "?"), so the read is never retried in this process.
                cachedVersion = v != null ? v : UNKNOWN_VERSION;
            }
            return cachedVersion;
        }
}
}
