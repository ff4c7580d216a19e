/*
 * Holds the pure decision logic for the screen that sends a search to a computer station. cialo
 * builds the request body from a cleaned query, and poZleceniu and poZapasie map the station's
 * reply to a Krok. After Krok.Czekaj the caller polls STAN every CO_MS, parses each reply with
 * czytajStan and asks ruch whether to keep going. zapalone and napis turn the reported stage into
 * lit progress segments and a caption. Nothing here keeps state between calls.
 */
package pl.fendavia.lacze

import org.json.JSONObject

/**
 * Logika wysyłki na komputer - czyste funkcje tego ekranu.
 */
object PuscLogika {

  /** Co ile pytamy o to, co dzieje się na komputerze (milisekund). */
  const val CO_MS = 400L
  /** Najdłużej czekamy, zanim uznamy, że coś się zacięło (30 sekund). */
  const val NAJDLUZEJ_MS = 30_000L
  const val KONIEC_MS = 2_000L
  /** Największa długość zapytania. */
  const val MAX_Q = 200
  const val NAPIS_WYNIKI = "Otworzyłem wyniki"

  /** Adresy stacji: wysyłka i pytanie o stan. */
  const val SCIEZKA = "/api/open"
  const val STAN = "/api/open/stan"

  /** Co stacja umie włączyć. */
  val SERWISY = listOf("spotify", "youtube")

  /** Etapy, które może zgłosić stan komputera. */
  val ETAPY = setOf("otwieram", "szukam", "puszczam", "gra", "blad", "brak")

  /** Nazwa serwisu do wyświetlenia. */
  fun nazwa(serwis: String) = if (serwis == "youtube") "YouTube" else "Spotify"

  /** Drugi serwis. */
  fun nastepny(serwis: String) = if (serwis == "youtube") "spotify" else "youtube"

  /** Serwis stacji - co nie zna [SERWISY], leci jako spotify. */
  fun serwisOk(s: String?) = if (s != null && s in SERWISY) s else "spotify"

  /** Czyści zapytanie: bez znaków sterujących, przycięte do [MAX_Q]; `null`, gdy puste. */
  fun haslo(q: String): String? {
    // Drops every character below code 32, trims, cuts to MAX_Q and trims again, since the cut can
    // end on a space. For example, two spaces, a, tab, b, space becomes ab. A query of only spaces
    // or control characters gives null.
    val czysto = buildString { for (c in q) if (c.code >= 32) append(c) }
      .trim().take(MAX_Q).trim()
    return czysto.ifEmpty { null }
  }

  /** Ciało zapytania - `null`, gdy nie ma czego szukać. */
  fun cialo(serwis: String, q: String, pierwszy: Boolean = true): JSONObject? {
    val haslo = haslo(q) ?: return null
    val obj = JSONObject().put("what", serwisOk(serwis)).put("q", haslo)
    // The pierwszy key is sent only when true; otherwise it is left out.
    if (pierwszy) obj.put("pierwszy", true)
    return obj
  }

  /**
   * Co zrobić po odpowiedzi na zapytanie.
   *
   * - [Krok.Czekaj] - zadanie przyjęte, pytamy o stan
   * - [Krok.Wyniki] - otwarte zwykłe wyniki
   * - [Krok.Zapas]  - trzeba przejść do zapasu ([poZapasie])
   * - [Krok.Blad]   - komunikat dla człowieka
   */
  sealed class Krok {
    data class Czekaj(val zadanie: Int) : Krok()
    object Wyniki : Krok()
    object Zapas : Krok()
    data class Blad(val napis: String) : Krok()
  }

  /** Co zrobić po odpowiedzi na zlecenie. */
  fun poZleceniu(w: Wynik): Krok = when (w) {
    is Wynik.Ok -> {
      val json = w.json
      // A missing body or a missing zadanie counts as 0.
      val zadanie = json?.optInt("zadanie", 0) ?: 0
      if (json != null && json.optBoolean("ok", false)) {
        // zwykle comes before the task number: ok together with zwykle true goes straight to
        // Wyniki, even when zadanie is positive.
        if (json.optBoolean("zwykle", false)) Krok.Wyniki
        else if (zadanie > 0) Krok.Czekaj(zadanie)
        else Krok.Blad("Dziwna odpowiedź komputera")
      } else Krok.Blad("Dziwna odpowiedź komputera")
    }
    is Wynik.Blad -> when (w.kod) {
      // 422 sends the flow to the fallback request, and that reply then goes through poZapasie.
      422 -> Krok.Zapas
      429 -> Krok.Blad("Chwila… stuknij jeszcze raz")
      503 -> Krok.Blad("Komputer jest zajęty, spróbuj za chwilę")
      404 -> Krok.Blad("Komputer nie zna tej funkcji")
      else -> Krok.Blad("Błąd komputera (${w.kod})")
    }
    else -> bladPolaczenia(w)
  }

