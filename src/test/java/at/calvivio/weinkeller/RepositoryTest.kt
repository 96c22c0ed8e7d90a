package at.calvivio.weinkeller

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import at.calvivio.weinkeller.data.Repository
import at.calvivio.weinkeller.data.Wine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    private val repo = Repository(ApplicationProvider.getApplicationContext())

    @Test
    fun bookOutIsCappedAtTheStock() = runBlocking {
        repo.load()
        repo.bookOut("w04", 5, null)
        assertEquals(0, repo.data.value.wines.first { it.id == "w04" }.qty)
        assertEquals(1, repo.data.value.bookings.single().qty)
    }

    @Test
    fun exportListsStockSortedAndQuoted() = runBlocking {
        repo.load()
        repo.addNewWine(Wine("", "K1-F6", "Weingut \"Alt\"", "Cuvée", "2020", qty = 1), null)
        repo.bookOut("w04", 1, null, "getrunken")
        val csv = repo.exportCsv().readText()
        assertTrue(csv.startsWith("\uFEFFFach;Produzent;Wein;"))
        val rows = csv.lines().drop(1).takeWhile { it.isNotEmpty() }
        assertEquals(
            listOf("K1-F1", "K1-F1", "K1-F2", "K1-F5", "K1-F6", "K2-F1", "K2-F4", "K2-F5", "K2-F6"),
            rows.map { it.substringBefore(';').trim('"') })
        assertTrue(rows[0].startsWith("\"K1-F1\";\"Alzinger\";\"Riesling Smaragd Loibenberg\";\"2019\";"))
        assertTrue(rows[4].startsWith("\"K1-F6\";\"Weingut \"\"Alt\"\"\";\"Cuvée\";"))
        assertTrue(csv.contains(";Ausgang;\"Knoll Riesling Smaragd Schütt 2012\";1;K1-F3;\"getrunken\"\n"))
    }
}
