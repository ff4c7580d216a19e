/*
 * Key function that returns null for every index.
 */
package pl.fendavia.natywna

private object ZapisaneDomyslnyKlucz : Function1<Any?, Any?> {
  override fun invoke(indeks: Any?): Any? = null
}
