/*
 * Compose building blocks for the wine cellar screens: a figure strip that totals bottles and
 * purchase value, a filter bar whose chips count bottles in stock and hand changed copies of a
 * Filters value back, drinking-window labels, a detail dialog and a list row. Data goes one way:
 * callers pass wines and the current Filters in, and changes go out through onChange or through
 * AppViewModel.manualIn and manualOut. FilterBar remembers nothing itself. WineDialog reads the
 * view model's data flow, so it shows fresh quantities after each booking. TfLabel is shared by
 * the dialog and WineCard.
 */
package at.calvivio.weinkeller.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import at.calvivio.weinkeller.data.TfStatus
import at.calvivio.weinkeller.data.Wine
import at.calvivio.weinkeller.data.CATEGORIES
import at.calvivio.weinkeller.data.eur
import at.calvivio.weinkeller.data.scoreText
import at.calvivio.weinkeller.data.tfStatus
import at.calvivio.weinkeller.data.tfText

@Composable
fun Kpis(wines: List<Wine>, faecherBelegt: Int, faecherGesamt: Int) {
    // Sums bottles, not wines, over every wine passed in, so wines with qty 0 add nothing.
    val flaschen = wines.sumOf { it.qty }
    // A missing price counts as 0, so unpriced bottles add to the count but not to the value; e.g.
    // 3 bottles at 12.5 plus 2 unpriced give 37.5.
    val wert = wines.sumOf { (it.price ?: 0.0) * it.qty }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Kpi("$flaschen", "Flaschen")
        Kpi("€ ${eur(wert)}", "Einkaufswert")
        // Compartment figures come from the caller and are not derived from the wines.
        Kpi("$faecherBelegt / $faecherGesamt", "Fächer belegt")
    }
}

/**
 * One figure shown large, with a small muted caption beneath it.
 */
@Composable
private fun Kpi(value: String, label: String) {
    Column {
        Text(value, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

@Composable
fun FilterBar(
    all: List<Wine>,
    f: Filters,
    onChange: (Filters) -> Unit,
    showFach: Boolean,
    faecher: List<String>,
) {
    // The year is read once per composition, so every Trinkfenster count is checked against the
    // same year.
    val heute = currentYear()
    // Only wines with bottles left feed the counts, so a wine with qty 0 raises no chip count.
    val stock = all.filter { it.qty > 0 }
    // Counts bottles, not entries: two matching wines with 3 and 2 bottles give 5.
    fun cnt(pred: (Wine) -> Boolean): Int = stock.filter(pred).sumOf { it.qty }

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each chip replaces one field through copy, so the other active filters are kept; "Alle"
        // sets that field back to ALL.
        ChipRow("Weinart") {
            Chip("Alle", f.art == ALL) { onChange(f.copy(art = ALL)) }
            // Every category gets a chip even when its count is 0, unlike the Trinkfenster row.
            CATEGORIES.forEach { c ->
                val n = cnt { it.category == c }
                Chip("$c $n", f.art == c) { onChange(f.copy(art = c)) }
            }
        }
        ChipRow("Trinkfenster") {
            Chip("Alle", f.tf == null) { onChange(f.copy(tf = null)) }
            for (s in TfStatus.entries) {
                val n = cnt { it.tfStatus(heute) == s }
                // Statuses with no bottles in stock get no chip at all; those that show carry
                // their status colour as a dot.
                if (n > 0) Chip("${s.label} $n", f.tf == s, tfColor(s)) {
                    onChange(f.copy(tf = s))
                }
            }
        }
        ChipRow("Jahrgang") {
            Chip("Alle", f.jahr == ALL) { onChange(f.copy(jahr = ALL)) }
            // Years come from the vintage text; vintages that are not numbers are dropped, and
            // duplicates are removed before sorting ascending.
            val jahre = stock.mapNotNull { it.vintage.toIntOrNull() }.distinct().sorted()
            // Integer division floors to the decade, e.g. 2017 / 10 * 10 = 2010, giving a chip
            // "2010er" with filter value "D:2010"; decade chips come before the single-year chips
            // in the same row.
            jahre.map { it / 10 * 10 }.distinct().forEach { d ->
                Chip("${d}er", f.jahr == "D:$d") { onChange(f.copy(jahr = "D:$d")) }
            }
            jahre.forEach { j ->
                Chip("$j ${cnt { it.vintage == j.toString() }}", f.jahr == j.toString()) {
                    onChange(f.copy(jahr = j.toString()))
                }
            }
            // Groups wines whose vintage does not parse as a number, such as empty text, under the
            // filter value "X"; the chip only appears when such bottles exist.
            val ohne = cnt { it.vintage.toIntOrNull() == null }
            if (ohne > 0) Chip("ohne Jg. $ohne", f.jahr == "X") {
                onChange(f.copy(jahr = "X"))
            }
        }
        // The compartment row appears only when showFach is set; its chips come from faecher and
        // carry no counts.
        if (showFach) {
            ChipRow("Fach") {
                Chip("Alle", f.fach == ALL) { onChange(f.copy(fach = ALL)) }
                faecher.forEach { fa ->
                    Chip(fa, f.fach == fa) { onChange(f.copy(fach = fa)) }
                }
            }
        }
    }
}

/**
 * The fixed 86 dp caption column keeps all chip rows aligned; each row scrolls sideways with its
 * own scroll state.
 */
@Composable
private fun ChipRow(label: String, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label, Modifier.width(86.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) { content() }
    }
}

/**
 * A filter chip with an optional coloured dot as its leading icon.
 */
@Composable
private fun Chip(text: String, selected: Boolean, dot: Color? = null, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, fontSize = 12.sp) },
        leadingIcon = if (dot != null) {
            {
                Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
            }
        } else {
            // Without a colour the chip gets no leading icon slot.
            null
        },
    )
}

