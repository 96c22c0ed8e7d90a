/*
 * Runs a photo-based wine booking flow: photos are taken or imported into the repository's photo
 * folder, sent to ClaudeClient for recognition, turned into editable scan rows and then committed
 * as bookings or new wines in Repository. All scan state sits in one MutableStateFlow that each
 * step replaces with a modified copy, so the UI sees every step. Repository data is loaded once at
 * start, and identify and commit read data.value at the time they run.
 */
package at.calvivio.weinkeller.ui

import android.app.Application
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.calvivio.weinkeller.api.ClaudeClient
import at.calvivio.weinkeller.data.Repository
import at.calvivio.weinkeller.data.Settings
import at.calvivio.weinkeller.data.Wine
import at.calvivio.weinkeller.data.suggestFach
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel(app: Application) : AndroidViewModel(app) {
    val repo = Repository(app)
    val settings = Settings(app)
    private val claude = ClaudeClient(app)

    val data = repo.data
    val filters = MutableStateFlow(Filters())

    private val _scan = MutableStateFlow(ScanState())
    val scan: StateFlow<ScanState> = _scan.asStateFlow()

    init {
        viewModelScope.launch { repo.load() }
    }

    // ---- Fotos ----
    fun newPhotoUri(): Pair<Uri, String> {
        val ctx = getApplication<Application>()
        val name = "scan_${System.currentTimeMillis()}.jpg"
        val f = File(repo.photoDir(), name)
        // The second value is a path relative to filesDir, which photoTaken, removePhoto and
        // identify resolve; it points at this file only if photoDir() is filesDir/photos.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        return Pair(uri, "photos/$name")
    }

    fun photoTaken(relPath: String, success: Boolean) {
        // A failed capture deletes the file at the reserved path and leaves the scan state as it
        // was.
        if (!success) {
            File(getApplication<Application>().filesDir, relPath).delete()
            return
        }
        // A new photo clears older rows, error and status, because results no longer match the
        // photo set.
        _scan.value = _scan.value.copy(
            photos = _scan.value.photos + relPath,
            error = null, rows = emptyList(), status = null
        )
    }

    fun importFromGallery(uri: Uri) = viewModelScope.launch {
        val ctx = getApplication<Application>()
        // The six UUID characters keep two imports in the same millisecond from sharing a file
        // name.
        val name = "scan_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}.jpg"
        withContext(Dispatchers.IO) {
            ctx.contentResolver.openInputStream(uri)?.use { inp ->
                File(repo.photoDir(), name).outputStream().use { out -> inp.copyTo(out) }
            }
        }
        photoTaken("photos/$name", true)
    }

    fun removePhoto(rel: String) {
        File(getApplication<Application>().filesDir, rel).delete()
        _scan.value = _scan.value.copy(
            photos = _scan.value.photos - rel,
            rows = emptyList()
        )
    }

    fun setMode(m: String) {
        // Matches and quantities depend on the mode, so a mode change drops the rows.
        _scan.value = _scan.value.copy(mode = m, error = null, rows = emptyList(), status = null)
    }

    fun resetScan() {
        // Only the mode survives a reset; the photo files stay on disk.
        _scan.value = ScanState(mode = _scan.value.mode)
    }

    // ---- Erkennen ----
    fun identify() = viewModelScope.launch {
        val s = _scan.value
        // The snapshot s supplies the photos and mode for the request even if the state changes
        // meanwhile.
        _scan.value = s.copy(busy = true, error = null, rows = emptyList(), status = null)
        try {
            val ctx = getApplication<Application>()
            val uris = s.photos.map { Uri.fromFile(File(ctx.filesDir, it)) }
            val wines = data.value.wines
            val result = claude.identify(settings.apiKey, settings.model, uris, wines, s.mode)
            val rows = result.bottles.mapIndexed { i, b ->
                val match = wines.firstOrNull { it.id == b.matchId }
                ScanRow(
                    key = i,
                    detected = b,
                    wineId = match?.id,
                    qty = if (s.mode == "OUT" && match != null) b.count.coerceAtMost(match.qty) else b.count,
                    fach = match?.fach ?: suggestFach(b.producer, b.country, b.region, b.category),
                    producer = b.producer,
                    name = b.wine,
                    vintage = b.vintage.ifBlank { "?" },
                    format = b.format.ifBlank { "0,75 l" },
                    category = b.category,
                )
            }
            // This copies the current state rather than s, so photo changes made during the
            // request are kept.
            _scan.value = _scan.value.copy(
                busy = false,
                rows = rows,
                error = if (rows.isEmpty()) "Claude hat auf dem Foto keine Weinflasche erkannt." else null
            )
        } catch (e: Exception) {
            _scan.value = _scan.value.copy(busy = false, error = e.message ?: e.toString())
        }
    }

    /**
     * Rows are matched by key, which is the bottle's index from identify.
     */
    fun updateRow(row: ScanRow) {
        _scan.value = _scan.value.copy(
            rows = _scan.value.rows.map { if (it.key == row.key) row else it }
        )
    }

    fun commit() = viewModelScope.launch {
        val s = _scan.value
        // Only the first photo is referenced by the bookings.
        val photoRef = s.photos.firstOrNull()?.let { "file:$it" }
        var n = 0
        // Unticked rows and rows with quantity 0 are skipped.
        s.rows.filter { it.include && it.qty > 0 }.forEach { row ->
            val note = "Foto-Buchung · ${row.detected.producer} ${row.detected.wine} ${row.detected.vintage}".trim()
            when {
                s.mode == "OUT" -> {
                    // In OUT mode a row with no matched wine is skipped and not counted.
                    row.wineId?.let {
                        repo.bookOut(it, row.qty, photoRef, note)
                        // bookOut caps at the stock; its booking holds the count really taken.
                        n += data.value.bookings.last().qty
                    }
                }
                row.wineId != null -> {
                    repo.bookIn(row.wineId, row.qty, row.fach, photoRef, note)
                    n += row.qty
                }
                else -> {
                    // A price of "12,50" becomes 12.5, and an unreadable price becomes null. The
                    // source "Eingabe App" is set only when some price text was entered.
                    repo.addNewWine(
                        Wine("", row.fach, row.producer.trim(), row.name.trim(),
                            row.vintage.trim().ifBlank { "?" }, row.format,
                            row.qty, row.price.replace(",", ".").toDoubleOrNull(),
                            if (row.price.isBlank()) "" else "Eingabe App", "offen",
                            row.category),
                        photoRef, note
                    )
                    n += row.qty
                }
            }
        }
        // The flow ends in a fresh state that keeps the mode and reports the count, for example "3
        // Flasche(n) eingebucht.".
        _scan.value = ScanState(mode = s.mode,
            status = "$n Flasche(n) ${if (s.mode == "OUT") "ausgebucht" else "eingebucht"}.")
    }

    /**
     * Manual bookings carry no photo, and manualIn passes no fach.
     */
    fun manualOut(w: Wine, qty: Int = 1) = viewModelScope.launch { repo.bookOut(w.id, qty, null, "manuell") }
    fun manualIn(w: Wine, qty: Int = 1) = viewModelScope.launch { repo.bookIn(w.id, qty, null, null, "manuell") }
    fun saveWine(w: Wine) = viewModelScope.launch { repo.updateWine(w) }
    fun resetData() = viewModelScope.launch { repo.resetToSeed() }
}
