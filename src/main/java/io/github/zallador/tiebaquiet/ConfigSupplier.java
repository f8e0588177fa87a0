/*
 * Supplies the "config" object from the scheduler on each get, returning null instead of throwing
 * when opening fails, so callers must handle null.
 */
package io.github.zallador.tiebaquiet;

import java.util.function.Supplier;

import scheduler.PrefsFactory;

public final class ConfigSupplier implements Supplier {
  public final PrefsFactory source;

  public ConfigSupplier(PrefsFactory source) {
    this.source = source;
  }

  @Override
  public final Object get() {
    try {
      return source.openPreferences("config");
    } catch (Throwable ignored) {
      return null;
    }
  }
}
