/*
 * Keeps a drawing as a list of strokes in 0..SKALA units, together with undo and redo stacks of
 * steps that hold the same Kreska objects. start, dalej and koniec build one open stroke. cofnij
 * and ponow move a step between zrobione and cofniete, patch widoczne, and return a Zmiana telling
 * the view how much to redraw. The counter punktow holds the total points across visible strokes
 * and is checked against the limits; przelicz recounts it after strokes are removed or restored.
 * zapis and wczytaj round-trip the drawing as JSON, and the companion holds the limits and pure
 * helpers for zoom, stroke width and pixel-to-unit conversion.
 */
package pl.fendavia.lacze

import org.json.JSONArray
import org.json.JSONObject

/**
 * Rysunek z kresek [Kreska], których punkty leżą w znormalizowanej skali
 * 0..[SKALA], więc nie zależą od rozdzielczości ekranu.
 *
 * Cofnij/ponów działa na krokach [Krok]: narysowanie kreski, wyczyszczenie
 * rysunku oraz wczytanie rysunku z pliku.
 */
class Rysunek {

  /**
   * Style is fixed at creation; only punkty grows, through dalej or wczytaj.
   */
  class Kreska(val grubosc: Int, val kolor: Int = 0, val krycie: Int = 100) {
    /** Płaskie [x, y, x, y…] w skali 0..[SKALA]. */
    val punkty = ArrayList<Int>()
    /**
     * Pairs of ints, so six stored values give 3 points.
     */
    val ile: Int get() = punkty.size / 2
  }

  /** Co zmieniło się na liście widocznych kresek. */
  enum class Zmiana { NIC, BEZ_OSTATNIEJ, NOWA_OSTATNIA, PUSTA, CALOSC }

  /** Kreski widoczne na rysunku. */
  private val widoczne = ArrayList<Kreska>()

  /** Stos kroków do cofnięcia i stos cofniętych kroków do ponowienia. */
  private val zrobione = ArrayList<Krok>()
  /**
   * Every new step (start, wyczysc, wczytaj) empties this stack, so redo works only directly after
   * undo.
   */
  private val cofniete = ArrayList<Krok>()

  /** Kreska w trakcie pisania (między [start] a [koniec]). */
  private var otwarta: Kreska? = null
  /**
   * Incremented per accepted point and compared with MAX_PUNKTOW in start and dalej.
   */
  private var punktow = 0

  /** Proporcje (szer/wys) z ostatnio wczytanego pliku; 0, gdy ich brak. */
  var ksztalt = 0f
    private set

  val pusta: Boolean get() = widoczne.isEmpty()
  val kreski: List<Kreska> get() = widoczne
  val mozeCofnac: Boolean get() = zrobione.isNotEmpty()
  val mozePonowic: Boolean get() = cofniete.isNotEmpty()

  /** Liczba punktów trwającej kreski; 0, gdy żadnej nie ma. */
  val otwartaIle: Int get() = otwarta?.ile ?: 0

  /**
   * Steps keep references to strokes, not copies, so redo puts back the very same Kreska
   * instances.
   */
  private sealed class Krok {
    class Narysowana(val k: Kreska) : Krok()
    class Wyczyszczona(val kreski: List<Kreska>) : Krok()
    /** Wczytany plik: kreski sprzed wczytania i kreski wczytane. */
    class Otwarta(val przed: List<Kreska>, val po: List<Kreska>) : Krok()
  }

  /** Zaczyna nową kreskę; false, gdy osiągnięto limit kresek lub punktów. */
  fun start(x: Int, y: Int, grubosc: Int, kolor: Int = 0, krycie: Int = 100): Boolean {
    // Closes any previous stroke first, so calling start without koniec still finishes the old
    // one.
    koniec()
    // Limits are checked before anything changes, so a refused start leaves the state untouched.
    if (widoczne.size >= MAX_KRESEK || punktow >= MAX_PUNKTOW) return false
    // An out-of-range palette index is clamped; with eight colours, 12 becomes 7.
    val kr = kolor.coerceIn(0, KOLORY.size - 1)
    // Gumka zawsze ma pełne krycie.
    val ryc = Kreska(grubosc.coerceIn(1, GRUBOSC_NAJWIEKSZA), kr,
        if (kr == GUMKA) 100 else krycie.coerceIn(KRYCIE_MIN, 100))
    // The first point is counted in punktow like any later one.
    ryc.punkty.add(x.coerceIn(0, SKALA))
    ryc.punkty.add(y.coerceIn(0, SKALA))
    widoczne += ryc
    zrobione += Krok.Narysowana(ryc)
    // Past MAX_KROKOW the oldest step is dropped; its stroke stays visible but can no longer be
    // undone.
    if (zrobione.size > MAX_KROKOW) zrobione.removeAt(0)
    cofniete.clear()
    otwarta = ryc
    punktow++
    return true
}

