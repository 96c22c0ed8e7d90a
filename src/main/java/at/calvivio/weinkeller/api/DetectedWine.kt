/*
 * Describes one detected wine as a serializable value record.
 */
package at.calvivio.weinkeller.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input missing any key and fills in
 * these values instead.
 */
@Serializable
data class DetectedWine(
    val producer: String = "",
    val wine: String = "",
    val vintage: String = "?",
    val format: String = "0,75 l",
    val country: String? = null,
    val region: String? = null,
    val category: String = "Trocken",
    val count: Int = 1,
    val matchId: String? = null,
    val confidence: Double = 0.0,
    val notes: String = ""
)
