/*
 * Decides which of several media players one shared window shows, and which commands each player
 * accepts. On each report the host passes the playing names to krok. It filters them, compares
 * them with the names remembered in Stan.znane to find newcomers, and returns a new Stan. zamien,
 * pauzaZKarty and wejscie are user-driven moves on the same Stan. No function mutates Stan, so the
 * caller must keep each returned value and pass it to the next call.
 */
package pl.fendavia.lacze

import org.json.JSONObject

/**
 * „Media uni" — jedno okno dla wielu odtwarzaczy.
 *
 * Host sam śledzi, co aktualnie gra, i woła [krok]. W zamian dostaje stan
 * z tym, co ma pokazać.
 */
object MediaUni {
  const val ID = "media"
  const val SCIEZKA = "/api/teraz-gra/odtwarzacz"
  const val UNI = "uni"

  val SERWISY = listOf("youtube", "netflix", "spotify")
  val PROGRAMY = listOf("vlc", "odtwarzacz", "inne")
  /**
   * Only names listed here survive filtruj, so krok never shows a player missing from SERWISY or
   * PROGRAMY.
   */
  val SLOWA = SERWISY + PROGRAMY

  /** Wszystkie polecenia, które można wysłać do hosta. */
  val POLECENIA =
    listOf(
      "pauza", "przod", "tyl", "nast", "poprz", "pelny", "wycisz",
      "napisy", "napisy_nast", "sciezka", "wolniej", "szybciej", "normalnie",
      "min_przod", "min_tyl", "klatka", "plik_nast", "plik_poprz")

  /** Podstawowe polecenia odtwarzania. */
  private val PODSTAWA = setOf("pauza", "przod", "tyl", "nast", "poprz")

  /**
   * Czy dany program obsługuje polecenie.
   *   - "uni" i "inne" = podstawa plus wyciszanie.
   *   - vlc = wszystkie polecenia.
   *   - odtwarzacz (Windows) = wszystkie poza napisami, ścieżką i klatką.
   */
  fun umie(program: String, co: String): Boolean = when (program) {
    "uni", "inne" -> co in PODSTAWA || co == "wycisz"
    "vlc" -> co in POLECENIA
    "odtwarzacz" -> co in POLECENIA && co !in setOf("napisy", "napisy_nast", "sciezka", "klatka")
    else -> false
  }

  /** Treść zapytania do hosta dla polecenia; null dla nieznanego polecenia. */
  fun cialo(co: String): JSONObject? =
    if (co in POLECENIA) JSONObject().put("co", co) else null

  /** Nazwa wyświetlana dla danego wyglądu. */
  fun nazwa(wyglad: String): String = when (wyglad) {
    "youtube" -> "YouTube"
    "netflix" -> "Netflix"
    "spotify" -> "Spotify"
    "vlc" -> "VLC"
    "odtwarzacz" -> "Odtwarzacz Windows"
    "inne" -> "Inny odtwarzacz"
    else -> "Odtwarzacz"
  }

  /**
   * A null pokazany means the window shows the uni view. A null znane means nothing has been seen
   * since wejscie, which is not the same as an empty list: that means nothing was playing at the
   * last report.
   */
  data class Stan(
    val pokazany: String? = null,
    val znane: List<String>? = null,
    /** Użytkownik wybrał pokazany odtwarzacz ręcznie. */
    val reczny: Boolean = false,
    /** Pokazany został zapauzowany z własnej karty i zostaje na ekranie. */
    val trzyma: Boolean = false,
  )

  /** Zostawia z grających tylko znane słowa, bez powtórzeń, w zadanej kolejności. */
  fun filtruj(graja: List<String>): List<String> = graja.filter { it in SLOWA }.distinct()

  /** Co okno pokazuje teraz. */
  fun wyglad(s: Stan): String = s.pokazany ?: UNI

  /** Serwis, który jest pokazany, albo null gdy pokazany nie jest serwisem. */
  fun serwis(s: Stan): String? = s.pokazany?.takeIf { it in SERWISY }

  /**
   * Host zgłasza, co gra — wyliczamy, co pokazać.
   *
   *   - Pojawił się nowy — pokazuje pierwszy nowy.
   *   - Nic nie gra — pokazany zostaje.
   *   - Pokazany dalej gra — zostaje, bez trzymania.
   *   - Pokazany zniknął, ale jest trzymany — zostaje.
   *   - W pozostałych przypadkach — pierwszy grający.
   */
  fun krok(s: Stan, graja0: List<String>): Stan {
    val graja = filtruj(graja0)
    // With znane null, every playing name counts as new. Example: znane [youtube], graja [youtube,
    // vlc] gives nowe [vlc], so vlc is shown.
    val nowe = if (s.znane == null) graja else graja.filter { it !in s.znane }

    // A newcomer overrides both a manual choice and holding.
    if (nowe.isNotEmpty()) return Stan(pokazany = nowe.first(), znane = graja, reczny = false, trzyma = false)
    // pokazany and trzyma are kept, while znane becomes empty, so anything that starts later
    // counts as new.
    if (graja.isEmpty()) return s.copy(znane = graja)
    if (s.pokazany in graja) return s.copy(znane = graja, trzyma = false)
    // A held player stays shown after it stops being reported, until it reappears (line above
    // clears trzyma) or a newcomer arrives.
    if (s.trzyma) return s.copy(znane = graja)

    // Example: netflix was shown, is no longer reported and is not held; graja [spotify, vlc] are
    // both already known, so spotify is shown.
    return Stan(pokazany = graja.first(), znane = graja, reczny = false, trzyma = false)
  }

  /** Pierwszy znany odtwarzacz, który nie jest pokazany. */
  fun tezGra(s: Stan): String? {
    val znane = s.znane ?: return null
    // Gives null when the shown player is the only known one.
    return znane.firstOrNull { it != s.pokazany }
  }

  /** Przełącza okno na inny grający odtwarzacz jako wybór ręczny. */
  fun zamien(s: Stan): Stan {
    // With no other known player, the state is returned unchanged.
    val inny = tezGra(s) ?: return s
    return s.copy(pokazany = inny, reczny = true, trzyma = false)
  }

  /** Pauza z karty pokazanego odtwarzacza — zaczyna go trzymać. */
  fun pauzaZKarty(s: Stan): Stan {
    if (s.pokazany == null) return s
    val zn = s.znane ?: return s
    // Only a player present in the last report can start being held.
    return if (s.pokazany in zn) s.copy(trzyma = true) else s
  }

  /** Wejście do okna — zapomina znane odtwarzacze i wybór ręczny. */
  fun wejscie(s: Stan): Stan = s.copy(znane = null, reczny = false)
}
