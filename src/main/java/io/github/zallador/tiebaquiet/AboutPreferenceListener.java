package io.github.zallador.tiebaquiet;

import androidx.preference.Preference;

/** AboutFragment 中各条目点击的共用监听器，index 选择处理方法。 */
public final class AboutPreferenceListener implements Preference.OnPreferenceClickListener {
    public final int index;
    public final AboutFragment owner;

    public AboutPreferenceListener(AboutFragment owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Indexes 0 to 2 pick a dedicated handler. Any other index, including a negative one, goes
        // to onOtherItemClick. The handler's boolean is returned unchanged.
        switch (index) {
            case 0:
                return AboutFragment.onFirstItemClick(owner, preference);
            case 1:
                return AboutFragment.onSecondItemClick(owner, preference);
            case 2:
                return AboutFragment.onThirdItemClick(owner, preference);
            default:
                return AboutFragment.onOtherItemClick(owner, preference);
        }
    }
}
