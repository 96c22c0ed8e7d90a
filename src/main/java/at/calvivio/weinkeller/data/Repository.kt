/*
 * Keeps the whole cellar as one immutable CellarData in a StateFlow, mirrored to cellar.json in
 * filesDir. load reads that file, or the seed.json asset on first start or when decoding fails.
 * Every mutation hands a pure transform to update, which under a mutex computes, publishes and
 * writes the next state; stock changes also append a Booking. load should finish first, or update
 * transforms the default CellarData() and its write replaces the file.
 */
package at.calvivio.weinkeller.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Hält das [CellarData] als StateFlow und persistiert JEDE Änderung
 * (atomar via .tmp + rename). Mutationen sind seriell gegeneinander.
 */
class Repository(private val context: Context) {

    private val json = Json { ignoreUnknownKeys = true; prettyPrint = false; encodeDefaults = true }
    private val file = File(context.filesDir, "cellar.json")
    /**
     * Serialises update calls so each transform sees the result of the previous one instead of two
     * mutations racing on the same snapshot.
     */
    private val mutex = Mutex()

    private val _data = MutableStateFlow(CellarData())
    val data: StateFlow<CellarData> = _data.asStateFlow()

    /** Lädt von Disk; beim ersten Start wird das Seed geschrieben. */
    suspend fun load() {
        val loaded = withContext(Dispatchers.IO) {
            if (file.exists()) {
                // A file that fails to read or decode falls back to the seed, which is not written
                // here; the next mutation then overwrites the file.
                runCatching {
                    json.decodeFromString(CellarData.serializer(), file.readText())
                }.getOrElse { readSeed() }
            } else {
                readSeed().also { write(it) }
            }
        }
        // Published on the caller's dispatcher (the main thread for the app), as update() does.
        _data.value = loaded
    }

    private fun readSeed(): CellarData {
        val text = context.assets.open("seed.json").bufferedReader().use { it.readText() }
        return json.decodeFromString(CellarData.serializer(), text)
    }

    private fun write(d: CellarData) {
        // The full JSON goes to cellar.json.tmp and is then renamed over cellar.json, rather than
        // being written in place.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(CellarData.serializer(), d))
        tmp.renameTo(file)
    }

    /**
     * If transform throws, for example first() on an unknown wine id, nothing is published or
     * written and the exception reaches the caller.
     */
    private suspend fun update(transform: (CellarData) -> CellarData) = mutex.withLock {
        val next = transform(_data.value)
        // Published before the disk write, so observers see the change at once; the lock is held
        // through the write, keeping writes in mutation order.
        _data.value = next
        withContext(Dispatchers.IO) { write(next) }
    }

    /** Seed erneut einlesen — setzt den Bestand auf den ersten Kellerbestand zurück. */
    suspend fun resetToSeed() = update { readSeed() }

    /**
     * Adds qty to stock; a null fach keeps the current one and a photo is appended. The booking
     * records the updated wine with its new fach.
     */
    suspend fun bookIn(wineId: String, qty: Int, fach: String?, photo: String?, note: String = "") =
        update { d ->
            val w = d.wines.first { it.id == wineId }
            val updated = w.copy(
                qty = w.qty + qty,
                fach = fach ?: w.fach,
                photos = if (photo != null) w.photos + photo else w.photos,
            )
            d.copy(
                wines = d.wines.map { if (it.id == wineId) updated else it },
                bookings = d.bookings + booking("IN", updated, qty, photo, note),
            )
        }

    /**
     * Any id on w is replaced by 'w' plus 8 characters of a random UUID; the booked quantity is
     * the wine's own qty.
     */
    suspend fun addNewWine(w: Wine, photo: String?, note: String = "") = update { d ->
        val nw = w.copy(
            id = "w" + UUID.randomUUID().toString().take(8),
            photos = listOfNotNull(photo),
        )
        d.copy(
            wines = d.wines + nw,
            bookings = d.bookings + booking("IN", nw, nw.qty, photo, note),
        )
    }

    suspend fun bookOut(wineId: String, qty: Int, photo: String?, note: String = "") = update { d ->
        val w = d.wines.first { it.id == wineId }
        // Removal is capped at stock: with 3 bottles and qty 5, stock becomes 0 and the booking
        // records 3.
        val n = qty.coerceAtMost(w.qty)
        val updated = w.copy(qty = w.qty - n)
        d.copy(
            wines = d.wines.map { if (it.id == wineId) updated else it },
            bookings = d.bookings + booking("OUT", updated, n, photo, note),
        )
    }

    /** Stammdaten ändern. Keine Buchung. */
    suspend fun updateWine(w: Wine) = update { d ->
        d.copy(wines = d.wines.map { if (it.id == w.id) w else it })
    }

