/* Gives a preference's summary, as ConfigHandler.provideSummary does. */
package events;

import androidx.preference.Preference;

public interface Listener {
    CharSequence provideSummary(Preference preference);
}
