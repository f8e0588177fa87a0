/*
 * Replaces two floating-ad methods with a null result: one looked up through AnchorLookup and one
 * taken directly from the anchor table. Install counts as successful when either replacement
 * succeeds.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import anchor.AnchorLookup;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

/** 悬浮广告：隐藏首页与帖子页的悬浮广告浮标。 */
public final class FloatAdFeature extends Feature {
    public static final int $stable = 0;
    public static final FloatAdFeature INSTANCE = new FloatAdFeature();

    @Override // io.github.zallador.tiebaquiet.feature.Feature
    public boolean install(HookEnv env) {
        // Both replacements are computed before the || so that the second is always attempted and
        // is not skipped by short-circuiting.
        boolean homeHooked = replace(env, AnchorLookup.anchor(env, "env", "home_ad_float"), null);
        boolean pbHooked = replace(env, env.getAnchors().find("pb_ad_float"), null);
        return homeHooked || pbHooked;
    }

    private FloatAdFeature() {
        super("float_ad", "悬浮广告", "隐藏首页与帖子页的悬浮广告浮标", 1, true);
    }
}
