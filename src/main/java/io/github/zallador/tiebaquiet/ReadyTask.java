/*
 * Runnable that keeps the module and the package-ready parameters, then on run calls one of two
 * steps of TiebaQuietModule. Kind INSTALL (0) calls installFeatures, and any other kind calls
 * install.
 */
package io.github.zallador.tiebaquiet;

import io.github.libxposed.api.XposedModuleInterface;

/**
 * 按 {@link #kind} 在后台执行包就绪后的处理。
 */
public final class ReadyTask implements Runnable {
    static final int INSTALL = 0;
    public final int kind;
    public final TiebaQuietModule module;
    public final XposedModuleInterface.PackageReadyParam param;

    public ReadyTask(TiebaQuietModule module, XposedModuleInterface.PackageReadyParam param, int kind) {
        this.kind = kind;
        this.module = module;
        this.param = param;
    }

    @Override
    public void run() {
        switch (kind) {
            case INSTALL -> module.installFeatures(param);
            default -> module.install(param);
        }
    }
}
