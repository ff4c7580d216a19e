/*
 * Decides what the pill bar shows and does. Action ids are plain strings: "#" marks where the trio
 * goes, "@" ids are special actions and "k:" ids carry key slots. The side choices and the order
 * live in Opcje and are saved through it. pasek, ikona, napis and wlaczony feed the drawing, while
 * wykonaj, ustawBok and przesun respond to taps and reordering.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import pl.fendavia.lacze.KolejnoscPastylki
import pl.fendavia.lacze.Slot

/**
 * Akcje pastylek: kolejność, boki, ikony, napisy i wykonanie.
 */
object Reszta {
    const val BLOK = "#"
    const val KOLEJNOSC = "@kolejnosc"
    const val PRZYCISK = "k:"

    val ZNANE = listOf(
        "claude", "tv", "media", "@otworz", "power", "@rysuj",
        "schowek", "@pulpit", "@pusc", "@prezentacja", "@gry", "@zrzut", "wiecej",
    )

    var prowadz: ((Offset, Boolean, Long) -> Unit)? = null


    /**
     * This is ZNANE with "#" inserted after "media"; ZNANE never contains "#", so the block marker
     * is never treated as an action.
     */
    val DOMYSLNA = listOf(
        "claude", "tv", "media", "#",
        "@otworz", "power", "@rysuj", "schowek", "@pulpit", "@pusc", "@prezentacja", "@gry",
        "@zrzut", "wiecej",
    )

    val TRYBY = listOf("pisz", "mysz", "mow")

    /** Kolejność pastylek odczytana z zapisu. */
    fun czytaj(s: String?): List<String> = KolejnoscPastylki.czytaj(s, ZNANE, DOMYSLNA)

    var tasma by mutableStateOf(false)

    /** Claude jest niedostępny w profilu prostym. */
    fun dostepne(id: String): Boolean = id != "claude" || Pilot.profil != "prosty"

    /**
     * "wiecej" ignores the hidden list, so the settings pill always stays reachable.
     */
    fun dozwolone(id: String): Boolean =
        dostepne(id) && (id == "wiecej" || !Opcje.pastylkaUkryte.contains(id))

    /** Na boku może stać pisz, mow, znana akcja albo przycisk "k:". */
    fun mozeNaBok(id: String): Boolean =
        id == "pisz" || id == "mow" || id in ZNANE || (id.startsWith("k:") && id.length > 2)

    /** Id z ustawień, jeśli może stać na boku i jest dostępne, inaczej domyślne. */
    private fun bok(id: String, dom: String) =
        if (mozeNaBok(id) && (id.startsWith("k:") || id == "pisz" || id == "mow" || dostepne(id))) id else dom

    fun boki() = listOf(
        bok(Opcje.pastylkaLewa, "pisz"),
        bok(Opcje.pastylkaPrawa, "mow"),
    )

    /**
     * The order is always left side, mysz, right side.
     */
    fun trojka() = boki().let { listOf(it[0], "mysz", it[1]) }

    /** Pisz i mow, które nie stoją na żadnym boku. */
    fun wypchniete() = listOf("pisz", "mow").filterNot { it in boki() }

    fun ustawBok(ktory: Int, id: String) {
        if (!mozeNaBok(id)) return
        // ktory indexes a two-entry list, so only 0 (left) and 1 (right) are valid.
        val b = boki().toMutableList()
        if (b[ktory] == id) return
        // With sides pisz and mow, ustawBok(0, "mow") leaves mow on the left and pisz on the
        // right.
        val drugi = 1 - ktory
        if (b[drugi] == id) b[drugi] = b[ktory] // zamiana stron
        b[ktory] = id
        // Both sides are written and saved together, even when only one of them changed.
        Opcje.pastylkaLewa = b[0]
        Opcje.pastylkaPrawa = b[1]
        Opcje.zapisz("pastylkaLewa", b[0])
        Opcje.zapisz("pastylkaPrawa", b[1])
    }

    /** Przycisk "k:" jako slot z klawiszami rozdzielonymi "+". */
    fun slot(id: String) = Slot(id.removePrefix("k:").split("+"))

