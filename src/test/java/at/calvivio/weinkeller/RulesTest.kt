package at.calvivio.weinkeller

import at.calvivio.weinkeller.data.TfStatus
import at.calvivio.weinkeller.data.Wine
import at.calvivio.weinkeller.data.eur
import at.calvivio.weinkeller.data.scoreText
import at.calvivio.weinkeller.data.suggestFach
import at.calvivio.weinkeller.data.tfStatus
import at.calvivio.weinkeller.data.tfText
import at.calvivio.weinkeller.ui.Filters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the screens and bookings rest on. */
class RulesTest {
    private val w = Wine("w1", "K1-F1", "P", "N", "2019", qty = 1, tfFrom = 2020, tfTo = 2030)
    private val nv = w.copy(vintage = "NV")

    @Test
    fun suggestFachSendsEachWineToItsFach() {
        assertEquals("K2-F6", suggestFach("Bründlmayer", "Österreich", null, "Schaumwein"))
        assertEquals("K2-F4", suggestFach("Dönnhoff", "Deutschland", null, "Fruchtsüß"))
        assertEquals("K2-F5", suggestFach("Kracher", "Österreich", null, "Edelsüß"))
        assertEquals("K2-F5", suggestFach("Yquem", "Frankreich", null, "Edelsüß"))
        assertEquals("K2-F1", suggestFach("Wittmann", "Germany", null, "Trocken"))
        assertEquals("K2-F2", suggestFach("Weingut Keller", "DE", null, "Trocken"))
        assertEquals("K2-F3", suggestFach("Dönnhoff", "Deutschland", "Wachau", "Trocken"))
        assertEquals("K1-F1", suggestFach("Rudi Pichler", "AT", null, "Trocken"))
        assertEquals("K1-F1", suggestFach("Alzinger", "Österreich", null, "Trocken"))
        assertEquals("K1-F2", suggestFach("FX Pichler", "Austria", "Wachau", "Trocken"))
        assertEquals("K1-F3", suggestFach("Knoll", "Österreich", "Wachau", "Trocken"))
        assertEquals("K1-F4", suggestFach("Prager", "Österreich", "Wachau", "Trocken"))
        assertEquals("K1-F5", suggestFach("Tement", null, "Südsteiermark", "Trocken"))
        assertEquals("K1-F6", suggestFach("Umathum", " ", "Burgenland", "Trocken"))
        assertEquals("K2-F6", suggestFach("Ridge", "USA", "California", "Trocken"))
    }

    @Test
    fun filtersMatchEachFieldAndLabelThem() {
        assertTrue(Filters(art = "Trocken").matches(w))
        assertFalse(Filters(art = "Edelsüß").matches(w))
        assertTrue(Filters(tf = TfStatus.REIF).matches(w, year = 2025))
        assertFalse(Filters(tf = TfStatus.REIF).matches(w, year = 2031))
        assertFalse(Filters(fach = "K2-F1").matches(w))
        assertTrue(Filters(fach = "K2-F1").matches(w, ignoreFach = true))
        assertTrue(Filters(jahr = "2019").matches(w))
        assertFalse(Filters(jahr = "2018").matches(w))
        assertTrue(Filters(jahr = "X").matches(nv))
        assertFalse(Filters(jahr = "X").matches(w))
        assertTrue(Filters(jahr = "D:2010").matches(w))
        assertFalse(Filters(jahr = "D:2020").matches(w))
        assertFalse(Filters(jahr = "D:2010").matches(nv))
        assertEquals("", Filters().label())
        assertEquals("Trocken · Trinkreif · 2010er · K1-F1", Filters("Trocken", TfStatus.REIF, "D:2010", "K1-F1").label())
        assertEquals("ohne Jahrgang", Filters(jahr = "X").label())
        assertEquals("2019", Filters(jahr = "2019").label())
    }

    @Test
    fun drinkingWindowScoresAndPrices() {
        assertEquals(TfStatus.WARTEN, w.tfStatus(2019))
        assertEquals(TfStatus.REIF, w.tfStatus(2020))
        assertEquals(TfStatus.REIF, w.tfStatus(2030))
        assertEquals(TfStatus.UEBER, w.tfStatus(2031))
        assertEquals(TfStatus.UNBEKANNT, w.copy(tfTo = null).tfStatus(2025))
        assertEquals(TfStatus.UNBEKANNT, w.copy(tfFrom = null).tfStatus(2025))
        assertEquals("2020–2030", w.tfText())
        assertEquals("2024", w.copy(tfFrom = 2024, tfTo = 2024).tfText())
        assertEquals("–", w.copy(tfFrom = null).tfText())
        assertEquals("94", scoreText(94.0))
        assertEquals("94–95", scoreText(94.5))
        assertEquals("–", scoreText(null))
        assertEquals("–", eur(null))
        assertEquals("–", eur(0.0))
        assertEquals("1.234,50", eur(1234.5))
    }
}
