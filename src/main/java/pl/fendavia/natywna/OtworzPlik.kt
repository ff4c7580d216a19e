/*
 * Click action that opens plik through RysujStan.otworz with lezy, and calls zamknij only when
 * that returns true.
 */
package pl.fendavia.natywna

import java.io.File

internal class OtworzPlik(
    private val plik: File,
    private val lezy: Boolean,
    private val zamknij: () -> Unit,
) : Function0<Unit> {
  override fun invoke() {
    if (RysujStan.otworz(plik, lezy)) zamknij()
  }
}
