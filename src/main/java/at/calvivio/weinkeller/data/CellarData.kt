/*
 * Serializable root snapshot whose version defaults to 1 and whose cabinets, faecher, wines and
 * bookings lists default to empty.
 */
package at.calvivio.weinkeller.data

import kotlinx.serialization.Serializable

@Serializable
data class CellarData(
    val version: Int = 1,
    val cabinets: List<Cabinet> = emptyList(),
    val faecher: List<Fach> = emptyList(),
    val wines: List<Wine> = emptyList(),
    val bookings: List<Booking> = emptyList(),
)
