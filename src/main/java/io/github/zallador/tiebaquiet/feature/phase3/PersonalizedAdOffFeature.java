/*
 * Defines one shared feature that, when installed, replaces the value at the "personalized_ad"
 * anchor with 1, so the host runs as if personalized ads were turned off, whatever its setting
 * says.
 */
package io.github.zallador.tiebaquiet.feature.phase3;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

/** 个性化广告强制关闭：始终以 1 替换 personalized_ad 锚点 */
public final class PersonalizedAdOffFeature extends Feature {
    public static final int $stable = 0;
    public static final PersonalizedAdOffFeature INSTANCE = new PersonalizedAdOffFeature();

    private PersonalizedAdOffFeature() {
        super("personalized_ad_off", "个性化广告强制关闭", "忽略设置项，始终按“关闭个性化广告”运行", 3, true);
    }

    @Override
    public boolean install(HookEnv env) {
        return replace(env, env.getAnchors().find("personalized_ad"), 1);
    }
}
