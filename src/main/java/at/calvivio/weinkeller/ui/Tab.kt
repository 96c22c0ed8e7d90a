package at.calvivio.weinkeller.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Ein Tab (Titel + Icon). */
internal data class Tab(val title: String, val icon: ImageVector)
