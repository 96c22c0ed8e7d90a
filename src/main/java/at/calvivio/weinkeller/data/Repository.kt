package at.calvivio.weinkeller.data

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
    // A missing or blank country counts as Austria, so such wines go to K1.
    val at = c.contains("österreich") || c.contains("austria") || c == "at" || c.isBlank()

    // Order matters: Germany is tested before Austria, and producer matches win over region
    // matches.
    return when {
        // Categories are compared case-sensitively against the CATEGORIES spellings.
        category == "Schaumwein" -> "K2-F6"
        // Sweet wines from anywhere but Germany, including international ones, go to K2-F5.
        category == "Edelsüß" || category == "Fruchtsüß" -> if (de) "K2-F4" else "K2-F5"
        de -> if (p.contains("wittmann")) "K2-F1"
        else if (p.contains("keller")) "K2-F2"
        else "K2-F3"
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
