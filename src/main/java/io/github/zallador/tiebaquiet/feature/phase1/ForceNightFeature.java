/*
 * Hooks the method anchored as skin_type to run after the original, and uses onSkinTypeResult to
 * make its result 4 whatever the original returned.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import anchor.AnchorLookup;

import io.github.zallador.tiebaquiet.feature.ChainHook;
import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

/** 强制夜间模式：皮肤类型恒为 4。 */
public final class ForceNightFeature extends Feature {
    public static final int $stable = 0;
    public static final ForceNightFeature INSTANCE = new ForceNightFeature();

    public static final Object onSkinTypeResult(Object result) {
        // The boxed Integer 4 is returned and the incoming result is ignored.
        return 4;
    }

    @Override // io.github.zallador.tiebaquiet.feature.Feature
    public boolean install(HookEnv env) {
        return after(env, AnchorLookup.anchor(env, "env", "skin_type"), new ChainHook(2));
    }

    private ForceNightFeature() {
        super("force_night", "强制夜间模式", "固定使用夜间皮肤（4）", 1, false);
    }
}
