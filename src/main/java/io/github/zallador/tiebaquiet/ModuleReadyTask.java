package io.github.zallador.tiebaquiet;

import io.github.libxposed.api.XposedModuleInterface;

/**
 * Runs one of TiebaQuietModule's package-ready steps, selected by {@link #kind}.
 */
public final class ModuleReadyTask implements Runnable {
    public final int kind;
    public final TiebaQuietModule module;
    public final XposedModuleInterface.PackageReadyParam param;

    public ModuleReadyTask(TiebaQuietModule module, XposedModuleInterface.PackageReadyParam packageReadyParam, int kind) {
        this.kind = kind;
        this.module = module;
        this.param = packageReadyParam;
    }

    @Override
    public final void run() {
        // Kind 0 runs onPackageReady. Every other value runs install.
        switch (this.kind) {
            case 0:
                this.module.onPackageReady(this.param);
                break;
            default:
                this.module.install(this.param);
                break;
        }
    }
}
