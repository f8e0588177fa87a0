/*
 * Dialog button handler whose kind picks the action. Kind 0 forwards the dialog and the pressed
 * button to SettingsFragment.resetConfirm. Any other kind opens the releases page through the
 * MainActivity held in target.
 */
package io.github.zallador.tiebaquiet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/** OnClickListener for the reset dialog and the "open releases" dialog. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> SettingsFragment.resetConfirm((SettingsFragment) target, dialog, which);
            default -> {
                // For any nonzero kind, target must be a MainActivity; the cast happens outside
                // the try, so a wrong type throws ClassCastException.
                Activity activity = (MainActivity) target;
                // A failed launch, such as having no activity that can view the link, is only
                // logged.
                try {
                    activity.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://git.example/project/releases")));
                } catch (Throwable t) {
                    Log.w(ConfigStore.LOG_TAG, "open releases failed", t);
                }
            }
        }
    }
}
