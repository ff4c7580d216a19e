/*
 * Immutable holder of icon and label text, OpcjaKola list and optional callback.
 */
package pl.fendavia.natywna

class PoleKola(
 val ikona: String,
 val napis: String,
 val opcje: List<OpcjaKola>,
 // opcjonalna akcja wywoływana dla samego pola
 val akcja: (() -> Unit)? = null,
)
