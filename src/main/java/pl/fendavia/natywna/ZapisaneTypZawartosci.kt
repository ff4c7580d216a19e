/*
 * Returns the content type that typ gives for the file at the given index in elementy.
 */
package pl.fendavia.natywna

import java.io.File

private class ZapisaneTypZawartosci(
    private val typ: (File) -> Any?,
    private val elementy: List<File>,
) : Function1<Int, Any?> {
  override fun invoke(indeks: Int): Any? = typ(elementy[indeks])
}
