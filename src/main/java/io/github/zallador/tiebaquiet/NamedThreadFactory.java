/*
 * Creates threads for several background pools chosen by kind. Kinds 0 and 3, and every value
 * above 3, create named daemon threads here, so they do not keep the process alive; kinds 1 and 2
 * delegate to the fragments' own factories.
 */
package io.github.zallador.tiebaquiet;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
  public final int kind;

  public NamedThreadFactory(int kind) {
    this.kind = kind;
  }

  @Override
  public final Thread newThread(Runnable runnable) {
    switch (this.kind) {
      case 0:
        {
          Thread t = new Thread(runnable, "tiebaquiet-config-write");
          t.setDaemon(true);
          return t;
        }
      case 1:
        return DiagnosticsFragment.newDiagnosticsThread(runnable);
      case 2:
        return SettingsFragment.newSettingsThread(runnable);
      case 3:
        {
          Thread t = new Thread(runnable, "core-report-socket-handler");
          t.setDaemon(true);
          return t;
        }
      default:
        {
          Thread t = new Thread(runnable, "core-report-socket-send");
          t.setDaemon(true);
          return t;
        }
    }
  }
}