  /** Dokłada punkt do trwającej kreski; odrzuca punkt zbyt bliski poprzedniemu albo
   * podany, gdy żadna kreska nie trwa. Zwraca, czy punkt przyjęto. */
  fun dalej(x: Int, y: Int, minKrok: Int = MIN_KROK): Boolean {
    val ryc = otwarta ?: return false
    if (ryc.ile >= MAX_W_KRESCE || punktow >= MAX_PUNKTOW) return false
    val x2 = x.coerceIn(0, SKALA)
    val y2 = y.coerceIn(0, SKALA)
    // The last stored pair sits at the end of the flat list.
    val dx = x2 - ryc.punkty[ryc.punkty.size - 2]
    val dy = y2 - ryc.punkty[ryc.punkty.size - 1]
    // Compares squared distances to avoid a square root; minKrok is clamped to 1..MIN_KROK, so the
    // threshold is 1..100. With 10, a move of (6,8) has squared length 100 and is accepted, while
    // (6,7) gives 85 and is rejected.
    val krok = minKrok.coerceIn(1, MIN_KROK).let { it * it }
    if (dx * dx + dy * dy < krok) return false
    ryc.punkty.add(x2)
    ryc.punkty.add(y2)
    punktow++
    return true
}

  /** Kończy trwającą kreskę. */
  fun koniec() {
    otwarta = null
  }

  /**
   * Usuwa trwającą kreskę razem z krokiem, który ją narysował;
   * false, gdy żadna kreska nie trwa.
   */
  fun porzuc(): Boolean {
    val ryc = otwarta ?: return false
    otwarta = null
    widoczne.remove(ryc)

    // Searches from the end by identity for the step created by start; it may be gone if the
    // MAX_KROKOW trimming removed it.
    val i = zrobione.indexOfLast { it is Krok.Narysowana && it.k === ryc }
    if (i >= 0) zrobione.removeAt(i)
    // Recounts because the removed stroke's points no longer count.
    przelicz()
    return true
}

  /** Cofa ostatni krok; zwraca, co zmienić w widoku, by go uzgodnić. */
  fun cofnij(): Zmiana {
    // Closes the open stroke so that a later dalej cannot extend a stroke that undo removed.
    koniec()
    if (zrobione.isEmpty()) return Zmiana.NIC
    val krok = zrobione.removeAt(zrobione.size - 1)
    cofniete += krok
    return when (krok) {
      is Krok.Narysowana -> {
        widoczne.remove(krok.k)
        przelicz()
        Zmiana.BEZ_OSTATNIEJ
      }
      is Krok.Wyczyszczona -> {
        widoczne.addAll(krok.kreski)
        przelicz()
        Zmiana.CALOSC
      }
      is Krok.Otwarta -> {
        // Loading replaced everything, so the snapshot taken before loading is put back whole.
        widoczne.clear()
        widoczne.addAll(krok.przed)
        przelicz()
        Zmiana.CALOSC
      }
    }
  }

  /** Przywraca ostatnio cofnięty krok; symetria z [cofnij]. */
  fun ponow(): Zmiana {
    koniec()
    if (cofniete.isEmpty()) return Zmiana.NIC
    val krok = cofniete.removeAt(cofniete.size - 1)
    zrobione += krok
    return when (krok) {
      is Krok.Narysowana -> {
        widoczne.add(krok.k)
        przelicz()
        Zmiana.NOWA_OSTATNIA
      }
      is Krok.Wyczyszczona -> {
        // Redoing a clear drops all strokes again, while the stroke list stays stored in the step
        // for the next undo.
        widoczne.clear()
        przelicz()
        Zmiana.PUSTA
      }
      is Krok.Otwarta -> {
        widoczne.clear()
        widoczne.addAll(krok.po)
        przelicz()
        Zmiana.CALOSC
      }
    }
  }

