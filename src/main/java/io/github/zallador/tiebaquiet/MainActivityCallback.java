/*
 * Holds the MainActivity it was created for, as a callback object.
 */
package io.github.zallador.tiebaquiet;

public final class MainActivityCallback implements androidx.fragment.app.u0_2 {
  public final MainActivity activity;

  public MainActivityCallback(MainActivity activity) {
    this.activity = activity;
  }
}
