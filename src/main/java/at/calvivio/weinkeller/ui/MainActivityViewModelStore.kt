package at.calvivio.weinkeller.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/** Store producer matching what `by viewModels()` would have used. */
class MainActivityViewModelStore(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {

    /**
     * Fetched per call; the store belongs to the activity, not this producer.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