    /**
     * Copies id, label and fach as they are now, so later edits to the wine leave existing
     * bookings unchanged.
     */
    private fun booking(type: String, w: Wine, qty: Int, photo: String?, note: String) = Booking(
        UUID.randomUUID().toString(),
        System.currentTimeMillis(),
        type,
        w.id,
        w.label(),
        qty,
        w.fach,
        note,
        photo,
    )

    // ---------------------------------------------------------------- Export

    /** Exportiert Bestand + Buchungen als CSV (; Semikolon). */
    fun exportCsv(): File {
        val d = _data.value
        // Starts with a UTF-8 byte order mark so spreadsheet programs recognise the encoding of
        // umlauts.
        val out = StringBuilder("\uFEFF")
        out.append("Fach;Produzent;Wein;Jahrgang;Format;Anzahl;Preis;Weinart;")
            .append("Trinkfenster von;Trinkfenster bis;Falstaff;Parker;Suckling;Bezug\n")
        // Only wines in stock, ordered by fach, producer, name and vintage; prices use a decimal
        // comma without grouping and missing numbers become empty cells.
        d.wines.filter { it.qty > 0 }
            .sortedWith(compareBy({ it.fach }, { it.producer }, { it.name }, { it.vintage }))
            .forEach { w ->
                out.append(listOf(
                    csvQ(w.fach), csvQ(w.producer), csvQ(w.name), csvQ(w.vintage),
                    csvQ(w.format), w.qty.toString(), w.price?.let { "%.2f".format(Locale.GERMANY, it) } ?: "",
                    csvQ(w.category), w.tfFrom?.toString() ?: "", w.tfTo?.toString() ?: "",
                    scoreOrEmpty(w.falstaff), scoreOrEmpty(w.parker),
                    scoreOrEmpty(w.suckling), csvQ(w.source)
                ).joinToString(";")).append('\n')
            }
        out.append("\nBuchungen\nDatum;Typ;Wein;Anzahl;Fach;Notiz\n")
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
        // Chronological; type IN prints as Eingang, any other type as Ausgang.
        d.bookings.sortedBy { it.timestamp }.forEach { b ->
            out.append(listOf(
                fmt.format(Date(b.timestamp)), if (b.type == "IN") "Eingang" else "Ausgang",
                csvQ(b.label), b.qty.toString(), b.fach, csvQ(b.note)
            ).joinToString(";")).append('\n')
        }
        val file = File(context.cacheDir, "weinkeller_export.csv")
        file.writeText(out.toString())
        return file
    }

    private fun csvQ(s: String): String = "\"" + s.replace("\"", "\"\"") + "\""

    private fun scoreOrEmpty(v: Double?): String = if (v == null) "" else scoreText(v)

    /** Fotos liegen in filesDir/photos/. */
    fun photoDir(): File = File(context.filesDir, "photos").apply { mkdirs() }
}

/**
 * Fachwahl-Logik:
 * 1. Schaumwein -> K2-F6
 * 2. Edelsüß/Fruchtsüß -> K2-F4 (DE) / K2-F5 (AT)
 * 3. Trocken Deutschland -> Herkunftsfach K2, sonst K2-F3
 * 4. Trocken Österreich -> Herkunftsfach K1, sonst K1-F6
 */
fun suggestFach(producer: String, country: String?, region: String?, category: String): String {
    val p = producer.lowercase()
    val c = (country ?: "").lowercase()
    val r = (region ?: "").lowercase()
    val de = c.contains("deutsch") || c.contains("germany") || c == "de"
    // A blank or missing country counts as Austria; matching is lower-case substring search, and
    // the German branch is checked first in the when.
    val at = c.contains("österreich") || c.contains("austria") || c == "at" || c.isBlank()

    return when {
        // Category wins over country: an Austrian sparkling wine still goes to K2-F6, and sweet
        // wines from any non-German country go to K2-F5.
        category == "Schaumwein" -> "K2-F6"
        category == "Edelsüß" || category == "Fruchtsüß" -> if (de) "K2-F4" else "K2-F5"
        de -> if (p.contains("wittmann")) "K2-F1"
        else if (p.contains("keller")) "K2-F2"
        else "K2-F3"
        // Producer checks come before region: Knoll in Steiermark gives K1-F3, while an unlisted
        // producer with region Südsteiermark gives K1-F5.
        at -> when {
            p.contains("alzinger") || p.contains("rudi pichler") -> "K1-F1"
            p.contains("f.x. pichler") || p.contains("fx pichler") || p.contains("franz xaver pichler") -> "K1-F2"
            p.contains("knoll") -> "K1-F3"
            r.contains("wachau") -> "K1-F4"
            r.contains("steiermark") || r.contains("styria") -> "K1-F5"
            else -> "K1-F6"
        }
        // Fallback für alles andere (International)
        else -> "K2-F6"
    }
}
