/*
 * Creates threads for several background pools chosen by kind. Every kind creates a named daemon
 * thread, so none keeps the process alive; kinds 1 and 2 are named like the fragments' own pools.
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
        {
          Thread t = new Thread(runnable, "tiebaquiet-diagnostics");
          t.setDaemon(true);
          return t;
        }
      case 2:
        {
          Thread t = new Thread(runnable, "tiebaquiet-settings-bg");
          t.setDaemon(true);
          return t;
        }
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
