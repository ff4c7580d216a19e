/*
 * Reassembles desktop frames from chunk packets keyed by a 32-bit wrapping frame number. dodaj
 * parses each chunk with PulpitPakiet.czytaj and stores its payload in a Czeka slot. When all n
 * chunks of a frame are present, it joins them into a KlatkaPulpitu. Chunks of frames not newer
 * than the last finished one are dropped. After a gap, non-IDR frames are withheld and
 * prosbaOKlucz is set until the caller clears it with zabierzProsbe.
 */
package pl.fendavia.lacze

/**
 * Składa klatki z kawałków po numerze klatki. Klatka jest oddawana, gdy zebrano
 * wszystkie jej kawałki. Po luce w numeracji (lub na starcie) klatki bez IDR są
 * odrzucane i ustawiana jest prośba o klatkę kluczową.
 *
 * Liczba czekających klatek jest ograniczona do `maxCzeka`; przy przepełnieniu
 * wypada najstarsza.
 */
class SkladaczKlatek(private val maxCzeka: Int = 6) {

  /**
   * n is taken from a frame's first chunk, and later chunks with a different n are rejected.
   */
  private class Czeka(val n: Int, val idr: Boolean, val czas: Long) {
    val kawalki = arrayOfNulls<ByteArray>(n)
    var ile = 0; var bajty = 0
  }
  private val czeka = HashMap<Long, Czeka>()
  /**
   * -1 means no frame has finished yet, and nowsza then accepts any number.
   */
  private var ostatnia = -1L
  // Na starcie czekamy na klatkę kluczową.
  private var czekaNaKlucz = true
  /** Ile klatek złożono od startu (do statystyk). */
  var oddane = 0
    private set
  /** Ile luk w numerach klatek (do statystyk). */
  var zgubione = 0
    private set

  var prosbaOKlucz = false
    private set

  /** Czy zebrać prośbę o keyframe (i wyzerować flagę). */
  fun zabierzProsbe(): Boolean { val p = prosbaOKlucz; prosbaOKlucz = false; return p }

  /**
   * Dołącz kawałek. `odebrano` trafia do zwracanej klatki.
   */
  fun dodaj(b: ByteArray, dl: Int, odebrano: Long): KlatkaPulpitu? {
    val k = PulpitPakiet.czytaj(b, dl) ?: return null
    if (!nowsza(k.nr, ostatnia)) return null
    // Zbyt duży skok numeru klatki: zacznij składanie od nowa i czekaj na klatkę kluczową.
    if (ostatnia >= 0 && ((k.nr - ostatnia) and 0xFFFFFFFFL) > PulpitPakiet.MAX_SKOK) {
      czeka.clear(); zgubione++; czekaNaKlucz = true; ostatnia = -1
    }
    val c = czeka.getOrPut(k.nr) {
      if (czeka.size >= maxCzeka) {
        // The comparator ranks a above x when a is newer, so the minimum is the oldest frame even
        // across wraparound.
        czeka.keys.minWithOrNull(Comparator { a, x -> if (nowsza(a, x)) 1 else -1 })?.let { czeka.remove(it) }
      }
      Czeka(k.n, k.idr, k.czas)
    }
    // Rejects a duplicate chunk or a chunk count that disagrees with the frame's first chunk.
    if (c.n != k.n || c.kawalki[k.i] != null) return null
    // Dane kawałka zaczynają się za 14-bajtowym nagłówkiem.
    val payload = b.copyOfRange(PulpitPakiet.NAGL, dl)
    c.kawalki[k.i] = payload; c.ile++; c.bajty += payload.size
    if (c.ile < c.n) return null                       // jeszcze brakuje kawałków
    czeka.remove(k.nr)
    // Usuń czekające klatki nie nowsze od właśnie złożonej.
    czeka.keys.filter { !nowsza(it, k.nr) }.forEach { czeka.remove(it) }
    // Luka w numeracji: policz zgubioną i czekaj na klatkę kluczową.
    if (ostatnia < 0 || (k.nr - ostatnia) and 0xFFFFFFFFL != 1L) {
      // A gap is counted once however many frames were skipped, e.g. 10 followed by 13.
      if (ostatnia >= 0) { zgubione++; if (!czekaNaKlucz) czekaNaKlucz = true }
    }
    // ostatnia still advances, so older stragglers are dropped while waiting for an IDR frame.
    if (czekaNaKlucz && !c.idr) { prosbaOKlucz = true; ostatnia = k.nr; return null }
    czekaNaKlucz = false; ostatnia = k.nr
    val payloadOut = ByteArray(c.bajty)
    var p = 0
    // Every slot is filled here, because ile reached n and duplicates never increment it.
    for (kk in c.kawalki) { kk!!.copyInto(payloadOut, p); p += kk.size }
    oddane++
    return KlatkaPulpitu(k.nr, c.idr, payloadOut, c.czas, odebrano)
  }

  /** Czy numer `a` jest nowszy od `x` (z zawijaniem 32-bitowym); `x < 0` = brak poprzedniej. */
  private fun nowsza(a: Long, x: Long): Boolean {
    if (x < 0) return true
    // For example, a = 1 and x = 0xFFFFFFFF give delta 2, so a counts as newer.
    val delta = (a - x) and 0xFFFFFFFFL
    return delta in 1L..2147483647L
  }
}
