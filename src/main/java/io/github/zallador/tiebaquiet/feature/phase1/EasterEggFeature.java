/*
 * Installs by handing the method found under the anchor easter_egg_o straight to the inherited
 * skip helper, with no null check of its own, so skip's result is the install result.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

/** 彩蛋广告：关闭节日彩蛋类广告弹层。 */
public final class EasterEggFeature extends Feature {
    public static final int $stable = 0;
    public static final EasterEggFeature INSTANCE = new EasterEggFeature();

    @Override // io.github.zallador.tiebaquiet.feature.Feature
    public boolean install(HookEnv env) {
        return skip(env, env.getAnchors().find("easter_egg_o"));
    }

    private EasterEggFeature() {
        super("easter_egg", "彩蛋广告", "关闭节日彩蛋类广告弹层", 1, true);
    }
}
