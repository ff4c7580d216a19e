/*
 * Reopens the ProgramStan list only when the passed flag is true; otherwise does nothing.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState

// gdy karta została wznowiona, ponownie otwórz listę w ProgramStan
private fun otworzListeGdyWznowiona(wznowiona: MutableState<Boolean>) {
  if (wznowiona.value) ProgramStan.otworzListe()
}
