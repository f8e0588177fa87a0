/*
 * Immutable holder that bundles the module, the anchor resolver and two SharedPreferences so
 * feature code can reach them through one argument; CardFilter and BdWrapperMembers read its
 * reflector and module.
 */
package io.github.zallador.tiebaquiet;

import android.content.SharedPreferences;

import app.anchor.AnchorResolver;

/**
 * 不可变依赖句柄: 模块实例, 锚点解析器与两份 SharedPreferences.
 */
public final class HookContext {
    public final TiebaQuietModule module;
    public final AnchorResolver reflector;
    public final SharedPreferences prefs;
    public final SharedPreferences cachePrefs;

    public HookContext(TiebaQuietModule module, AnchorResolver reflector, SharedPreferences prefs, SharedPreferences cachePrefs) {
        this.module = module;
        this.reflector = reflector;
        this.prefs = prefs;
        this.cachePrefs = cachePrefs;
    }
}