/**
 * Coloured dot and drinking-window text for one wine, judged against the current year.
 */
@Composable
fun TfLabel(w: Wine) {
    val s = w.tfStatus(currentYear())
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(tfColor(s)))
        Spacer(Modifier.width(6.dp))
        Text(w.tfText(), fontSize = 13.sp)
        // The hint appears only when tfSource is exactly "Schätzung".
        if (w.tfSource == "Schätzung") {
            Text(
                "  Schätzung",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            )
        }
    }
}

/** Detail-Dialog zu den Weinen mit den angegebenen IDs: Fotos, Bestand, Aus-/Einbuchen. */
@Composable
fun WineDialog(vm: AppViewModel, ids: List<String>, onDismiss: () -> Unit) {
    // The context supplies filesDir for the photo paths.
    val ctx = LocalContext.current
    val data by vm.data.collectAsStateWithLifecycle()
    // Filtered again on each recomposition from the latest data, so quantities update after a
    // booking; order follows data.wines.
    val wines = data.wines.filter { it.id in ids }
    // When none of the IDs remain, the dialog closes through an effect instead of calling
    // onDismiss during composition, and draws nothing meanwhile.
    if (wines.isEmpty()) {
        LaunchedEffect(Unit) { onDismiss() }
        return
    }
    // The wine awaiting confirmation of a removal; null means the confirmation dialog is hidden.
    var confirmOut by remember { mutableStateOf<Wine?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
        title = {
            val first = wines.first()
            Text("${first.producer} ${first.name}", fontSize = 18.sp)
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Photo IDs from all shown wines are merged and deduplicated, so a shared photo
                // appears once.
                val photos = wines.flatMap { it.photos }.distinct()
                if (photos.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(photos) { id -> WinePhoto(id, ctx) }
                    }
                    Spacer(Modifier.height(12.dp))
                }
                // Sorting compares vintage text, not numbers, so text that is not digits sorts by
                // character order.
                wines.sortedBy { it.vintage }
                    .forEach { w ->
                        Text("${w.vintage} · ${w.format} · ${w.fach}", fontWeight = FontWeight.SemiBold)
                        Text("Bestand: ${w.qty} Fl. · € ${eur(w.price)} / Fl. · ${w.category}", fontSize = 13.sp)
                        TfLabel(w)
                        Text(
                            "Falstaff ${scoreText(w.falstaff)} · Parker ${scoreText(w.parker)} · Suckling ${scoreText(w.suckling)}",
                            fontSize = 13.sp,
                        )
                        Row(
                            Modifier.padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Ausbuchen is disabled at 0 bottles and only asks for confirmation;
                            // Einbuchen calls manualIn straight away with no prompt.
                            OutlinedButton(onClick = { confirmOut = w }, enabled = w.qty > 0) {
                                Text("Ausbuchen")
                            }
                            OutlinedButton(onClick = { vm.manualIn(w) }) {
                                Text("Einbuchen")
                            }
                        }
                        HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    }
            }
        },
    )
    // The confirmation dialog is drawn after the main one. It books out the wine captured when the
    // button was clicked, then clears the state so the dialog closes.
    confirmOut?.let { w ->
        AlertDialog(
            onDismissRequest = { confirmOut = null },
            confirmButton = {
                TextButton(onClick = { vm.manualOut(w); confirmOut = null }) { Text("Ausbuchen") }
            },
            dismissButton = { TextButton(onClick = { confirmOut = null }) { Text("Abbrechen") } },
            title = { Text("Ausbuchen?") },
            text = { Text("1 Flasche ${w.producer} ${w.name} ${w.vintage} als getrunken ausbuchen?") },
        )
    }
}

/** Foto eines Weins (Pfad wie in [photoModel]) als kleines Vorschaubild. */
@Composable
fun WinePhoto(id: String, ctx: Context) {
    // photoModel resolves the ID against the app's files directory; the image is cropped into a 96
    // dp rounded square.
    AsyncImage(
        model = photoModel(id, ctx.filesDir),
        contentDescription = "Etikett",
        modifier = Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)),
        contentScale = ContentScale.Crop,
    )
}

/** Eine anklickbare Listenzeile für einen Wein. */
@Composable
fun WineCard(w: Wine, onClick: () -> Unit) {
    // Padding comes after clickable, so the whole padded row responds to taps.
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The compartment sits in a fixed 56 dp column; the second row starts 56 dp in so it
            // lines up under the name.
            Text(w.fach, Modifier.width(56.dp), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Column(Modifier.weight(1f)) {
                Text("${w.producer} ${w.name}", fontSize = 15.sp)
                Text(
                    "${w.vintage} · ${w.format} · ${w.category}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("${w.qty} Fl.", fontWeight = FontWeight.SemiBold)
                Text("€ ${eur(w.price)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        Row(
            Modifier.padding(start = 56.dp, top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TfLabel(w)
            // Only ratings that are present are listed, joined with " · "; with none the text is
            // left out.
            val sc = listOfNotNull(
                w.falstaff?.let { "F ${scoreText(it)}" },
                w.parker?.let { "WA ${scoreText(it)}" },
                w.suckling?.let { "JS ${scoreText(it)}" },
            ).joinToString(" · ")
            if (sc.isNotEmpty()) {
                Text(sc, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}
