package io.github.zallador.tiebaquiet;

/** hook 的功能分类。 */
public enum HookCategory { AD, UI, PV, EN, EX }