  /** Co zrobić po odpowiedzi na zapas. */
  fun poZapasie(w: Wynik): Krok = when (w) {
    is Wynik.Ok -> Krok.Wyniki
    is Wynik.Blad -> Krok.Blad(if (w.kod == 429) "Chwila… stuknij jeszcze raz" else "Błąd komputera (${w.kod})")
    else -> bladPolaczenia(w)
  }

  /** Komunikat, gdy komputer nie dał zwykłej odpowiedzi. */
  private fun bladPolaczenia(w: Wynik): Krok.Blad = Krok.Blad(
    when (w) {
      is Wynik.Blokada -> "Za dużo prób, poczekaj ${w.sekundy} s"
      // These three results all lead to the same advice: pair the app with the computer.
      Wynik.ZlyPin, Wynik.KluczNiewazny, Wynik.BrakUstawien -> "Połącz appkę z komputerem"
      else -> "Brak połączenia z komputerem"
    },
  )

  /** Czyta stan z odpowiedzi - `null` dla nieznanego etapu albo złego JSON-u. */
  internal fun czytajStan(tresc: String): PuscStan? = try {
    val json = JSONObject(tresc)
    val etap = json.optString("etap", "")
    // An unknown or missing etap rejects the whole state, so callers see null just as for broken
    // JSON.
    if (etap !in ETAPY) null
    else {
      val zadanie = json.optInt("zadanie", 0)
      val serwis = serwisOk(json.optString("serwis", ""))
      // NaN liczymy jako 0
      val s = json.optDouble("s", 0.0).let { if (it.isNaN()) 0.0 else it }
      // A present powod is capped at 20 characters; an absent one stays null rather than empty.
      val powod = if (json.has("powod")) json.optString("powod", "").take(20) else null
      PuscStan(zadanie, serwis, etap, s, powod)
    }
  } catch (e: Exception) {
    // Any parse failure, including invalid JSON, becomes null. ruch then ends the wait only
    // through the elapsed time.
    null
  }

  /** Odcinki postępu serwisu: youtube nie ma etapu otwierania. */
  fun odcinki(serwis: String) =
    if (serwis == "youtube") listOf("szukam", "puszczam", "gra")
    else listOf("otwieram", "szukam", "puszczam", "gra")

  /** Ile odcinków świeci dla danego etapu. */
  fun zapalone(serwis: String, etap: String): Int {
    val lista = odcinki(serwis)
    return when (etap) {
      "gra" -> lista.size
      "blad" -> lista.size
      "brak" -> 0
      else -> {
        // Example: spotify with szukam gives index 1, so 2 lit segments. youtube with otwieram is
        // not in its list, so 0 are lit.
        val i = lista.indexOf(etap)
        if (i < 0) 0 else i + 1
      }
    }
  }

  /** Co napisać nad odcinkami. */
  fun napis(serwis: String, etap: String, powod: String?): String = when (etap) {
    "szukam" -> "Szukam…"
    "puszczam" -> "Puszczam…"
    "gra" -> "Gra"
    "otwieram" -> "Uruchamiam ${nazwa(serwis)}…"
    "blad" -> when (powod) {
      "siec" -> "Komputer nie ma internetu"
      "czas" -> "Komputer nie zdążył"
      "program" -> "${nazwa(serwis)} nie odpowiada"
      "brak-wyniku" -> "Nie znalazłem"
      else -> "Nie udało się"
    }
    else -> "Szukam…"
  }

  /** Co dalej z czekaniem na stan. */
  enum class Ruch { DALEJ, KONIEC, OBCE, ZA_DLUGO }

  /**
   * [Ruch.OBCE], gdy komputer zajął się już nowszym zadaniem; [Ruch.KONIEC] po grze albo błędzie
   * tego zadania; [Ruch.ZA_DLUGO] po [NAJDLUZEJ_MS].
   */
  internal fun ruch(zadanie: Int, stan: PuscStan?, minelo: Long) = when {
    // Order matters: a newer task number wins over this task ending and over the timeout, and a
    // null state can only end by timeout. Example: while waiting for task 5, a state reporting 6
    // gives OBCE, and a state reporting 4 keeps DALEJ.
    stan != null && stan.zadanie > zadanie -> Ruch.OBCE
    stan != null && stan.zadanie == zadanie && (stan.etap == "gra" || stan.etap == "blad") -> Ruch.KONIEC
    minelo >= NAJDLUZEJ_MS -> Ruch.ZA_DLUGO
    else -> Ruch.DALEJ
  }
}
