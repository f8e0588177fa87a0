/*
 * Routes error reports to one of three static handlers on TiebaQuietModule, chosen by the level
 * given at construction: 0 goes to logFinishStepFailure, 1 to abortOnPackageReady, and any other
 * value to logDiagnosticsStepFailure.
 */
package io.github.zallador.tiebaquiet;

/**
 * 按 {@link #level} 把 {@code (msg, t)} 转交 {@link TiebaQuietModule} 对应的记录方法。
 */
public final class ModuleLogSink implements ErrorReporter {
    public final int level;
    public final TiebaQuietModule module;

    public ModuleLogSink(TiebaQuietModule module, int level) {
        this.module = module;
        this.level = level;
    }

    @Override
    public void report(String msg, Throwable t) {
        switch (level) {
            case 0 -> TiebaQuietModule.logFinishStepFailure(module, msg, t);
            case 1 -> TiebaQuietModule.abortOnPackageReady(module, msg, t);
            default -> TiebaQuietModule.logDiagnosticsStepFailure(module, msg, t);
        }
    }
}
