/*
 * Stores the user's Claude API key and chosen model in private SharedPreferences; setters trim the
 * input and save asynchronously with apply, and getters fall back to an empty key or
 * DEFAULT_MODEL.
 */
package at.calvivio.weinkeller.data

import android.content.Context

/** Persönliche Einstellungen: eigener Claude-API-Key, gewähltes Modell. */
class Settings(context: Context) {

    private val prefs = context.getSharedPreferences("weinkeller_settings", Context.MODE_PRIVATE)

    /** Claude API-Key. */
    var apiKey: String
        get() = prefs.getString("api_key", "") ?: ""
        set(v) = prefs.edit().putString("api_key", v.trim()).apply()

    /** Gewähltes Claude-Modell. */
    var model: String
        get() = prefs.getString("model", DEFAULT_MODEL) ?: DEFAULT_MODEL
        set(v) = prefs.edit().putString("model", v.trim()).apply()

    /**
     * MODELS pairs each stored alias with its display text; model itself accepts any string, not
     * only these.
     */
    companion object {
        const val DEFAULT_MODEL = "claude-haiku-5-5"

        /** Auswahl: (Alias, Anzeigename). */
        val MODELS: List<Pair<String, String>> = listOf(
            "claude-haiku-5-5" to "Claude Haiku 5.5 – schnell, günstig",
            "claude-sonnet-5-5" to "Claude Sonnet 5.5 – genauer bei schwierigen Etiketten",
        )
    }
}
