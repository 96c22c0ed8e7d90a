/*
 * Immutable scan-screen state, defaulting to mode "IN" with no photos or rows.
 */
package at.calvivio.weinkeller.ui

data class ScanState(
    val mode: String = "IN",
    val photos: List<String> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val rows: List<ScanRow> = emptyList(),
    val status: String? = null,
)
