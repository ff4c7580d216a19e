/*
 * Fixed composable blocks for the help screen: one renders a Temat for each title and text pair of
 * CO_NOWEGO in order, and nothing if it is empty; the others compose whole sections.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable

/**
 * Stałe lambdy kompozycyjne ekranu pomocy.
 */
internal object ComposableSingletonsUstawieniaPomoc {
  internal val coNowego: @Composable () -> Unit = {
    for ((tytul, tekst) in CO_NOWEGO) {
      Temat(tytul, tekst)
    }
  }

  internal val sekcjaKopii: @Composable () -> Unit = {
    SekcjaKopii()
  }

  internal val oProgramie: @Composable () -> Unit = {
    OProgramie()
  }
}
