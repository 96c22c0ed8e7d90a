package at.calvivio.weinkeller.ui

import at.calvivio.weinkeller.api.DetectedWine

/** Eine Zeile der Scan-Ergebnisse zu einem erkannten Wein. */
data class ScanRow(
    val key: Int,
    val detected: DetectedWine,
    val include: Boolean = true,
    val wineId: String?,
    val qty: Int,
    val fach: String,
    val producer: String,
    val name: String,
    val vintage: String,
    val format: String,
    val category: String,
    val price: String = "",
)
