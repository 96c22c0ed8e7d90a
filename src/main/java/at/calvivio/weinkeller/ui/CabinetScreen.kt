/*
 * Renders the cellar as cabinets made of Fächer. CabinetScreen reads the view model's data and
 * filters, keeps wines with a positive quantity that pass every filter except the Fach one, and
 * hands that list to a header and to one CabinetView per cabinet. CabinetView gives each Fach only
 * its own wines, and FachView groups those by producer, name and half-bottle format and lists
 * their vintages. Tapping a group puts its wine ids into openIds, which shows WineDialog until it
 * is dismissed.
 */
package at.calvivio.weinkeller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import at.calvivio.weinkeller.data.Cabinet
import at.calvivio.weinkeller.data.CellarData
import at.calvivio.weinkeller.data.Fach
import at.calvivio.weinkeller.data.Wine

@Composable
fun CabinetScreen(vm: AppViewModel, modifier: Modifier) {
    val data by vm.data.collectAsStateWithLifecycle()
    val f by vm.filters.collectAsStateWithLifecycle()
    // Null means no dialog is open. A list holds the ids of the group that was tapped last, and
    // this state survives recomposition.
    var openIds by remember { mutableStateOf<List<String>?>(null) }

    // In den Schränken zählen nur Flaschen mit Bestand
    val stock = data.wines.filter { it.qty > 0 }
    // The Fach filter is ignored here, so every Fach stays visible and only the other filters
    // narrow what the cabinets show. The header receives the same list.
    val shown = stock.filter { f.matches(it, ignoreFach = true) }

    LazyColumn(modifier = modifier.fillMaxSize()) {
        // The header is the first lazy item, so it scrolls away with the cabinets.
        item { CabinetScreenHeader(shown, vm, data, f) }

        // Cabinet codes are the item keys, and LazyColumn throws on duplicate keys, so codes must
        // be unique. Each cabinet gets the Fächer whose cabinet field equals its code, in the
        // order of data.faecher.
        items(data.cabinets, key = { it.code }) { cab ->
            CabinetView(cab, data.faecher.filter { it.cabinet == cab.code }, shown, f.active) { openIds = it }
        }

        item { Spacer(Modifier.height(24.dp)) }
    }

    // Dismissing the dialog resets openIds to null, which removes the dialog on the next
    // recomposition.
    openIds?.let { ids -> WineDialog(vm, ids) { openIds = null } }

}

/** KPIs über die gezeigten Flaschen und die Filter (ohne Fach-Chips). */
@Composable
private fun CabinetScreenHeader(shown: List<Wine>, vm: AppViewModel, data: CellarData, f: Filters) {
    // The second argument counts the Fächer holding at least one shown wine. If only A1 and A3
    // hold shown wines out of 5 Fächer, the call passes 2 and 5.
    Kpis(shown, data.faecher.count { fa -> shown.any { it.fach == fa.code } }, data.faecher.size)
    // Every filter change is written straight into vm.filters, so shown is recomputed. The Fach
    // chips stay hidden because shown ignores the Fach filter.
    FilterBar(data.wines, f, { vm.filters.value = it }, showFach = false, faecher = emptyList())
}

@Composable
fun CabinetView(
    cab: Cabinet,
    faecher: List<Fach>,
    wines: List<Wine>,
    filtered: Boolean,
    onOpen: (List<String>) -> Unit,
) {
    val body = cabinetColor(cab.code)
    // Only code K3 gets the dark text colour on its cabinet body. Every other code gets the light
    // one.
    val onBody = if (cab.code == "K3") Color(0xFF3A352E) else Color(0xFFF2EEE6)
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        // Geräte-Label
        Row(verticalAlignment = Alignment.Bottom) {
            Text(cab.name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(cab.model, fontFamily = FontFamily.Monospace, fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(6.dp))
        // Gehäuse
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(body)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row {
                Text(cab.meta, color = onBody, fontFamily = FontFamily.Monospace, fontSize = 11.sp,
                    modifier = Modifier.weight(1f))
                Text(cab.temp, color = onBody, fontFamily = FontFamily.Monospace, fontSize = 11.sp)
            }
            // Only the last Fach in this cabinet's list counts as the floor and gets the extra
            // border. The order of data.faecher therefore decides which Fach that is.
            faecher.forEachIndexed { i, fach ->
                val fw = wines.filter { it.fach == fach.code }
                FachView(fach, fw, floor = i == faecher.lastIndex, filtered, onOpen)
            }
        }
    }
}

@Composable
private fun FachView(
    fach: Fach,
    wines: List<Wine>,
    floor: Boolean,
    filtered: Boolean,
    onOpen: (List<String>) -> Unit,
) {
    // The count adds quantities, not entries. Vintages with qty 3 and 1 show "4 Fl.".
    val cnt = wines.sumOf { it.qty }
    // Gruppen: verschiedene Weine einer Facheinheit, verschiedene Jahrgänge darin
    val groups = wines.groupBy { "${it.producer} ${it.name}${if (it.format == "0,375 l") " (0,375 l)" else ""}" }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(kindColor(fach.kind))
            .then(if (floor) Modifier.border(2.dp, Color(0x33000000), RoundedCornerShape(6.dp)) else Modifier)
            .padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.clip(RoundedCornerShape(4.dp)).background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) { Text(fach.code, fontFamily = FontFamily.Monospace, fontSize = 12.sp) }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(fach.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(fach.subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text("${cnt} Fl.", fontFamily = FontFamily.Monospace, fontSize = 12.sp)
        }
        // The filtered flag (f.active) only changes the wording for a Fach with nothing to show.
        if (groups.isEmpty()) {
            Text(
                if (filtered) "keine Flaschen in dieser Auswahl" else "leer",
                fontStyle = FontStyle.Italic, fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 6.dp),
            )
        } else {
            Spacer(Modifier.height(6.dp))
            // groupBy keeps groups in the order they first appear. The key gets a suffix for
            // "0,375 l", so half bottles of a wine form their own row. A tap passes the ids of
            // every wine in the group, for example both the 2018 and the 2020 entry.
            groups.forEach { (name, ws) ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onOpen(ws.map { it.id }) }
                        .padding(vertical = 4.dp),
                ) {
                    // The camera mark appears when at least one wine in the group has photos.
                    Text(
                        (if (ws.any { it.photos.isNotEmpty() }) "📷 " else "") + name,
                        fontSize = 13.sp,
                    )
                    // Vintages are sorted and a count appears only when qty is above 1. It is
                    // joined with a non-breaking space so it stays beside its year: qty 1 of 2019
                    // and qty 3 of 2016 give "2016 ×3 · 2019".
                    Text(
                        ws.sortedBy { it.vintage }.joinToString(" · ") {
                            "${it.vintage}${if (it.qty > 1) "\u00a0×${it.qty}" else ""}"
                        },
                        fontFamily = FontFamily.Monospace, fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
