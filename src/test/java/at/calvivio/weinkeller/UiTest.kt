package at.calvivio.weinkeller

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import at.calvivio.weinkeller.data.CellarData
import at.calvivio.weinkeller.ui.MainActivity
import coil.Coil
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Starts MainActivity on a fresh app, as its users do, and finds what they see. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class UiTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val cellar get() = File(app.filesDir, "cellar.json")

    fun start() {
        // Every test has its own Application; these process-wide caches would keep the first one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Coil.reset()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Schrank 1")
    }

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun restart() {
        scenario.close()
        start()
    }

    fun activity(): MainActivity {
        lateinit var a: MainActivity
        scenario.onActivity { a = it }
        return a
    }

    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun role(r: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, r)

    /** Clicks a node inside a scrolling container, scrolled into view first. */
    fun click(text: String) = rule.onNode(hasText(text)).performScrollTo().performClick()

    fun tab(title: String) = rule.onNode(hasText(title) and role(Role.Tab)).performClick()

    fun stored(): CellarData = Json.decodeFromString(CellarData.serializer(), cellar.readText())
}
