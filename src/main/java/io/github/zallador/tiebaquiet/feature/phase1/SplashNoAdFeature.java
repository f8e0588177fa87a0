/*
 * Resolves the splash_forbid_b anchor through AnchorLookup and passes it to replace with the value
 * true, so the host's own splash-ban switch reads as on.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import b.AnchorLookup;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Method;

/**
 * 无开屏广告——phase1。
 *
 * 复用官方禁开屏开关：锚点 "splash_forbid_b" 替换为 true，启动时不再加载开屏广告。
 */
public final class SplashNoAdFeature extends Feature {

    public static final SplashNoAdFeature INSTANCE = new SplashNoAdFeature();

    private SplashNoAdFeature() {
        super("splash_no_ad", "无开屏广告",
                "复用官方禁开屏开关，启动不再加载广告", 1, true);
    }

    @Override
    public boolean install(HookEnv env) {
        Method sink = AnchorLookup.resolve(env, "env", "splash_forbid_b");
        // The install result is whatever replace returns; the resolved method goes to replace with
        // no separate null check here.
        return replace(env, sink, true);
    }
}
