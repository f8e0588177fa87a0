package io.github.zallador.tiebaquiet;

/**
 * kind 0 handles, 1 logs, any other value reports. The choice is fixed at construction.
 */
public final class ModuleLogger implements ErrorCallback {
    public final int kind;
    public final TiebaQuietModule module;

    public ModuleLogger(TiebaQuietModule module, int variant) {
        this.kind = variant;
        this.module = module;
    }

    @Override
    public void onError(String tag, Throwable t) {
        switch (kind) {
            case 0:
                TiebaQuietModule.abortOnPackageReady(module, tag, t);
                break;
            case 1:
                TiebaQuietModule.logDiagnosticsStepFailure(module, tag, t);
                break;
            default:
                TiebaQuietModule.logFinishStepFailure(module, tag, t);
                break;
        }
    }
}
