/*
 * Wyglad is a stateless singleton that holds shared corner shapes and icon size, and turns button
 * labels, slot key lists, tab ids, settings-section ids and TV service ids into Lucide icon names,
 * or into short text glyphs when no icon fits. Text lookups pass the label through poPolsku and
 * then check the NAPIS map, with a few prefix fallbacks. Slot lookups first handle special "@"
 * commands by the first entry of k, then fall back to the SLOT map by id or by a lone key. Several
 * results read Opcje, Sterowanie or Makra at call time, so the same slot can get a different icon
 * after those change. Callers that get null for an icon can use znakSlotu or napisSlotu for text
 * instead.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import pl.fendavia.lacze.Klawisze
import pl.fendavia.lacze.Makra
import pl.fendavia.lacze.Slot
import pl.fendavia.lacze.TvDane
import pl.fendavia.lacze.TvSloty

/** Wspólne kształty, rozmiar ikon i dobór ikon Lucide do napisów, slotów i zakładek. */
object Wyglad {
    /**
     * Small rounding for compact elements; the fixed 18 dp radius does not scale with the
     * element's size.
     */
    val R_MALY = RoundedCornerShape(18.dp)
    /**
     * Larger fixed rounding of 28 dp for bigger surfaces.
     */
    val R_DUZY = RoundedCornerShape(28.dp)
    /**
     * The Int overload of RoundedCornerShape takes a percentage, so 50 rounds every corner by half
     * the shorter side and gives a pill or circle shape at any size.
     */
    val R_PELNY = RoundedCornerShape(50)
    /**
     * Shared icon edge length, so icons from every lookup below render at the same size.
     */
    val IKONA = 20.dp

    /** Mapa etykiet przycisków (PL) na nazwy ikon Lucide. */
    private val NAPIS = mapOf(
        "⌫" to "delete",
        "▲" to "chevron-up", "▼" to "chevron-down", "◀" to "chevron-left", "▶" to "chevron-right",
        "←" to "arrow-left", "→" to "arrow-right",
        "−" to "minus", "+" to "plus", "⏯" to "play", "🔇" to "volume-x", "⇅" to "arrow-up-down",
        "?" to "circle-help", "← Wstecz" to "arrow-left", "Ciszej" to "volume-1",
        "Głośniej" to "volume-2", "Wycisz" to "volume-x", "Home" to "house",
        "Wstecz" to "arrow-left", "Na komp." to "monitor-down", "Na tel." to "smartphone",
        "Plik na komp." to "upload", "Plik na tel." to "file-down",
        "Claude na wierzch" to "message-square", "Otwórz kartę Claude" to "message-square",
        "Otwórz Ustawienia" to "settings", "Ustawienia TV" to "settings",
        "Ustaw." to "settings", "Pauza / gra" to "play", "Suwaki" to "sliders-horizontal",
        "Tryb TV" to "tv-minimal", "Komputer" to "monitor",
        "Pisz" to "keyboard", "Adres" to "globe", "Szukaj" to "search", "Szukaj w sieci" to "search",
        "Wybierz serwisy w zakładkach" to "layout-grid", "Serwisy" to "layout-grid",
        "Zablokuj komputer" to "lock", "Uśpij komputer" to "moon",
        "Wyłącz komputer (po 30 s)" to "power", "Anuluj wyłączanie" to "x", "Anuluj" to "x", "Zamknij" to "x",
        "Schowaj" to "chevron-down", "Restart pilota" to "rotate-ccw", "Restart Claude" to "rotate-ccw",
        "Commit + PR + Merge" to "rocket", "Pamięć" to "brain", "Scal" to "send",
        "Cofnij" to "undo-2", "Enter" to "corner-down-left",
        "Kopiuj" to "copy", "Kopiuj na telefon" to "smartphone",
        "Wklej" to "clipboard", "Wklej z telefonu" to "clipboard",
        "Na komputerze" to "monitor-down",
        "Odśwież" to "refresh-cw", "Pobierz" to "download", "Otwórz pobrany plik" to "folder-open",
        "Plik z komputera" to "file-down", "Wyślij do komputera" to "monitor-down",
        "Wyślij na komputer" to "monitor-down", "Wyślij plik na komputer" to "upload",
        "Wyślij" to "send", "Wyczyść" to "trash-2", "Zrzut na tel." to "camera",
        "Skanuj kod QR" to "camera",
        "Rozłącz" to "x", "Delete" to "delete", "Tab" to "arrow-right", "Zeruj" to "rotate-ccw",
        "Przywróć domyślne przyciski" to "rotate-ccw",
        "Zacznij od nowa (skasuj dane appki)" to "trash-2",
        "Netflix" to "play", "Start" to "play", "Otwórz" to "play",
        "Paruj" to "link", "Wyślij kod" to "send", "Sprawdź kod" to "check", "Wyjdź" to "x",
        "Pilot" to "mouse-pointer", "WWW" to "globe",
        "Tak, połącz" to "check", "Usuń" to "trash-2", "Zapomnij Mi Boxa" to "trash-2"
    )

