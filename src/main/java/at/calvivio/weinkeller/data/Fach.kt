/*
 * Serializable value type holding a code, cabinet, kind, title and an optional subtitle that
 * defaults to empty.
 */
package at.calvivio.weinkeller.data

import kotlinx.serialization.Serializable

@Serializable
data class Fach(
    val code: String,
    val cabinet: String,
    val kind: String,
    val title: String,
    val subtitle: String = ""
)
