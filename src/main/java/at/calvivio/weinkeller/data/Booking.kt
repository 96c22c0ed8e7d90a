/*
 * Serializable booking record; note and photo may be absent when decoding, defaulting to empty
 * text and null.
 */
package at.calvivio.weinkeller.data

import kotlinx.serialization.Serializable

@Serializable
data class Booking(
    val id: String,
    val timestamp: Long,
    val type: String,
    val wineId: String,
    val label: String,
    val qty: Int,
    val fach: String,
    val note: String = "",
    val photo: String? = null
)
