/*
 * Composable item body for the saved-files grid. It picks the file at the index and shows a
 * Miniatura with a flag for whether that file is marked for deletion, plus its open and delete
 * actions.
 */
package pl.fendavia.natywna

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

internal class ZapisaneElement(
    private val elementy: List<File>,
    private val lezy: Boolean,
    private val zamknij: () -> Unit,
    private val kontekst: Context,
    private val doUsuniecia: MutableState<String?>,
    private val pliki: MutableState<List<File>>,
) {
  @Composable
  fun invoke(pole: LazyGridItemScope, indeks: Int) {
    val plik = elementy[indeks]
    Miniatura(
        plik,
        doUsuniecia.value == plik.name,
        remember(plik, lezy, zamknij) { OtworzPlik(plik, lezy, zamknij) },
        remember(plik, kontekst) { UsunPlik(plik, kontekst, doUsuniecia, pliki) },
    )
  }
}
