package at.calvivio.weinkeller.data

/**
 * Drink-window states returned by Wine.tfStatus, each with its German display label.
 */
enum class TfStatus(val label: String) { REIF("Trinkreif"), WARTEN("Noch warten"), UEBER("Überschritten"), UNBEKANNT("Unbekannt") }
