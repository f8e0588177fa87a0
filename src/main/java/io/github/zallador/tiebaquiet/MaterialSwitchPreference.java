/*
 * A preference drawn with a MaterialSwitch whose state lives only in the checked field and is
 * never persisted. A click flips the state only if the change listener accepts it, while
 * setChecked applies a value directly; both paths update dependents and then rebind the view.
 */
package io.github.zallador.tiebaquiet;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.materialswitch.MaterialSwitch;

public class MaterialSwitchPreference extends Preference {

    /**
     * Not persisted, so the owner must load it through setChecked.
     */
    public boolean checked;

    public MaterialSwitchPreference(Context context) {
        this(context, null);
    }

    public MaterialSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_material_switch);
        setPersistent(false);
    }

    @Override
    public boolean shouldDisableDependents() {
        // Dependents are disabled while the switch is off.
        return !checked || super.shouldDisableDependents();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        MaterialSwitch toggle = (MaterialSwitch) holder.findViewById(R.id.preference_switch);
        // A layout without the switch view still binds, just without a toggle.
        if (toggle == null) {
            return;
        }
        toggle.setChecked(checked);
    }

    /** Sets the state as loaded or written, without asking the change listener. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
    }

    @Override
    public void onClick() {
        // A disabled preference ignores clicks entirely.
        if (!isEnabled()) {
            return;
        }
        boolean newValue = !checked;
        // A rejected change leaves the state as it was: checked false, listener offered true and
        // returning false, stays false.
        if (!callChangeListener(newValue)) {
            return;
        }
        checked = newValue;
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
    }
}
