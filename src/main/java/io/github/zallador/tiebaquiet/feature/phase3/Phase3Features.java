/*
 * Installs the module's privacy hooks on the host app (ConfigHandler kinds 22-24), in the style of
 * Phase1Features: each looks up its HookSpec by id, resolves its anchor through env.reflector and
 * hands a constant answer to installHookWithAdapter.
 */
package io.github.zallador.tiebaquiet.feature.phase3;

import io.github.zallador.tiebaquiet.FeatureCatalog;
import io.github.zallador.tiebaquiet.HookContext;
import io.github.zallador.tiebaquiet.HookSpec;

import java.lang.reflect.Method;

/** Phase 3 具体功能安装器。 */
public final class Phase3Features {
    private Phase3Features() {}

    /** 剪贴板保护：clipboard 锚点以空字符串作答。 */
    public static boolean installClipboardGuard(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("clipboard_guard");
        Method m = env.reflector.findMethod("clipboard");
        return feature.installHookWithAdapter(env, m, "clipboard", "");
    }

    /** 个性化广告强制关闭：personalized_ad 锚点始终以 1 作答。 */
    public static boolean installPersonalizedAdOff(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("personalized_ad_off");
        Method m = env.reflector.findMethod("personalized_ad");
        return feature.installHookWithAdapter(env, m, "personalized_ad", 1);
    }

    /** 保活服务拦截：keep_alive 锚点不再调用原方法，保活服务不启动。 */
    public static boolean installKeepAliveBlock(HookContext env) {
        HookSpec feature = FeatureCatalog.findById("keep_alive_block");
        Method m = env.reflector.findMethod("keep_alive");
        return feature.installHookWithAdapter(env, m, "keep_alive", null);
    }
}
