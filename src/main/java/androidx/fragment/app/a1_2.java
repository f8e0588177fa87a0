/* The view model that ConfigHandler.create hands out for kind 4, holding whether state is saved. */
package androidx.fragment.app;

import androidx.lifecycle.ViewModel;

public final class a1_2 extends ViewModel {
    public final boolean stateAutomaticallySaved;

    public a1_2(boolean stateAutomaticallySaved) {
        this.stateAutomaticallySaved = stateAutomaticallySaved;
    }
}
