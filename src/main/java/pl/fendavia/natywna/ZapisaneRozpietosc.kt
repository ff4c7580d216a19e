/*
 * Adapts a per-file span function to the index-based form a lazy grid asks for, looking the file
 * up in elementy; an index outside the list throws.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import java.io.File

private class ZapisaneRozpietosc(
    private val rozpietosc: (LazyGridItemSpanScope, File) -> GridItemSpan,
    private val elementy: List<File>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override fun invoke(pole: LazyGridItemSpanScope, indeks: Int): GridItemSpan =
      rozpietosc(pole, elementy[indeks])
}
