/*
 * Serializable cabinet record; model, meta and temp default to empty strings when omitted.
 */
package at.calvivio.weinkeller.data

import kotlinx.serialization.Serializable

@Serializable
data class Cabinet(
    val code: String,
    val name: String,
    val model: String = "",
    val meta: String = "",
    val temp: String = "",
)
