/* The view model that ConfigHandler.create hands out for kind 4, holding whether state is saved. */
package viewmodel;

import androidx.lifecycle.ViewModel;

public final class SavedStateViewModel extends ViewModel {
    public final boolean stateAutomaticallySaved;

    public SavedStateViewModel(boolean stateAutomaticallySaved) {
        this.stateAutomaticallySaved = stateAutomaticallySaved;
    }
}
