package at.calvivio.weinkeller.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/** Factory producer matching what `by viewModels()` would have used. */
class MainActivityViewModelFactory(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {

    /**
     * Looked up on each call rather than captured when this producer is built.
     */
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
