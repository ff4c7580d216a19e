/*
 * Decides the desktop image scale without any Android code. It keeps the server-reported scales
 * that are also slider steps, maps a slider position to a step capped at the largest allowed
 * scale, and picks which scale to send when the desktop opens. It also builds the JSON body for a
 * scale. Every function depends only on its arguments and the fixed step list.
 */
package pl.fendavia.lacze

/**
 * Wybór skalowania obrazu pulpitu — CZYSTA DECYZJA (bez Androida): jaką wartość
 * wysłać, jak zapamiętaną dopasować do listy dozwolonych i jak przeliczyć
 * pozycję suwaka na wartość.
 */
object SkalaPulpitu {

  /**
   * 0 is not in WARTOSCI, so cialo and przyWejsciu both reject it.
   */
  const val JAK_WINDOWS = 0

  /** Kroki suwaka: dostępne wartości skali. */
  val WARTOSCI = listOf(100, 125, 150, 175, 200)

  /**
   * Te z WARTOSCI, które zgłosił serwer. Brak informacji albo brak wspólnych
   * wartości → [100].
   */
  fun dozwolone(zSerwera: List<Int>?): List<Int> =
    WARTOSCI.filter { zSerwera?.contains(it) == true }.ifEmpty { listOf(100) }

  /** Największa dozwolona skala (górna krawędź suwaka); pusta lista → 100. */
  fun maks(dozwolone: List<Int>): Int = dozwolone.maxOrNull() ?: 100

  /** Pozycja wartości w WARTOSCI; spoza listy → 0. */
  fun indeks(v: Int): Int = WARTOSCI.indexOf(v).coerceAtLeast(0)

  /** Wartość ze wskazania suwaka, z przypięciem do zakresu dozwolonych. */
  fun zSuwaka(f: Float, dozwolone: List<Int>): Int =
    WARTOSCI[Math.round(f).coerceIn(0, indeks(maks(dozwolone)))]

  /**
   * Start pulpitu: co tu i teraz wysłać.
   *  - zapamiętana spoza WARTOSCI -> null
   *  - z dozwolonych: największa <= zapamiętanej
   *  - null, gdy takiej nie ma albo gdy to samo co `teraz`
   */
  fun przyWejsciu(zapamietana: Int, dozwolone: List<Int>, teraz: Int?): Int? {
    // An unknown saved value sends nothing, even if the server allows scales.
    if (zapamietana !in WARTOSCI) return null
    // For example, saved 175 with allowed [100, 150] gives 150, and allowed [125] with saved 100
    // gives null.
    val cel = dozwolone.filter { it <= zapamietana }.maxOrNull() ?: return null
    // Nothing is sent when the chosen scale is already the current one.
    return cel.takeIf { it != teraz }
  }

  /** Ciało JSON dla wartości, lub null, gdy wartość spoza WARTOSCI. */
  fun cialo(v: Int): String? = if (v in WARTOSCI) """{"wartosc":$v}""" else null
}
