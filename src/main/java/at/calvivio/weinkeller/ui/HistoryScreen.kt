/*
 * Shows the booking history from the view model's data as cards, newest first, or a placeholder
 * text when there are no bookings. Each card shows the label with a signed bottle count, the
 * booking time, the direction and the fach, plus any note.
 */
package at.calvivio.weinkeller.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HistoryScreen(vm: AppViewModel, modifier: Modifier) {
    // Recomposes whenever the view model's data changes, collecting only while the lifecycle is at
    // least STARTED.
    val data by vm.data.collectAsStateWithLifecycle()
    val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
    // The sort is stable, so bookings with equal timestamps keep their stored order.
    val bookings = data.bookings.sortedByDescending { it.timestamp }

    if (bookings.isEmpty()) {
        Text(
            "Noch keine Buchungen. Ausgangsbestand: Inventur Okt. 2026.",
            modifier = modifier.padding(24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Returning early skips the LazyColumn entirely.
        return
    }
    LazyColumn(modifier = modifier.fillMaxSize()) {
        // Item state follows the id, so ids must be unique.
        items(bookings, key = { it.id }) { b ->
            // Bookings out count negative.
            val delta = if (b.type == "OUT") -b.qty else b.qty
            // Negative values already carry a minus, so OUT with qty 3 shows "-3", and zero shows
            // no sign.
            val vorzeichen = if (delta > 0) "+" else ""
            // Only exactly +1 is singular; -1 still reads "Flaschen".
            val einheit = if (delta == 1) "Flasche" else "Flaschen"
            Card(Modifier.padding(horizontal = 8.dp, vertical = 3.dp)) {
                Column(Modifier.padding(10.dp)) {
                    Text(
                        "${b.label}  ·  ${vorzeichen}${delta} $einheit",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Any type other than "IN" is labelled Ausgang.
                    Text(
                        "${fmt.format(Date(b.timestamp))}  ·  ${if (b.type == "IN") "Eingang" else "Ausgang"}  ·  ${b.fach}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Notes of only whitespace are hidden.
                    if (b.note.isNotBlank()) Text(
                        b.note,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Light
                    )
                }
            }
        }
    }
}
