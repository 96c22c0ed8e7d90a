/*
 * Defines the app's Material 3 colour schemes and colour lookups for the UI. WeinkellerTheme and
 * kindColor choose light or dark values from the system setting, while cabinetColor and tfColor
 * return fixed colours in both modes. photoModel turns a stored photo path into a value usable as
 * an image model.
 */
package at.calvivio.weinkeller.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import at.calvivio.weinkeller.data.TfStatus

import java.io.File

val Bordeaux = Color(0xFF5A2E2A)
val Gold = Color(0xFFC9A24B)

/**
 * Only the listed roles are set; every other role keeps the Material 3 light defaults.
 */
private val Light = lightColorScheme(
    primary = Bordeaux,
    onPrimary = Color.White,
    secondary = Gold,
    onSecondary = Color(0xFF2A2116),
    background = Color(0xFFF4F1EA),
    surface = Color(0xFFFBF9F4),
    surfaceVariant = Color(0xFFECE6DA),
    onSurfaceVariant = Color(0xFF5E5850))
private val Dark = darkColorScheme(
    primary = Color(0xFFE2B4A8), onPrimary = Color(0xFF3A1A16), secondary = Gold,
    background = Color(0xFF161514), surface = Color(0xFF1F1D1B),
    surfaceVariant = Color(0xFF2B2825), onSurfaceVariant = Color(0xFFB9B1A6))

@Composable
fun WeinkellerTheme(content: @Composable () -> Unit) {
    // The system setting is read during composition, so a dark-mode change swaps the scheme on
    // recomposition.
    MaterialTheme(if (isSystemInDarkTheme()) Dark else Light, content = content)
}

/** Farbe je Weinart, abhängig vom Dark Mode. */
@Composable
fun kindColor(kind: String): Color {
    val dark = isSystemInDarkTheme()
    // Any kind other than "at", "de" or "sweet" gets the else colour.
    return when (kind) {
        "at" -> if (dark) Color(0xFF2E3526) else Color(0xFFE6EAD9)
        "de" -> if (dark) Color(0xFF262D38) else Color(0xFFDDE3EC)
        "sweet" -> if (dark) Color(0xFF3A3220) else Color(0xFFF3E6C4)
        else -> if (dark) Color(0xFF332B29) else Color(0xFFEDE3DF)
    }
}

/** Akzent je Kellerschrank; unbekannte Codes bleiben neutral. */
fun cabinetColor(code: String): Color = when (code) {
    "K1" -> Color(0xFF2A2A2C)
    "K2" -> Color(0xFF7B4434)
    else -> Color(0xFFD9D2C4)
}

/** Farben fürs Trinkfenster. */
fun tfColor(s: TfStatus): Color = when (s) {
    // The when has no else branch, so it compiles only while these cases cover every TfStatus
    // value.
    TfStatus.REIF -> Color(0xFF3F8F4F)
    TfStatus.WARTEN -> Color(0xFF3A6FB0)
    TfStatus.UEBER -> Color(0xFFB5482F)
    TfStatus.UNBEKANNT -> Color(0xFF8A847B)
}

/** Pfad → Bild-Model. "asset:x" liegt unter assets/, "file:x" relativ zu filesDir. */
fun photoModel(path: String, filesDir: File): Any = when {
    path.startsWith("asset:") -> "file:///android_asset/" + path.removePrefix("asset:")
    // Example: "file:a/b.jpg" becomes File(filesDir, "a/b.jpg"); paths with neither prefix are
    // returned unchanged.
    path.startsWith("file:") -> File(filesDir, path.removePrefix("file:"))
    else -> path
}
