/*
 * Immutable serializable wine record holding a bottle count, an optional price, optional
 * tfFrom/tfTo bounds, three optional critic scores and a list of photo strings.
 */
package at.calvivio.weinkeller.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; the six without defaults are required.
 */
@Serializable
data class Wine(
    val id: String,
    val fach: String,
    val producer: String,
    val name: String,
    val vintage: String,
    val format: String = "0,75 l",
    val qty: Int,
    val price: Double? = null,
    val priceSource: String = "",
    val source: String = "",
    val category: String = "Trocken",
    val tfFrom: Int? = null,
    val tfTo: Int? = null,
    val tfSource: String = "unbekannt",
    val falstaff: Double? = null,
    val parker: Double? = null,
    val suckling: Double? = null,
    val photos: List<String> = emptyList()
)
