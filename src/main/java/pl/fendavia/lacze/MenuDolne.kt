/*
 * Builds the bottom bar from a stored list of gadget ids. The list is kept as a pipe-joined string
 * (zapis/czytaj), edited with przelacz, przesun, zamien and przytnij, and rendered by widoczne and
 * pasek, which add the fixed settings and pilot slots. The field count is clamped to 3..6, and two
 * fields are always taken, which leaves 1..4 gadget places. zeStarych converts an older tab order
 * and set of disabled tabs into a list and field count.
 */
package pl.fendavia.lacze

/**
 * Konfigurowalny dolny pasek — który gadżet na którym miejscu.
 * Porządek listy = kolejność na dole. PILOT i "wiecej" są zawsze.
 */
object MenuDolne {
  /** Domyślna liczba pól. */
  const val DOM_POL = 5

  const val MIN_POL = 3
  const val MAX_POL = 6
  const val PILOT = "pilot"
  const val USTAWIENIA = "wiecej"

  /** Gadżety, które wolno postawić na dole. */
  val MOZNA = listOf("media", "claude", "tv", "power", "schowek", "@rysuj", "@otworz", "@pulpit", "@pusc", "@prezentacja", "@gry", "@zrzut")
  /**
   * Both defaults hold three gadgets, which exactly fills the three places of DOM_POL.
   */
  fun domyslna(prosty: Boolean) = if (prosty) listOf("media", "tv", "power") else listOf("media", "claude", "tv")

  /** Przycina liczbę pól do MIN_POL..MAX_POL. */
  fun pola(n: Int): Int = n.coerceIn(MIN_POL, MAX_POL)

  /** Miejsca na gadżety = pola minus dwa ustalone (pilot + ustawienia). */
  fun miejsca(pola: Int): Int = pola(pola) - 2

  /** W trybie prostym "claude" nie jest dozwolony. */
  fun dozwolone(id: String, prosty: Boolean): Boolean = id in MOZNA && !(prosty && id == "claude")

  /**
   * A null input stays null, so widoczne falls back to the default. An empty string yields an
   * empty list, which is not null, so the bar stays empty.
   */
  fun czytaj(zapis: String?): List<String>? = zapis?.split("|")?.filter { it in MOZNA }?.distinct()

  fun zapis(lista: List<String>): String = lista.joinToString("|")

  /** Lista do malowania: tylko dozwolone, bez powtórzeń, najwyżej tyle, ile miejsc.
   *  Bez zapisanej listy bierze domyślną dla trybu. */
  fun widoczne(lista: List<String>?, pola: Int, prosty: Boolean): List<String> =
    (lista ?: domyslna(prosty)).filter { dozwolone(it, prosty) }.distinct().take(miejsca(pola))

  /** Widoczny pasek: gadżety, ustawienia na końcu, pilot pośrodku. */
  fun pasek(lista: List<String>?, pola: Int, prosty: Boolean): List<String> {
    val l = widoczne(lista, pola, prosty).toMutableList()
    l.add(USTAWIENIA)
    // Example: gadgets [a, b, c] plus settings make 4 entries, so pilot goes to index 2 and the
    // bar is [a, b, pilot, c, wiecej].
    l.add(l.size / 2, PILOT)
    return l
  }

  /** Włącz/wyłącz gadżet — null gdy nie wolno albo brak miejsca. */
  fun przelacz(lista: List<String>, id: String, wl: Boolean, pola: Int, prosty: Boolean): List<String>? {
    if (!dozwolone(id, prosty)) return null
    // Only allowed entries are counted, so disallowed ids left on the list take no place.
    return if (!wl) lista - id
    else if (id in lista) lista
    else if (lista.count { dozwolone(it, prosty) } >= miejsca(pola)) null
    else lista + id
  }

  /**
   * Usuwa dozwolone gadżety, które nie mieszczą się w miejscach;
   * niedozwolone zostają na liście.
   */
  fun przytnij(lista: List<String>, pola: Int, prosty: Boolean): List<String> {
    // Example: 3 places, [tv, claude, media, power] in simple mode keeps tv, media and power;
    // claude stays because it is not allowed here.
    val trzymaj = lista.filter { dozwolone(it, prosty) }.take(miejsca(pola)).toSet()
    return lista.filter { it in trzymaj || !dozwolone(it, prosty) }
  }

  /** Przesuń o krok. Bez zmian, gdy id nie ma albo to brzeg listy. */
  fun przesun(lista: List<String>, id: String, kierunek: Int): List<String> {
    val i = lista.indexOf(id)
    // Any positive kierunek moves toward the end, and anything else toward the start; zero is
    // rejected below.
    val j = i + if (kierunek > 0) 1 else -1
    if (i < 0 || kierunek == 0 || j !in lista.indices) return lista
    val m = lista.toMutableList()
    val tmp = m[i]; m[i] = m[j]; m[j] = tmp
    return m
  }

  /**
   * Podmiana gadżetu w miejscu. Gdy nowy nie jest dozwolony albo już jest
   * na liście — lista bez zmian.
   */
  fun zamien(lista: List<String>, z: String, na: String, prosty: Boolean): List<String> {
    // If z is absent, the map changes nothing.
    if (!dozwolone(na, prosty) || na in lista) return lista
    return lista.map { if (it == z) na else it }
  }

  /**
   * Przenosi starą kolejność kart na pasek. `wyl` = wyłączone karty.
   * Zwraca gadżety i liczbę pól, albo null gdy nie ma czego przenosić.
   */
  fun zeStarych(kolej: List<String>, wyl: Set<String>, schowek: Boolean): Pair<List<String>, Int>? {
    if (kolej.isEmpty() && wyl.isEmpty() && !schowek) return null
    val dachowe = listOf("claude", "media", "schowek", "tv", "power")
    // schowek visibility comes only from the flag, never from wyl.
    fun widoczny(id: String) = if (id == "schowek") schowek else id !in wyl
    // najpierw znane karty w starej kolejności, potem reszta w kolejności domyślnej
    val reka = kolej.filter { it in dachowe } + dachowe
    // Example: kolej [tv, media], wyl {power}, schowek false gives [tv, media, claude].
    val lista = reka.distinct().filter(::widoczny)

    // Two extra fields are added for the fixed slots. Example: 3 gadgets give 5 fields, while 6
    // gadgets clamp to 6 fields and keep only 4.
    val pola = pola(lista.size + 2)
    return lista.take(miejsca(pola)) to pola
  }
}