  /** Kasuje wszystko, co widać, cofalnie. */
  fun wyczysc(): Zmiana {
    koniec()
    if (widoczne.isEmpty()) return Zmiana.NIC
    // Copies the list so that the clear below does not empty the stored snapshot.
    zrobione += Krok.Wyczyszczona(ArrayList(widoczne))
    if (zrobione.size > MAX_KROKOW) zrobione.removeAt(0)
    widoczne.clear()
    cofniete.clear()
    // Nothing is visible, so the count is zero without a recount.
    punktow = 0
    return Zmiana.PUSTA
  }

  /**
   * A full recount over all visible strokes, used wherever strokes are removed or restored.
   */
  private fun przelicz() {
    punktow = widoczne.sumOf { it.ile }
  }

  /** Rysunek jako JSON: wersja, rozmiar [szer]×[wys] i kreski (grubość, kolor,
   * w v2 krycie, potem punkty). */
  fun zapis(szer: Int, wys: Int): String {
    // v2 tylko wtedy, gdy któraś kreska nie kryje w pełni.
    val v2 = widoczne.any { it.krycie < 100 }
    // Built by hand; only integers are written, so nothing needs escaping. One v1 stroke of
    // thickness 12, colour 0 and point (5,5) gives {"v":1,"f":[w,h],"k":[[12,0,5,5]]}.
    val sb = StringBuilder()
      .append(if (v2) "{\"v\":2,\"f\":[" else "{\"v\":1,\"f\":[")
      .append(szer.coerceIn(1, 20_000)).append(',').append(wys.coerceIn(1, 20_000))
      .append("],\"k\":[")
    // Counts strokes already written; a comma goes before every stroke except the first.
    var pierwsza = 0
    for (k in widoczne) {
      if (pierwsza > 0) sb.append(',')
      sb.append('[').append(k.grubosc).append(',').append(k.kolor)
      // Krycie zapisuje tylko v2.
      if (v2) sb.append(',').append(k.krycie)
      for (p in k.punkty) sb.append(',').append(p)
      sb.append(']')
      pierwsza++
    }
    sb.append("]}")
    return sb.toString()
  }

  /** Wczytuje rysunek z JSON-a w formacie [zapis]; false przy błędnym lub zbyt dużym
   * pliku. Wczytane kreski zastępują widoczne, a wczytanie można cofnąć. */
  fun wczytaj(tekst: String): Boolean {
    // A cheap size check before any parsing.
    if (tekst.length > MAX_PLIK) return false
    val nowe = ArrayList<Kreska>()
    // These locals shadow the fields, so a failed parse leaves the object unchanged; they are
    // copied over only at the end.
    var punktow = 0
    var ksztalt = 0f
    try {
      val o = JSONObject(tekst)
      val wersja = o.optInt("v")
      if (wersja != 1 && wersja != 2) return false
      // Number of header entries before the points: thickness and colour, plus opacity in v2.
      val glowa = if (wersja == 2) 3 else 2
      val f = o.optJSONArray("f")
      // A missing or non-positive "f" leaves the proportions at 0.
      if (f != null && f.length() == 2 && f.getInt(0) > 0 && f.getInt(1) > 0)
        ksztalt = f.getInt(0).toFloat() / f.getInt(1)
      val k = o.getJSONArray("k")
      if (k.length() > MAX_KRESEK) return false
      for (i in 0 until k.length()) {
        val t = k.getJSONArray(i)
        // Each stroke needs its header plus at least one point. A v2 entry of 7 values gives n =
        // 4, which is 2 points.
        if (t.length() < glowa + 2) return false
        val n = t.length() - glowa
        if (n % 2 != 0 || n / 2 > MAX_W_KRESCE) return false
        // As in start, the eraser is forced to full opacity, and any stored value is ignored.
        val kolor = t.getInt(1).coerceIn(0, KOLORY.size - 1)
        val ryc = Kreska(t.getInt(0).coerceIn(1, GRUBOSC_NAJWIEKSZA), kolor,
            if (wersja == 2 && kolor != GUMKA) t.getInt(2).coerceIn(KRYCIE_MIN, 100) else 100)
        for (j in glowa until t.length()) ryc.punkty += t.getInt(j).coerceIn(0, SKALA)
        punktow += ryc.ile
        // Fails as soon as the running total exceeds the limit.
        if (punktow > MAX_PUNKTOW) return false
        nowe += ryc
      }
    } catch (e: Exception) {
      // Any JSON error, missing key or wrong type makes the load fail, with the state still
      // intact.
      return false
    }
    // Stan zmieniamy dopiero po udanym parsowaniu.
    koniec()
    // Stores the strokes from before loading so that undo can restore them.
    zrobione += Krok.Otwarta(ArrayList(widoczne), nowe)
    if (zrobione.size > MAX_KROKOW) zrobione.removeAt(0)
    cofniete.clear()
    widoczne.clear()
    widoczne.addAll(nowe)
    this.punktow = punktow
    this.ksztalt = if (ksztalt.isFinite()) ksztalt else 0f
    return true
  }