    /**
     * Pasek pastylek: "#" rozwija się w trójkę i wypchnięte, na końcu stoi przycisk kolejności.
     */
    fun pasek(): List<String> {
        // Ids standing on a side are dropped so they appear only inside the trio, and hidden or
        // unavailable ids drop too, while "#" always stays. For example, order [claude, #, tv]
        // with sides pisz and mow, nothing hidden, gives claude, pisz, mysz, mow, tv, @kolejnosc.
        val b = boki()
        return Opcje.pastylkaKolej
            .filter { it == "#" || (dozwolone(it) && it !in b) }
            .flatMap { if (it == "#") trojka() + wypchniete() else listOf(it) } + "@kolejnosc"
    }

    /**
     * Ids with no fixed icon ask Wyglad; a "k:" slot without an icon falls back to "square".
     */
    fun ikona(id: String): String = when (id) {
        "@otworz" -> "rocket"
        "mow" -> "mic"
        "mysz" -> "mouse-pointer"
        "okno" -> "square-x"
        "pisz" -> "keyboard"
        "@kolejnosc" -> "menu"
        "@rysuj" -> "palette"
        else -> if (id.startsWith("k:")) Wyglad.ikonaSlotu(slot(id)) ?: "square" else Wyglad.ikonaZakladki(id)
    }

    /**
     * "k:" ids are labelled with their slot name, and any other unknown id is shown as the id
     * itself.
     */
    fun napis(id: String): String = when (id) {
        "pisz" -> tr("Klawiatura", "Keyboard")
        "mysz" -> tr("Pilot", "Remote")
        "mow" -> tr("Dyktuj", "Dictate")
        "okno" -> tr("Zamknij", "Close")
        "@kolejnosc" -> tr("Kolejność", "Order")
        "claude" -> "Claude"
        "tv" -> "TV"
        "media" -> "Media"
        "power" -> "Boards"
        "schowek" -> tr("Schowek", "Clipboard")
        "@otworz" -> tr("Otwórz", "Open")
        "@pulpit" -> tr("Zdalny pulpit", "Remote desktop")
        "@pusc" -> "Bober Music"
        "@prezentacja" -> tr("Slajdy", "Slides")
        "@rysuj" -> tr("Rysuj", "Draw")
        "@gry" -> tr("Gry", "Games")
        "@zrzut" -> tr("Zrzut", "Screenshot")
        "wiecej" -> tr("Ustawienia", "Settings")
        else -> if (id.startsWith("k:")) slot(id).nazwa else id
    }

    /**
     * The three mode conditions exclude one another, so exactly one of pisz, mysz and mow is lit
     * at any time.
     */
    fun wlaczony(id: String): Boolean = when (id) {
        "pisz" -> Sterowanie.pisanie && !Sterowanie.dyktowanie
        "mow" -> Sterowanie.dyktowanie
        "mysz" -> !Sterowanie.pisanie && !Sterowanie.dyktowanie
        "okno" -> Opcje.pasekProgramu
        else -> false
    }

    fun wykonaj(id: String) {
        // An id that matches no branch and lacks the "k:" prefix does nothing.
        when (id) {
            "pisz", "mysz", "mow" -> Sterowanie.ustawTryb(id)
            "wiecej", "claude", "schowek", "media" -> Sterowanie.ekran = id
            "power" -> Sterowanie.narzedzie = "power"
            "okno" -> {
                // The program bar is flipped and saved at once.
                Opcje.pasekProgramu = !Opcje.pasekProgramu
                Opcje.zapisz("pasekProgramu", Opcje.pasekProgramu)
            }
            "tv" -> Tv.wlacz()
            "@kolejnosc" -> Ust.pokazKolejnosc()
            "@otworz", "@pulpit", "@gry", "@pusc", "@rysuj", "@zrzut", "@prezentacja" ->
                Sterowanie.wykonaj(Slot(listOf(id)), "pastylka")
            else -> if (id.startsWith("k:")) Sterowanie.wykonaj(slot(id), "pastylka")
        }
    }

    fun przesun(id: String, kierunek: Int): Boolean {
        val stara = Opcje.pastylkaKolej
        // The predicate passes only ids that are available and not on a side.
        val nowa = KolejnoscPastylki.przesun(stara, id, kierunek) { dostepne(it) && it !in boki() }
        // If the reordered list equals the old one, nothing is saved and the method reports false.
        if (nowa == stara) return false
        Opcje.zapiszPastylke(nowa)
        return true
    }

}
