/*
 * Hosts the whole Compose UI in one activity. A single lazily created AppViewModel is handed to
 * every screen, so all tabs share the same state. The bottom navigation bar sets a tab index, and
 * that index alone decides which screen fills the scaffold body.
 */
package at.calvivio.weinkeller.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelLazy

/**
 * The list order must match the indices in the when below. The bar draws one item per entry, and
 * index 4 or any unknown index shows the settings screen.
 */
private val TABS = listOf(
    Tab("Schränke", Icons.Filled.Kitchen),
    Tab("Liste", Icons.Filled.List),
    Tab("Buchen", Icons.Filled.CameraAlt),
    Tab("Verlauf", Icons.Filled.History),
    Tab("Einstellungen", Icons.Filled.Settings),
)

class MainActivity : ComponentActivity() {

    // The lazy delegate builds the view model on first access from the given store, factory and
    // extras. After that it reuses the same instance.
    private val vm: AppViewModel by ViewModelLazy(
        AppViewModel::class,
        MainActivityViewModelStore(this),
        MainActivityViewModelFactory(this),
        MainActivityViewModelExtras(null, this),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WeinkellerTheme {
                // rememberSaveable keeps the selected tab when the activity is recreated, for
                // example on rotation. It starts at 0, the cabinets tab.
                var tab by rememberSaveable { mutableIntStateOf(0) }
                Scaffold(bottomBar = {
                    NavigationBar {
                        TABS.forEachIndexed { i, t ->
                            NavigationBarItem(
                                selected = tab == i, onClick = { tab = i },
                                icon = { Icon(t.icon, contentDescription = null) },
                                label = { Text(t.title) },
                            )
                        }
                    }
                }) { innerPadding ->
                    val m = Modifier.padding(innerPadding)
                    // Each screen receives the scaffold's inner padding so its content is not
                    // drawn under the navigation bar.
                    when (tab) {
                        0 -> CabinetScreen(vm, m)
                        1 -> ListScreen(vm, m)
                        2 -> ScanScreen(vm, m)
                        3 -> HistoryScreen(vm, m)
                        else -> SettingsScreen(vm, m)
                    }
                }
            }
        }
    }
}
