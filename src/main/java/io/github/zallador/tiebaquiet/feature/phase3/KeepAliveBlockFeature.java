/*
 * Defines one shared feature that, when installed, asks the base class to skip the code found at
 * the "keep_alive" anchor, so the host's keep-alive service does not start.
 */
package io.github.zallador.tiebaquiet.feature.phase3;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

/** 保活服务拦截：阻止 ALa 的保活服务启动，减少后台驻留 */
public final class KeepAliveBlockFeature extends Feature {
    public static final int $stable = 0;
    public static final KeepAliveBlockFeature INSTANCE = new KeepAliveBlockFeature();

    private KeepAliveBlockFeature() {
        super("keep_alive_block", "保活服务拦截", "阻止 ALa 保活服务启动，减少后台驻留", 3, false);
    }

    @Override
    public boolean install(HookEnv env) {
        // Returns skip's own success flag as the install result.
        return skip(env, env.getAnchors().find("keep_alive"));
    }
}
