/*
 * Two-tap delete action. The first tap marks the file's name in doUsuniecia. A second tap on the
 * same file deletes it, reloads pliki from RysujStan.pliki and clears the mark.
 */
package pl.fendavia.natywna

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal class UsunPlik(
    private val plik: File,
    private val kontekst: Context,
    private val doUsuniecia: MutableState<String?>,
    private val pliki: MutableState<List<File>>,
) : Function0<Unit> {
  override fun invoke() {
    // Matching is by name only, so tapping a different file moves the mark instead of deleting.
    if (doUsuniecia.value == plik.name) {
      RysujStan.usun(plik)
      pliki.value = RysujStan.pliki(kontekst)
      doUsuniecia.value = null
    } else {
      doUsuniecia.value = plik.name
    }
  }
}
