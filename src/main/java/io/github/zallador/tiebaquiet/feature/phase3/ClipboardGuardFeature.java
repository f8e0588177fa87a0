/*
 * Defines one shared feature that, when installed, asks the base class to put an empty string in
 * place of the value at the "clipboard" anchor, so the host reads no clipboard content.
 */
package io.github.zallador.tiebaquiet.feature.phase3;

import io.github.zallador.tiebaquiet.feature.Feature;
import io.github.zallador.tiebaquiet.feature.HookEnv;

/** 剪贴板保护：以空字符串替换 clipboard 锚点，贴吧不再读取剪贴板内容 */
public final class ClipboardGuardFeature extends Feature {
    public static final int $stable = 0;
    /**
     * The constructor is private, so this eager instance is the only one.
     */
    public static final ClipboardGuardFeature INSTANCE = new ClipboardGuardFeature();

    private ClipboardGuardFeature() {
        super("clipboard_guard", "剪贴板保护", "贴吧不再读取剪贴板内容（口令/图片口令失效）", 3, true);
    }

    @Override
    public boolean install(HookEnv env) {
        return replace(env, env.getAnchors().find("clipboard"), "");
    }
}
