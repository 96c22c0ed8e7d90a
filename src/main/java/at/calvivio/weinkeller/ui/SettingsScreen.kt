/*
 * Renders a scrollable settings page where the user edits the API key and model choice, exports
 * the inventory as a shared CSV file, and wipes all data after a confirmation. Key and model are
 * edited in local remembered state and are written to vm.settings only when the save button is
 * pressed. The saved flag tracks whether the visible values are the ones last written. Export
 * reads the file on the IO dispatcher, then builds a content URI and a send chooser. Reset takes
 * two steps: a button sets confirmReset, and the dialog that flag shows calls vm.resetData.
 */
package at.calvivio.weinkeller.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import at.calvivio.weinkeller.data.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(vm: AppViewModel, modifier: Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from vm.settings on first composition; remember has no keys, so later changes to
    // vm.settings are not picked up while this screen stays composed.
    var key by remember { mutableStateOf(vm.settings.apiKey) }
    var model by remember { mutableStateOf(vm.settings.model) }
    // Turns true on save and back to false on any edit to key or model, so the button label tells
    // whether the edits have been stored.
    var saved by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Claude API", fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
        // PasswordVisualTransformation only masks what is displayed; key itself holds the plain
        // text.
        OutlinedTextField(
            value = key, onValueChange = { key = it; saved = false },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Anthropic API-Key") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        Text("Modell", fontSize = 14.sp)
        // Each entry is destructured into a stored id and a shown label; if model matches no id,
        // no radio button is selected.
        for ((id, label) in Settings.MODELS) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = model == id, onClick = { model = id; saved = false })
                Text(label, fontSize = 14.sp)
            }
        }
        // Both values are written together on press; typing or picking a model stores nothing.
        Button(onClick = { vm.settings.apiKey = key; vm.settings.model = model; saved = true }) {
            Text(if (saved) "Gespeichert ✓" else "Speichern")
        }
        Text(
            "Der Key wird nur app-privat auf diesem Gerät gespeichert und ausschließlich an " +
            "api.anthropic.com gesendet. Tipp: in der Claude Console einen eigenen Key mit " +
            "Ausgabenlimit für die App anlegen.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
        )

        HorizontalDivider()
        Text("Daten", fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
        OutlinedButton(onClick = {
            scope.launch {
                // The file work runs off the main thread, and withContext resumes on the scope's
                // dispatcher for the intent work; if exportCsv throws, the coroutine fails and no
                // chooser opens.
                val file = withContext(Dispatchers.IO) { vm.repo.exportCsv() }
                // getUriForFile throws IllegalArgumentException if no provider has this authority
                // or the file lies outside its configured paths.
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "Weinkeller Export")
                    // Without this grant the receiving app could not read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                ctx.startActivity(Intent.createChooser(share, "CSV teilen"))
            }
        }) { Text("Bestand als CSV exportieren") }
        Text("CSV (Semikolon, Excel-tauglich) – auch für den Abgleich mit CellarTracker.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

        // Only raises the dialog; nothing is deleted here.
        OutlinedButton(onClick = { confirmReset = true }) {
            Text("Alle Daten löschen", color = MaterialTheme.colorScheme.error)
        }
    }

    // Tapping outside or pressing Abbrechen only clears the flag; deletion happens only through
    // the confirm button.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = { vm.resetData(); confirmReset = false }) {
                    Text("Löschen", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Abbrechen") } },
            title = { Text("Alle Daten löschen?") },
            text = { Text("Weine, Lager und Historie werden unwiderruflich gelöscht, die Standardorte neu angelegt.") }
        )
    }
}
