/*
 * Holds GraObraz.zapisz as a function value that takes changes keyed by string.
 */
package pl.fendavia.natywna

import pl.fendavia.lacze.UkladFps

private val zapiszZmiany: (Map<String, UkladFps.Zmiana>) -> Unit = GraObraz::zapisz
