package at.calvivio.weinkeller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Buchen: photos → Erkennen (ClaudeClient against the stand-in of stubs/) → rows → Buchen. */
class ScanTest : UiTest() {
    private lateinit var claude: ClaudeApiStub

    @Before
    fun claude() {
        claude = ClaudeApiStub()
        System.setProperty("weinkeller.claude.url", claude.url)
    }

    @After
    fun stop() = claude.close()

    /** A small JPEG whose comment segment carries the label text. */
    private fun jpeg(file: File, label: String): File {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", out)
        val jpg = out.toByteArray()
        val text = label.toByteArray()
        val com = byteArrayOf(0xFF.toByte(), 0xFE.toByte(), ((text.size + 2) shr 8).toByte(), (text.size + 2).toByte())
        file.parentFile!!.mkdirs()
        file.writeBytes(jpg.copyOfRange(0, 2) + com + text + jpg.copyOfRange(2, jpg.size))
        return file
    }

    private fun photos() = rule.onAllNodes(hasText("Entfernen")).fetchSemanticsNodes().size

    private fun fromGallery(label: String) {
        val before = photos()
        rule.onNode(hasText("Galerie")).performClick()
        val shadow = shadowOf(activity())
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val photo = jpeg(File(app.cacheDir, "galerie${System.nanoTime()}.jpg"), label)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        rule.waitUntil(5_000) { photos() > before }   // the copy runs in the background
    }

    private fun fromCamera(label: String) {
        rule.onNode(hasText("Foto")).performClick()
        val shadow = shadowOf(activity())
        val request = shadow.nextStartedActivityForResult
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        jpeg(File(app.filesDir, "photos/" + uri.lastPathSegment), label)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    private fun saveKey() {
        tab("Einstellungen")
        rule.onNode(hasSetTextAction()).performTextInput("sk-test")
        rule.onNode(hasText("Speichern")).performClick()
    }

    private fun button(text: String) =
        rule.onNode(hasText(text) and role(Role.Button)).performScrollTo().performClick()

    @Test
    fun einbuchenKnownAndNewWine() {
        start()
        saveKey()
        tab("Buchen")
        fromGallery("Knoll; Riesling Smaragd Schütt; 2012\nWeingut Berger; Grüner Veltliner Federspiel; 2023; Österreich; Wachau; Trocken; 2")
        button("Erkennen")
        waitFor("Neuer Wein")
        rule.onNode(hasText("Im Keller")).assertExists()
        rule.onNode(hasText("K1-F3")).assertExists()   // the known wine's Fach
        rule.onNode(hasText("K1-F4")).assertExists()   // suggestFach: Wachau
        rule.onAllNodes(hasText("+")).onFirst().performClick()
        button("Buchen")
        waitFor("4 Flasche(n) eingebucht.")
        assertEquals(3, stored().wines.first { it.id == "w04" }.qty)
        tab("Liste")
        waitFor("Summe: 25 Fl. · € 933,00")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Grüner Veltliner Federspiel"))
        tab("Verlauf")
        waitFor("Foto-Buchung · Knoll Riesling Smaragd Schütt 2012")
    }

    @Test
    fun ausbuchenIsCappedAtTheStock() {
        start()
        saveKey()
        tab("Buchen")
        rule.onNode(hasText("Ausbuchen")).performClick()
        fromCamera("Knoll; Riesling Smaragd Schütt; 2012;;;;5")
        fromGallery("Knoll; Riesling Smaragd Schütt; 2012")
        rule.onAllNodes(hasText("Entfernen"))[1].performClick()
        button("Erkennen")
        waitFor("1 Fl.")
        button("Buchen")
        waitFor("1 Flasche(n) ausgebucht.")
        assertEquals(0, stored().wines.first { it.id == "w04" }.qty)
    }

    @Test
    fun refusalsAndEmptyPhotosAreShown() {
        start()
        tab("Buchen")
        fromGallery("")
        button("Erkennen")
        waitFor("Claude API 401: invalid x-api-key")
        saveKey()
        tab("Buchen")
        button("Erkennen")
        waitFor("Claude hat auf dem Foto keine Weinflasche erkannt.")
    }
}
