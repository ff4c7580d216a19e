/*
 * One option on the outer ring of the quick-action wheel: its icon, label and action. wl draws a
 * switch that is on, wylaczona holds the reason an option can't run (shown instead of running it),
 * and zostaw keeps the wheel open after the action.
 */
package pl.fendavia.natywna

class OpcjaKola(
    val ikona: String,
    val napis: String,
    val wl: Boolean = false,
    val wylaczona: String? = null,
    val zostaw: Boolean = false,
    val akcja: () -> Unit,
)
