package at.calvivio.weinkeller.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HistoryScreen(vm: AppViewModel, modifier: Modifier) {
    val ctx = LocalContext.current
    val data by vm.data.collectAsStateWithLifecycle()
    // The fixed German locale keeps the day.month.year 24-hour format independent of the device
    // language.
    val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
    // Newest first. This sorts a copy on every recomposition and leaves data.bookings unchanged.
    val bookings = data.bookings.sortedByDescending { it.timestamp }

    if (bookings.isEmpty()) {
        Text(
            "Noch keine Buchungen. Ausgangsbestand: Inventur Okt. 2026.",
            modifier = modifier.padding(24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        return
    }
    LazyColumn(modifier = modifier.fillMaxSize()) {
        // Booking ids must be unique, because LazyColumn throws on duplicate keys.
        items(bookings, key = { it.id }) { b ->
            val vorzeichen = if (b.deltaBottles > 0) "+" else ""
            // Singular only for exactly 1, so -1 still reads "-1 Flaschen".
            val einheit = if (b.deltaBottles == 1) "Flasche" else "Flaschen"
            Card(Modifier.padding(horizontal = 8.dp, vertical = 3.dp)) {
                Column(Modifier.padding(10.dp)) {
                    Text(
                        "${b.wineName}  ·  ${vorzeichen}${b.deltaBottles} $einheit",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "${fmt.format(Date(b.timestamp))}  ·  ${b.sourceLabel}  ·  ${b.user}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    if (b.note.isNotBlank()) Text(
                        b.note,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Light
                    )
                    // The gap is added only when the source line below is shown.
                    if (b.sourceSheet.isNotBlank()) Spacer(Modifier.height(4.dp))
                    if (b.sourceSheet.isNotBlank()) Text(
                        "Quelle: ${b.sourceSheet}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        modifier = Modifier
                            .background(
                                MaterialTheme.colorScheme.tertiaryContainer,
                                RoundedCornerShape(4.dp)
                            )
                            .clickable {
                                val uri = b.sourceSheet.toUri()
                                // Starting the activity throws when no app handles the URI, for
                                // example when the string has no scheme. The exception is caught
                                // here so a bad link cannot crash the screen.
                                runCatching {
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                }.onFailure {
                                    // Retry with an https scheme when the link has none
                                    runCatching {
                                        // If this second attempt also fails, the error is dropped
                                        // and the tap does nothing.
                                        ctx.startActivity(Intent(Intent.ACTION_VIEW, "https://$uri".toUri()))
                                    }
                                }
                            }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}