    /** Mapa id slotu albo pojedynczego klawisza na nazwę ikony Lucide. */
    private val SLOT = mapOf(
        "enter" to "corner-down-left", "esc" to "x", "ctrl+c" to "copy",
        "ctrl+v" to "clipboard-paste", "backspace" to "delete", "ctrl+z" to "undo-2",
        "@autokor" to "spell-check", "@autoPisz" to "text-cursor",
        "@kopiuj" to "smartphone",
        "@pisanie" to "keyboard",
        "@notatnik" to "notebook-pen",
        "@wyczyscPole" to "eraser",
        "@rysuj" to "palette",
        "@prezentacja" to "presentation",
        "@odswiez" to "refresh-cw", "@podglad" to "eye", "@zrzut" to "camera",
        "@doKomp" to "monitor-down", "@chwyc" to "mouse-pointer-click",
        "@otworz" to "rocket", "@www" to "globe", "@pulpit" to "monitor",
        "@ekranTv" to "cast", "@rzutnik" to "projector", "@skoda" to "audio-lines",
        "@obrazTv" to "airplay", "@gandalf" to "wand-sparkles", "@fps" to "crosshair", "@taskmgr" to "activity",
        "@pokazPulpit" to "layout-dashboard", "@tv" to "tv-minimal", "@plikNaTel" to "file-down",
        "@plikNaKomp" to "upload", "@zablokuj" to "user-lock", "@uspij" to "moon",
        "@sen" to "timer", "@stop" to "octagon-x", "@pogoda" to "cloud-sun",
        "@zasoby" to "gauge", "@limity" to "chart-column", "@wyjscie" to "speaker",
        "@przegladarkaTv" to "airplay", "@gry" to "gamepad-2", "@gra" to "rabbit",
        "@num" to "calculator", "@bober" to "sparkles", "@hamster" to "frown",
        "@spiew" to "audio-lines",
        "@narz+game" to "gamepad-2", "@narz+num" to "calculator", "@narz+bober" to "sparkles",
        "@narz+power" to "layout-grid", "@power" to "layout-grid",
        "@suwak+vol" to "volume-2", "@suwak+bri" to "sun", "@suwak+warm" to "sun-moon",
        "@suwak+tsz" to "type", "@suwak+scroll" to "arrow-up-down",
        "@ekran+pilot" to "mouse-pointer", "@ekran+media" to "clapperboard",
        "@ekran+claude" to "message-square", "@ekran+schowek" to "clipboard",
        "@ekran+wiecej" to "settings",
        "playpause" to "play", "next" to "skip-forward", "prev" to "skip-back",
        "volup" to "volume-2", "voldown" to "volume-1", "volmute" to "volume-x",
        "browserrefresh" to "refresh-cw", "browserback" to "arrow-left", "delete" to "trash-2",
        "up" to "arrow-up", "down" to "arrow-down", "left" to "arrow-left", "right" to "arrow-right",
        "ctrl+x" to "scissors", "ctrl+y" to "rotate-cw",
        "ctrl+s" to "download", "ctrl+f" to "search", "ctrl+w" to "circle-x",
        "alt+f4" to "square-x", "ctrl+t" to "plus", "alt+tab" to "arrow-left-right",
        "win+d" to "layout-dashboard", "win+e" to "folder-open", "f5" to "refresh-cw",
        "pgup" to "chevron-up", "pgdn" to "chevron-down", "ctrl+a" to "text-select",
        "@ekran+tv" to "tv-minimal"
    )

