/* Reads one switch of the config store; SettingsFragment.readSignInSwitch turns a throw into null. */
package io.github.zallador.tiebaquiet;

public interface SwitchReader {
    Boolean read() throws Exception;
}
