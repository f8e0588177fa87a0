/*
 * Resolves the watermark_type anchor through AnchorLookup and passes it to replace with the
 * integer 2; install returns what replace returns.
 */
package io.github.zallador.tiebaquiet.feature.phase2;

import b.AnchorLookup;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

/**
 * 图片去水印——phase2。
 *
 * 水印类型锚点替换为 2，图片加载不再附加水印。
 */
public final class NoWatermarkFeature extends Feature {

    public static final NoWatermarkFeature INSTANCE = new NoWatermarkFeature();

    private NoWatermarkFeature() {
        super("no_watermark", "图片去水印",
                "图片加载不再附加用户名/吧名水印", 2, true);
    }

    @Override
    public boolean install(HookEnv env) {
        // No null check is made here; whatever resolve returns goes straight to replace.
        return replace(env, AnchorLookup.resolve(env, "env", "watermark_type"), 2);
    }
}
