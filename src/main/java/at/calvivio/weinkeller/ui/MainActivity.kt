package at.calvivio.weinkeller.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings

/**
 * Each entry pairs a visible title with a Material Filled icon. Index lookups depend on the order
 * of this list.
 */
private val TABS = listOf(
    Tab("Schränke", Icons.Filled.Kitchen),
    Tab("Liste", Icons.Filled.List),
    Tab("Buchen", Icons.Filled.CameraAlt),
    Tab("Verlauf", Icons.Filled.History),
    Tab("Einstellungen", Icons.Filled.Settings),
)