    /** Ikona sekcji Ustawień (nazwa Lucide). */
    fun ikonaSekcji(id: String) = when (id) {
        "telefon" -> "smartphone"; "polaczenie" -> "link"; "wyglad" -> "palette"
        "pisanie" -> "keyboard"; "o" -> "info"; "tv" -> "tv-minimal"; "pad" -> "mouse-pointer"
        "kopia" -> "file-down"; "media" -> "clapperboard"; "pomoc" -> "circle-help"
        "proby" -> "flask-conical"; "zglos" -> "bug"
        "komputer" -> "power"
        "przyciski" -> "layout-grid"
        else -> "settings"
    }

    /** Ikona znanego napisu (po polsku) albo null, gdy go nie ma w mapie. */
    fun ikonaNapisu(napis0: String): String? {
        // The exact lookup runs on the poPolsku result, not on the raw argument, so NAPIS keys
        // must match that converted form.
        val pl = poPolsku(napis0)
        // An exact map hit wins and returns at once, so the prefix checks below only see labels
        // that have no exact entry.
        NAPIS[pl]?.let { return it }
        // Napisy z doklejoną zmienną częścią rozpoznawane po początku
        if (pl.startsWith("Zapomnij")) return "trash-2"
        // A label that starts with this text and continues with any suffix gets the globe icon.
        if (pl.startsWith("Mi Box bez komputera")) return "globe"
        // An unknown label gives null, which samaIkona treats as "cannot be shown as an icon
        // alone".
        return null
    }

    /** Czy krótki napis (do 2 znaków) można zastąpić samą ikoną. */
    fun samaIkona(napis: String): Boolean = napis.length <= 2 && ikonaNapisu(napis) != null

    /**
     * Nazwa ikony Lucide dla slotu albo null, gdy żadna nie pasuje.
     *
     * Najpierw rozpoznaje polecenia specjalne po pierwszym kluczu (część także po drugim),
     * potem szuka w mapie SLOT po id slotu, a dla slotu z jednym klawiszem po tym klawiszu.
     */
    fun ikonaSlotu(s: Slot): String? {
        // An empty k returns null before any lookup. Otherwise the first entry picks the branch,
        // and later entries only matter for @tvk, @tvx, @makro and @tvapp.
        val kind = s.k.firstOrNull() ?: return null
        when (kind) {
            "@klodka" -> return if (Opcje.klodka) "lock" else "lock-open"
            // Klawisze pilota TV
            "@tvk" -> return when (s.k.getOrNull(1)) {
                "BACK" -> "arrow-left"; "HOME" -> "house"; "VOLUMEUP" -> "volume-2"; "VOLUMEDOWN" -> "volume-1"
                "MUTE" -> "volume-x"; "UP" -> "chevron-up"; "DOWN" -> "chevron-down"; "LEFT" -> "chevron-left"
                "RIGHT" -> "chevron-right"; "ENTER" -> "check"
                else -> null
            }
            // Dodatkowe polecenia TV
            "@tvx" -> return when (s.k.getOrNull(1)) {
                "www" -> "globe"
                "przTv" -> "globe"
                "pisz" -> "keyboard"
                "przDol" -> "arrow-down"
                "przGora" -> "arrow-up"
                "zasil" -> "power"
                "graj" -> "graj-pauza"
                else -> null
            }
            "@chwytPalec" -> return if (Opcje.chwyt) "grab" else "hand"
            "@lupa" -> return if (Opcje.lupa) "zoom-in" else "search-x"
            "@pusc" -> return "search"
            "@pokazPulpit" -> return "minimize-2"
            "@odtwarzacz" -> return "music"
            "@bober" -> return "bober-logo"
            "@kciuk" -> return "thumbs-up"
            // Makro z własną ikoną albo domyślna różdżka
            "@makro" -> return Makra.znajdz(s.k.getOrNull(1))?.ikona ?: "wand-sparkles"
            "@scena" -> return "star"
            "@tvapp" -> return ikonaSerwisuTv(s.k.getOrNull(1))
        }
        // Reached only when the first entry matches none of the commands above, because the when
        // has no else and every listed branch returns. The slot id is tried first, and the first
        // key is tried only when k has exactly one entry. For example, k = ["f5"] with an unmapped
        // id gives "refresh-cw", while k = ["ctrl", "c"] with an unmapped id gives null, because
        // "ctrl" is not looked up alone.
        return (SLOT[s.id] ?: if (s.k.size == 1) SLOT[kind] else null)
    }

