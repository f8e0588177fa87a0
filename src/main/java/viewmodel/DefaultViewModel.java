/* The plain view model that ConfigHandler.create hands out for every kind but 4. */
package viewmodel;

import androidx.lifecycle.ViewModel;

public final class DefaultViewModel extends ViewModel {
}
