/*
 * Display helpers for Wine: label, drink-window status and text, score and euro formatting, plus
 * the category list.
 */
package at.calvivio.weinkeller.data

import java.util.Locale

val CATEGORIES = listOf("Trocken", "Fruchtsüß", "Edelsüß", "Schaumwein")

fun Wine.label(): String = "$producer $name $vintage"

/**
 * Bounds are inclusive: with a window of 2020–2025, year 2025 gives REIF and 2026 gives UEBER; any
 * missing bound gives UNBEKANNT.
 */
fun Wine.tfStatus(year: Int): TfStatus {
    val from = tfFrom ?: return TfStatus.UNBEKANNT
    val to = tfTo ?: return TfStatus.UNBEKANNT
    return when {
        year < from -> TfStatus.WARTEN
        year > to -> TfStatus.UEBER
        else -> TfStatus.REIF
    }
}

fun Wine.tfText(): String {
    val from = tfFrom
    val to = tfTo
    return if (from == null || to == null) "–" else if (from == to) "$from" else "$from–$to"
}

/**
 * Any fractional score prints as a range: 93.5 gives 93–94.
 */
fun scoreText(v: Double?): String =
    if (v == null) "–" else if (v % 1.0 == 0.0) v.toInt().toString() else "${v.toInt()}–${v.toInt() + 1}"

fun eur(v: Double?): String =
    if (v == null || v == 0.0) "–" else String.format(Locale.GERMANY, "%,.2f", v)
