package at.calvivio.weinkeller

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import at.calvivio.weinkeller.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test for each task of the app, started from MainActivity on the seed. */
class JobsTest : UiTest() {
    private val knoll = "Knoll Riesling Smaragd Schütt"

    private fun knollQty() = stored().wines.first { it.id == "w04" }.qty

    private fun ausbuchen() {
        rule.onNode(hasText("Ausbuchen") and hasClickAction()).performClick()
        rule.onNode(hasText("1 Flasche $knoll 2012 als getrunken ausbuchen?")).assertExists()
        rule.onAllNodes(hasText("Ausbuchen")).onLast().performClick()
    }

    @Test
    fun startWritesTheSeedAndKeepsEveryChange() {
        start()
        assertEquals(9, stored().wines.size)
        click(knoll)
        rule.onNode(hasText("Einbuchen")).performClick()
        rule.waitUntil(5_000) { knollQty() == 2 }
        restart()
        click(knoll)
        waitFor("Bestand: 2 Fl. · € 48,00 / Fl. · Trocken")
    }

    @Test
    fun unreadableCellarStartsWithTheSeed() {
        cellar.parentFile!!.mkdirs()
        cellar.writeText("{kaputt")
        start()
        waitFor("€ 837,00")
        assertEquals("{kaputt", cellar.readText())
    }

    @Test
    fun cabinetsFilterAndOpenTheWineDialog() {
        start()
        waitFor("leer")
        rule.onNode(hasText("8 / 12")).assertExists()
        click("Edelsüß 2")
        waitFor("€ 78,00")
        rule.onNode(hasText("1 / 12")).assertExists()
        rule.onAllNodes(hasText("leer")).assertCountEquals(0)
        rule.onAllNodes(hasText("keine Flaschen in dieser Auswahl")).onFirst().assertExists()
        val kracher = "Kracher Trockenbeerenauslese Nr. 7 (0,375 l)"
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(kracher))
        rule.onNode(hasText(kracher)).performClick()
        waitFor("Bestand: 2 Fl. · € 39,00 / Fl. · Edelsüß")
    }

    @Test
    fun listSumsFiltersAndOpensTheDialog() {
        start()
        tab("Liste")
        waitFor("Summe: 21 Fl. · € 837,00")
        click("Schaumwein 4")
        waitFor("Summe · Schaumwein: 4 Fl. · € 116,00")
        rule.onAllNodes(hasText("Alle")).onFirst().performClick()
        rule.onAllNodes(hasText("K1-F1")).onFirst().performClick()
        waitFor("Summe · K1-F1: 5 Fl. · € 216,00")
        rule.onAllNodes(hasText("Knoll")).assertCountEquals(0)
        rule.onNode(hasText("2021") and hasClickAction()).performClick()
        waitFor("Bestand: 2 Fl. · € 45,00 / Fl. · Trocken")
    }

    @Test
    fun wineDialogBooksInAndOut() {
        start()
        click(knoll)
        waitFor("Bestand: 1 Fl.", substring = true)
        rule.onNode(hasText("Einbuchen")).performClick()
        waitFor("Bestand: 2 Fl.", substring = true)
        repeat(2) { ausbuchen() }
        waitFor("Bestand: 0 Fl.", substring = true)
        rule.onNode(hasText("Ausbuchen")).assertIsNotEnabled()
        rule.waitUntil(5_000) { stored().bookings.map { it.type } == listOf("IN", "OUT", "OUT") }
        assertEquals(0, knollQty())
    }

    @Test
    fun historyShowsBookingsNewestFirst() {
        start()
        tab("Verlauf")
        waitFor("Noch keine Buchungen. Ausgangsbestand: Inventur Okt. 2026.")
        tab("Schränke")
        click(knoll)
        rule.onNode(hasText("Einbuchen")).performClick()
        ausbuchen()
        rule.onNode(hasText("Schließen")).performClick()
        tab("Verlauf")
        waitFor("$knoll 2012  ·  -1 Flaschen")
        rule.onAllNodes(hasText(knoll, substring = true)).assertCountEquals(2)
        rule.onAllNodes(hasText("Ausgang  ·  K1-F3", substring = true)).onFirst().assertExists()
        rule.onAllNodes(hasText("manuell")).assertCountEquals(2)
        rule.onAllNodes(hasText(knoll, substring = true)).onLast().assert(hasText("$knoll 2012  ·  +1 Flasche"))
    }

    @Test
    fun settingsAreSavedAndKept() {
        start()
        tab("Einstellungen")
        rule.onNode(hasSetTextAction()).performTextInput("sk-test")
        rule.onAllNodes(role(Role.RadioButton))[1].performClick()
        rule.onNode(hasText("Speichern")).performClick()
        waitFor("Gespeichert ✓")
        restart()
        tab("Einstellungen")
        rule.onAllNodes(role(Role.RadioButton))[1].assertIsSelected()
        assertEquals("sk-test", Settings(app).apiKey)
    }

    @Test
    fun exportSharesTheCsvAndResetBringsBackTheSeed() {
        start()
        click(knoll)
        rule.onNode(hasText("Einbuchen")).performClick()
        rule.onNode(hasText("Schließen")).performClick()
        tab("Einstellungen")
        click("Bestand als CSV exportieren")
        val shadow = shadowOf(activity())
        var chooser: Intent? = null
        rule.waitUntil(5_000) { chooser = shadow.nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val uri = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("at.calvivio.weinkeller.fileprovider", uri.authority)
        val csv = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(csv, csv.contains("\"K1-F3\";\"Knoll\";\"Riesling Smaragd Schütt\";\"2012\";\"0,75 l\";2;48,00;"))
        assertTrue(csv, csv.contains(";Eingang;\"$knoll 2012\";1;K1-F3;\"manuell\""))

        click("Alle Daten löschen")
        rule.onNode(hasText("Abbrechen")).performClick()
        rule.waitForIdle()
        assertEquals(2, knollQty())
        click("Alle Daten löschen")
        rule.onNode(hasText("Löschen")).performClick()
        rule.waitUntil(5_000) { stored().bookings.isEmpty() }
        assertEquals(1, knollQty())
    }
}
