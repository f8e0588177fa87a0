package io.github.zallador.tiebaquiet;

import io.github.libxposed.api.XposedModuleInterface;

/**
 * Runs one of TiebaQuietModule's package-ready steps, selected by {@link #kind}.
 */
public final class ModuleReadyTask implements Runnable {
    public final int kind;
    public final TiebaQuietModule module;
    public final XposedModuleInterface.PackageReadyParam param;

    public ModuleReadyTask(TiebaQuietModule module, XposedModuleInterface.PackageReadyParam packageReadyParam, int i) {
        this.kind = i;
        this.module = module;
        this.param = packageReadyParam;
    }

    @Override
    public final void run() {
        // Kind 0 runs handlePackageReady. Every other value runs finishPackageReady.
        switch (this.kind) {
            case 0:
                TiebaQuietModule.handlePackageReady(this.module, this.param);
                break;
            default:
                TiebaQuietModule.finishPackageReady(this.module, this.param);
                break;
        }
    }
}