    /**
     * Krótki znak na przycisku bez ikony: znak serwisu TV, skrót klawisza z modyfikatorami,
     * sam modyfikator albo dwa pierwsze znaki etykiety.
     */
    fun znakSlotu(s: Slot): String {
        // TV service slots skip the key logic entirely. A missing second entry becomes an empty
        // string, which matches no APKI id and falls back to the first two characters of nazwa.
        if (s.k.firstOrNull() == "@tvapp") return znakSerwisu(s.k.getOrNull(1).orEmpty(), s.nazwa)
        // MODY has two uses here: it excludes modifiers when finding the main key, and it finds
        // the lone modifier when there is no main key.
        val mody = Klawisze.MODY
        // Ostatni zwykły klawisz: nie modyfikator i nie polecenie "@"
        val badel = s.k.lastOrNull { it !in mody && !it.startsWith("@") }
        // No ordinary key means k holds only modifiers, only "@" commands, or nothing at all.
        if (badel == null) {
            // Only the first modifier in k is shown. Shift always gets the ⇧ glyph, and any other
            // modifier uses its NAPISY entry, or its raw name if it has none.
            s.k.firstOrNull { it in mody }?.let { mod ->
                return if (mod == "shift") "⇧" else (Klawisze.NAPISY[mod] ?: mod)
            }
            // Without even a modifier, the glyph is the first two characters of l when l is
            // non-null, and of nazwa otherwise.
            return (s.l ?: s.nazwa).take(2)
        }
        // The modifier prefix is built in a fixed order of ctrl, shift, alt, win, whatever their
        // order in k. Only these four literal names add a symbol.
        val sb = StringBuilder()
        if ("ctrl" in s.k) sb.append("^")
        if ("shift" in s.k) sb.append("⇧")
        if ("alt" in s.k) sb.append("⌥")
        if ("win" in s.k) sb.append("⊞")
        // For example, k = ["shift", "ctrl", "t"] gives "^⇧" followed by the short form of "t",
        // which is "^⇧t" when NAPISY has no entry for "t".
        return sb.append(znakSlotuKrotko(badel)).toString()
    }

    /** Krótki zapis pojedynczego klawisza, najwyżej 4 znaki. */
    private fun znakSlotuKrotko(badel: String): String {
        // The NAPISY display name is used for the length and "Num " rules below, but the fixed
        // cases in the when return their own text before it matters.
        var krotki = Klawisze.NAPISY[badel] ?: badel
        when (badel) {
            "delete" -> return "Del"; "insert" -> return "Ins"; "capslock" -> return "Caps"
            "end" -> return "End"; "home" -> return "Home"; "rwin" -> return "Win"
            "space" -> return "␣"
            "printscreen" -> return "PrtSc"
            "backspace" -> return "⌫"
        }
        // Klawisze bloku numerycznego: "Num 1" -> "N1"
        if (krotki.startsWith("Num ")) return "N" + krotki.removePrefix("Num ")
        // Anything else is cut to four characters. For example, a key with no NAPISY entry named
        // "escape" would show as "esca".
        return krotki.take(4)
    }

    /** Ikona Lucide zakładki po jej id; nieznane polecenie "@" bierze ikonę slotu. */
    fun ikonaZakladki(id: String): String = when (id) {
        "pilot" -> if (Sterowanie.dyktowanie) "mic" else "mouse-pointer"
        "power" -> "layout-grid"
        "media" -> "clapperboard"
        "tv" -> "tv-minimal"
        "claude" -> "message-square"
        "schowek" -> "clipboard"
        "wiecej" -> "settings"
        else -> if (id.startsWith("@")) (ikonaSlotu(Slot(listOf(id))) ?: "square") else "layout-grid"
    }

    /** Ikona płytki po jej napisie (przyciski odtwarzania). */
    fun ikonaPlytki(napis0: String): String? = ikonaPlytkiPl(poPolsku(napis0))

