/*
 * Holds the structured wine filter, where ALL or null in a field means no restriction. matches
 * checks each set field in turn and returns false at the first mismatch, judging the
 * drinking-window status for a given year (the current calendar year by default). label joins the
 * set fields into one readable summary.
 */
package at.calvivio.weinkeller.ui

import at.calvivio.weinkeller.data.TfStatus
import at.calvivio.weinkeller.data.Wine
import at.calvivio.weinkeller.data.tfStatus
import java.util.Calendar

internal const val ALL = "Alle"
internal fun currentYear(): Int = Calendar.getInstance().get(Calendar.YEAR)

/** Strukturierte Filter: Sorte · Trinkfenster-Status · Jahrgang · Fach. */
data class Filters(
    val art: String = ALL,
    val tf: TfStatus? = null,
    val jahr: String = ALL,   // ALL | "X" (ohne Jahrgang) | "<Jahr>" | "D:<Dekade>"
    val fach: String = ALL,
) {
    // True as soon as any one field differs from its unrestricted default.
    val active get() = art != ALL || tf != null || jahr != ALL || fach != ALL
    /** ignoreFach: der Fach-Filter wird nicht angewendet. */
    fun matches(w: Wine, year: Int = currentYear(), ignoreFach: Boolean = false): Boolean {
        if (art != ALL && w.category != art) return false
        if (tf != null && w.tfStatus(year) != tf) return false
        if (!ignoreFach && fach != ALL && w.fach != fach) return false
        if (jahr != ALL) {
            val y = w.vintage.toIntOrNull()
            when {
                // "X" keeps only wines whose vintage does not parse as an integer.
                jahr == "X" -> if (y != null) return false
                jahr.startsWith("D:") -> {
                    // Rounds the vintage down to its decade: "1987" gives 1980, which matches
                    // "D:1980". A vintage that is not a number never matches a decade.
                    if (y == null || (y / 10) * 10 != jahr.removePrefix("D:").toInt()) return false
                }
                else -> if (w.vintage != jahr) return false
            }
        }
        return true
    }
    fun label(): String = listOfNotNull(
        if (art != ALL) art else null,
        tf?.label,
        when {
            jahr == ALL -> null
            jahr == "X" -> "ohne Jahrgang"
            // "D:1990" is shown as "1990er".
            jahr.startsWith("D:") -> "${jahr.removePrefix("D:")}er"
            else -> jahr
        },
        if (fach != ALL) fach else null,
    ).joinToString(" · ")
}
