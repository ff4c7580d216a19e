/*
 * Reconciles the guest's selected computer with the current list, comparing entries only by their
 * adres field.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// Wybór komputera gościa: gdy na liście jest jeden, wybierz go od razu;
// gdy wybranego nie ma już na liście, odznacz go.
suspend fun goscWyborSync(
    lista: SnapshotStateList<Komputer>,
    wybrany: MutableState<Komputer?>,
) {
    if (lista.size == 1) wybrany.value = lista[0]
    else if (wybrany.value != null && lista.none { it.adres == wybrany.value?.adres })
        // An empty list also clears any non-null selection, since no entry matches.
        wybrany.value = null
}
