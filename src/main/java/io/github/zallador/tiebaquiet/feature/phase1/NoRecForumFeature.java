/*
 * Replaces the method anchored as rec_forum_strategy_h so that it returns Boolean.FALSE. Install
 * fails when replace fails, including when the anchor cannot be resolved, if replace reports that
 * case as failure.
 */
package io.github.zallador.tiebaquiet.feature.phase1;

import anchor.AnchorLookup;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

/** 推荐吧卡：不展示“推荐吧/常逛吧”推广卡片。 */
public final class NoRecForumFeature extends Feature {
    public static final int $stable = 0;
    public static final NoRecForumFeature INSTANCE = new NoRecForumFeature();

    @Override // io.github.zallador.tiebaquiet.feature.Feature
    public boolean install(HookEnv env) {
        return replace(env, AnchorLookup.anchor(env, "env", "rec_forum_strategy_h"), Boolean.FALSE);
    }

    private NoRecForumFeature() {
        super("rec_forum", "推荐吧卡", "不展示“推荐吧/常逛吧”推广卡片", 1, true);
    }
}
