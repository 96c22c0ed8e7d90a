/*
 * Shows the wines that are in stock as a filterable table. It reads the data and the filters from
 * the view model, keeps only wines with a quantity above zero that match the filters, and sorts
 * them. A header with the filter bar and the totals comes first, then one row per wine. Tapping a
 * row stores that wine's ID in local state, which opens a dialog.
 */
package at.calvivio.weinkeller.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import at.calvivio.weinkeller.data.eur

@Composable
fun ListScreen(vm: AppViewModel, modifier: Modifier) {
    val data by vm.data.collectAsStateWithLifecycle()
    val f by vm.filters.collectAsStateWithLifecycle()
    // IDs of the wines shown in the dialog, null while no dialog is open
    var open by remember { mutableStateOf<List<String>?>(null) }
    // Ties are broken in key order: two wines with the same fach and producer are ordered by name,
    // then by vintage.
    val rows = data.wines.filter { it.qty > 0 && f.matches(it) }
        .sortedWith(compareBy({ it.fach }, { it.producer }, { it.name }, { it.vintage }))

    LazyColumn(modifier.fillMaxSize()) {
        item {
            // Filter changes are written straight into vm.filters, which recomposes this screen
            // with the new rows and totals.
            FilterBar(data.wines, f, { vm.filters.value = it }, true, data.faecher.map { it.code })
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                // A missing price counts as zero in the value but not in the bottle count: 3
                // bottles at 10.0 plus 2 without a price give n = 5 and wert = 30.0.
                val n = rows.sumOf { it.qty }; val wert = rows.sumOf { (it.price ?: 0.0) * it.qty }
                Text(
                    "Summe" + (if (f.active) " · " + f.label() else "") + ": " + n + " Fl. · € " + eur(wert),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            HorizontalDivider()
        }
        // Rows are keyed by ID, so IDs must be unique, since LazyColumn rejects duplicate keys.
        items(rows, key = { it.id }) { w ->
            Row(
                Modifier.fillMaxWidth().clickable { open = listOf(w.id) }
                    .horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A fixed cell width keeps the columns aligned across rows.
                @Composable
                fun c(s: String, bold: Boolean = false) = Text(s, fontSize = 13.sp,
                    fontWeight = if (bold) FontWeight.SemiBold else null, modifier = Modifier.width(88.dp))
                c(w.fach)
                c(w.producer, true)
                // A blank name shows only the dash.
                val name = if (w.name.isBlank()) "—" else w.name
                // The name column is wider, so it skips the helper.
                Text(name, fontSize = 13.sp, modifier = Modifier.width(140.dp))
                c(w.vintage)
                c(w.category)
                c(w.qty.toString())
                c(w.price?.let { eur(it) } ?: "—")
                // Row value is unit price times quantity, or a dash when there is no price.
                c(w.price?.let { eur(it * w.qty) } ?: "—")
            }
            HorizontalDivider()
        }
    }
    // Dismissing sets open back to null, which removes the dialog on the next composition.
    open?.let { WineDialog(vm, it) { open = null } }
}
