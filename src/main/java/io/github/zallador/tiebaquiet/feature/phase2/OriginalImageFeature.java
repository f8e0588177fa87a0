/*
 * Resolves the original_button anchor through AnchorLookup and passes it to replace with true, so
 * the image viewer's original-image entry stays shown.
 */
package io.github.zallador.tiebaquiet.feature.phase2;

import b.AnchorLookup;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

import java.lang.reflect.Method;

/**
 * 原图入口常显——phase2。
 *
 * 原图入口锚点替换为 true，图片查看器始终显示"查看原图"。
 */
public final class OriginalImageFeature extends Feature {

    public static final OriginalImageFeature INSTANCE = new OriginalImageFeature();

    private OriginalImageFeature() {
        super("original_image", "原图入口常显",
                "图片查看器始终显示“查看原图”入口", 2, true);
    }

    @Override
    public boolean install(HookEnv env) {
        final Method sink = AnchorLookup.resolve(env, "env", "original_button");
        // install reports whatever replace reports; there is no fallback anchor.
        return replace(env, sink, true);
    }
}
