/*
 * Maps a grid index to the key that klucz gives for the file at that position in elementy.
 */
package pl.fendavia.natywna

import java.io.File

private class ZapisaneKlucz(
    private val klucz: (File) -> Any,
    private val elementy: List<File>,
) : Function1<Int, Any> {
  override fun invoke(indeks: Int): Any = klucz(elementy[indeks])
}