    /**
     * Branches are tried top to bottom and the first match wins, so the "−" and "+" prefix tests
     * shadow every later case for labels that start with those signs.
     */
    private fun ikonaPlytkiPl(etyk: String): String? = when {
        // Długi skok (60 s albo 5 s bez 10) to przewijanie, krótki to obrót
        etyk.startsWith("−") -> if ("60" in etyk || ("5 s" in etyk && "10" !in etyk)) "rewind" else "rotate-ccw"
        // Tracing the rule: "+60 s" contains "60" and gives fast-forward, "+5 s" contains "5 s"
        // without "10" and also gives fast-forward, and "+10 s" fails both tests and gives
        // rotate-cw.
        etyk.startsWith("+") -> if ("60" in etyk || ("5 s" in etyk && "10" !in etyk)) "fast-forward" else "rotate-cw"
        // Only these two exact labels match here. Pause gets the pause icon, and play gets the
        // play icon.
        etyk == "Pauza" || etyk == "Graj" -> if (etyk == "Pauza") "pause" else "play"
        // This needs an exact match, unlike the two substring tests that follow, which match
        // "Napisy" or "Audio" anywhere in the label.
        etyk == "Wycisz" -> "volume-x"
        "Napisy" in etyk -> "captions"
        "Audio" in etyk -> "audio-lines"
        // The remaining checks are exact, case-sensitive comparisons, except for the "Następn"
        // prefix, which accepts any ending.
        etyk == "Wróć" -> "arrow-left"
        etyk == "Intro" -> "chevrons-right"
        // Both the prefix form and the abbreviated "Nast." map to the same skip-forward icon.
        etyk.startsWith("Następn") || etyk == "Nast." -> "skip-forward"
        etyk == "Poprz." -> "skip-back"
        etyk == "Cofnij" -> "rotate-ccw"
        // Any label not matched above gives null, so the caller has to fall back to text.
        etyk == "Dalej" -> "rotate-cw"
        else -> null
    }

    /** Czy przyciski mają pokazywać same ikony, bez napisów. */
    val bezNapisow get() = Opcje.ksztalt == "czysty" || Opcje.napisy == "nie"

    /** Ikona Lucide serwisu TV po jego id albo null. */
    fun ikonaSerwisuTv(id: String?): String? = when (id) {
        "netflix" -> "clapperboard"
        "youtube" -> "youtube"
        "prime" -> "box"
        "disney" -> "sparkles"
        "appletv" -> "tv"
        "spotify" -> "music"
        "hbomax" -> "film"
        "applemusic" -> "headphones"
        else -> null
    }

    /**
     * Napis na przycisku. Slot TV bez własnej etykiety dostaje nazwę tłumaczoną przez [tr],
     * pozostałe sloty zwracają nazwę bez zmian.
     */
    fun napisSlotu(s: Slot): String {
        // Every path returns either nazwa unchanged or the result of tr on nazwa and an English
        // string. The other fields never appear in the result.
        val nazwa = s.nazwa
        // A non-null l stops translation, and nazwa is returned unchanged.
        if (s.l != null) return nazwa
        // Slots that TvSloty.jestTv does not accept are never passed to tr.
        if (!TvSloty.jestTv(s)) return nazwa
        // Only these exact Polish names are passed to tr together with their English counterpart.
        // Any other TV slot name is returned as is.
        return when (nazwa) {
            "Wstecz" -> tr(nazwa, "Back")
            "Wycisz" -> tr(nazwa, "Mute")
            "Wyłącz" -> tr(nazwa, "Power off")
            "Przeglądarka z telefonu" -> tr(nazwa, "Browser from phone")
            "Dół" -> tr(nazwa, "Down")
            "Góra" -> tr(nazwa, "Up")
            "Lewo" -> tr(nazwa, "Left")
            "Pisz" -> tr(nazwa, "Type")
            "Niżej" -> tr(nazwa, "Scroll down")
            "Pauza" -> tr(nazwa, "Pause")
            "Prawo" -> tr(nazwa, "Right")
            "Start" -> tr(nazwa, "Home")
            "Wyżej" -> tr(nazwa, "Scroll up")
            "Głośniej" -> tr(nazwa, "Louder")
            "Ciszej" -> tr(nazwa, "Quieter")
            else -> nazwa
        }
    }

    /** Krótki znak płytki serwisu TV: znak z danych aplikacji albo dwa pierwsze znaki nazwy. */
    fun znakSerwisu(id: String, nazwa: String): String =
        TvDane.APKI.firstOrNull { it.id == id }?.znak ?: if (id == "amazonmusic") "A" else nazwa.take(2)
}