  companion object {
    const val SKALA = 10_000
    const val GRUBOSC_MIN = 2
    const val GRUBOSC_MAX = 80
    /**
     * The hard clamp used by start, wczytaj and gruboscPx.
     */
    const val GRUBOSC_NAJWIEKSZA = 100
    const val GRUBOSC_NA_START = 12
    const val MIN_KROK = 10
    const val KRYCIE_MIN = 10
    const val MAX_KRESEK = 800
    const val MAX_W_KRESCE = 3000
    const val MAX_PUNKTOW = 60_000
    const val MAX_KROKOW = 2000
    const val MAX_PLIK = 2_000_000

    val KOLORY = intArrayOf(
        0x1B1B1B, 0xE5383B, 0xF28C28, 0xF2C230,
        0x3FA34D, 0x2F7FE0, 0x7F5FD0, 0xFFFFFF)

    // Ostatni kolor palety służy jako gumka.
    val GUMKA = KOLORY.size - 1

    /**
     * Largest zoom factor allowed by widok.
     */
    const val WIDOK_MAX = 8f

    /** Nowy stan powiększenia po kroku gestu: skala przycięta do [1, WIDOK_MAX],
     * przesunięcie przycięte tak, by płótno nie odjechało poza ekran [w]×[h].
     * ([skala], [px], [py]) to stan sprzed kroku, ([srX], [srY]) bieżący punkt gestu,
     * ([popX], [popY]) punkt z poprzedniego kroku, [razy] przyrost skali.
     * Zwraca nowe ([skala], px, py); przy błędnym mnożniku lub skali stan bez zmian. */
    fun widok(skala: Float, px: Float, py: Float, srX: Float, srY: Float, popX: Float, popY: Float, razy: Float, w: Int, h: Int): FloatArray {
      // A non-finite or non-positive factor, or a non-positive current scale, returns the state
      // unchanged.
      if (!razy.isFinite() || razy <= 0f || skala <= 0f) return floatArrayOf(skala, px, py)
      val s2 = (skala * razy).coerceIn(1f, WIDOK_MAX)
      val kw = s2 / skala
      // Keeps the canvas point under the previous gesture point under the current one. With skala
      // 1, px 0, popX = srX = 100 and razy 2, this gives kw 2 and x2 = 100 − 200 = −100, inside
      // the range −1000..0 for w = 1000.
      val x2 = (srX - (popX - px) * kw).coerceIn(w - w * s2, 0f)
      val y2 = (srY - (popY - py) * kw).coerceIn(h - h * s2, 0f)
      return floatArrayOf(s2, x2, y2)
    }

    /** Szerokość kreski w pikselach: [grubosc] w tysięcznych krótszego boku widoku. */
    fun gruboscPx(grubosc: Int, szer: Float, wys: Float) =
        (grubosc.coerceIn(1, GRUBOSC_NAJWIEKSZA) / 1000f) * minOf(szer, wys)

    /** Piksel → jednostka skali; nadmiar przycięty do 0..SKALA (gest poza krawędzią
     * celuje w brzeg). Rozmiar 0 — nie ma czego mierzyć. */
    fun jednostki(px: Float, rozmiarPx: Int): Int {
      if (rozmiarPx <= 0 || !px.isFinite()) return 0
      // Truncates toward zero; 540 px of 1080 gives 5000.
      return (px / rozmiarPx * SKALA).toInt().coerceIn(0, SKALA)
    }
  }
}
