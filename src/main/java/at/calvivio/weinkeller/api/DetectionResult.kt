/*
 * Serializable bottle list; an absent bottles field decodes as an empty list.
 */
package at.calvivio.weinkeller.api

import kotlinx.serialization.Serializable

@Serializable
data class DetectionResult(
    val bottles: List<DetectedWine> = emptyList()
)
