/*
 * Defers one of two MainActivity actions: kind 0 runs the pending refresh, and any other kind runs
 * the pending check.
 */
package io.github.zallador.tiebaquiet;

public final class MainActivityRunnable implements Runnable {
  public final int kind;
  public final MainActivity activity;

  public MainActivityRunnable(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void run() {
    MainActivity activity = this.activity;
    switch (this.kind) {
      case 0:
        MainActivity.runPendingRefresh(activity);
        break;
      default:
        MainActivity.runPendingCheck(activity);
        break;
    }
  }
}
