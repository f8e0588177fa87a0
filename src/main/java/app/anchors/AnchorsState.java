/*
 * Loads the bundled anchors config once and pairs it with a load result from LoadFactory. Any
 * failure to find, read or validate the resource leaves both fields null instead of throwing. The
 * static anchorIdsFor maps a hook name to its anchor keys. The instance queries report whether a
 * config is present and active, and list its profile names.
 */
package app.anchors;

import io.github.zallador.tiebaquiet.AppVersions;
import io.github.zallador.tiebaquiet.HookSpec;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import metrics.CountedHook;
import app.hooks.LoadFactory;
import app.load.LoadResult;

public final class AnchorsState {
    /**
     * Null exactly when config is null; otherwise whatever LoadFactory.create returned.
     */
    public final LoadResult state;

    public final AnchorsConfig config;

    public AnchorsState(AnchorsConfig config, LoadResult state) {
        this.config = config;
        this.state = state;
    }

    public static AnchorsState load(ClassLoader mskClassLoader, long hostVersionCode, String version) {
        AnchorsConfig config = null;
        try {
            // 未传入 loader 时退回到本模块的 ClassLoader;任何读取或解析失败都视为无配置。
            ClassLoader loader = mskClassLoader != null
                    ? mskClassLoader : AnchorsConfig.class.getClassLoader();
            // getClassLoader may return null for classes loaded by the bootstrap loader.
            if (loader != null) {
                try (InputStream in = loader.getResourceAsStream("anchors.json")) {
                    // A missing resource leaves config null without any exception.
                    if (in != null) config = AnchorsConfig.parse(AnchorsConfig.readStream(in));
                }
            }
        } catch (Throwable ignored) {
            config = null;
        }

        // LoadFactory runs only when a parsed config exists.
        return new AnchorsState(config, config != null
                ? LoadFactory.create(config, hostVersionCode, version)
                : null);
    }

    /** 按 hook 名返回对应锚点 key 列表;名字为 null 或未识别时返回 NO_KEYS。 */
    public static List anchorIdsFor(CountedHook hook) {
        String hookName = ((HookSpec) hook).hookName;
        final String[] ids;
        if (hookName == null) {
            ids = AppVersions.NO_KEYS;
        } else switch (hookName) {
            case "AD-01": ids = AppVersions.splashForbidKeys.clone(); break;
            case "AD-02": ids = AppVersions.adLoaderKeys.clone(); break;
            case "AD-03": ids = AppVersions.threadAdKeys.clone(); break;
            case "AD-04": ids = AppVersions.forumResParserKeys.clone(); break;
            case "AD-05": ids = AppVersions.liveThreadKeys.clone(); break;
            case "AD-06": ids = AppVersions.templateSetKeys.clone(); break;
            case "AD-07": ids = AppVersions.homeFloatAdKeys.clone(); break;
            case "AD-08": ids = AppVersions.yunDialogKeys.clone(); break;
            case "AD-09": ids = AppVersions.recForumKeys.clone(); break;
            case "AD-10": ids = AppVersions.easterEggKeys.clone(); break;
            case "EN-01": ids = AppVersions.homeTabKeys.clone(); break;
            case "EN-02": ids = AppVersions.skinTypeKeys.clone(); break;
            case "EN-03": ids = AppVersions.addLzKeys.clone(); break;
            case "EN-04": ids = AppVersions.addRKeys.clone(); break;
            case "EN-05": ids = AppVersions.watermarkKeys.clone(); break;
            case "EN-06": ids = AppVersions.originalButtonKeys.clone(); break;
            case "EN-07": ids = AppVersions.videoSetPathKeys.clone(); break;
            case "EN-08": ids = AppVersions.signAllLoadKeys.clone(); break;
            case "PV-01": ids = AppVersions.clipboardKeys.clone(); break;
            case "PV-02": ids = AppVersions.personalizedAdKeys.clone(); break;
            case "PV-03": ids = AppVersions.keepAliveKeys.clone(); break;
            case "UI-01": ids = AppVersions.tabAddTipKeys.clone(); break;
            case "UI-02": ids = AppVersions.upgradePopKeys.clone(); break;
            case "UI-03": ids = AppVersions.personTabKeys.clone(); break;
            case "UI-04": ids = AppVersions.retailStoreKeys.clone(); break;
            default: ids = AppVersions.NO_KEYS;
        }
        // Arrays.asList returns a fixed-size list backed by ids: set works, but add and remove
        // throw.
        return Arrays.asList(ids);
    }

    public final boolean hasConfig() {
        // A parsed config always has at least one profile, so this is true exactly when config is
        // non-null.
        return config != null && !config.profiles.isEmpty();
    }

    public final Set anchorNames() {
        // With no config, callers get the shared immutable empty set.
        if (!hasConfig()) return java.util.Collections.EMPTY_SET;
        Set names = new LinkedHashSet();
        // Names follow the profile array order; validation already made them unique.
        for (ResolvedProfile p : (List<ResolvedProfile>) config.profiles) names.add(p.name);
        return java.util.Collections.unmodifiableSet(names);
    }

    /** True when a config is loaded but no profile matched the installed host version. */
    public final boolean isUnadapted() {
        return hasConfig() && !isActive();
    }

    public final boolean isActive() {
        // False when no config was loaded, since state is then null.
        return state != null && state.active;
    }
}
