/*
 * Picks an icon name for a notification by matching lowercase fragments of the message text, and
 * separately remembers the last error text with its uptime timestamp so a repeat of the same error
 * can be recognised. The two functions share no state: ikona is pure, while powtorka updates the
 * stored error on every error call, so each error should be passed to it exactly once.
 */
package pl.fendavia.natywna

import android.os.SystemClock

/**
 * Wybór ikony powiadomienia po treści komunikatu. Nieznany komunikat dostaje „check" (albo „circle-x",
 * gdy mówi o wyłączaniu lub anulowaniu).
 * Pamięta ostatni błąd, by rozpoznać, kiedy to samo zdarzy się po raz drugi.
 */
object Dymki {
    private var ostatniBlad = ""
    private var ostatniBladT = 0L

    /** Czy to ten sam błąd co poprzedni w ciągu 15 sekund — dla zwykłych komunikatów zawsze false. */
    fun powtorka(t: String, zly: Boolean): Boolean {
        // Ordinary messages neither match nor overwrite the stored error, so a normal message
        // between two identical errors does not hide the repeat.
        if (!zly) return false
        // Uptime since boot is not moved by wall-clock changes, so the 15 s window cannot jump.
        val teraz = SystemClock.uptimeMillis()
        // Same text at 0 and 14_999 ms gives true, but at 15_000 ms it gives false.
        val czas = t == ostatniBlad && teraz - ostatniBladT < 15_000
        // Stored even on a repeat, so the window slides: identical errors 10 s apart each count as
        // repeats of the one before.
        ostatniBlad = t
        ostatniBladT = teraz
        return czas
    }

    fun ikona(t: String, zly: Boolean): String {
        // Errors get circle-x whatever their text says.
        if (zly) return "circle-x"
        val k = t.lowercase()
        val zgas = "wyłącz" in k || "off" in k || "anul" in k
        // powiększacz i chwytanie mają osobne ikony dla wyłączenia
        if ("lupa" in k || "zoom" in k || "magnif" in k) return if (zgas) "search-x" else "zoom-in"
        if ("chwyt" in k || "grab" in k) return if (zgas) "hand" else "grab"
        // The first matching branch wins. "unlock" contains "lock", so unlock must be checked
        // before the lock branch. "Zoom off" already returned search-x above.
        return when {
            "odblok" in k || "unlock" in k -> "lock-open"
            "zablok" in k || "kłódk" in k || "lock" in k -> "lock"
            "skopiow" in k || "kopi" in k || "copied" in k || "copy" in k -> "copy"
            "wklej" in k || "paste" in k -> "clipboard"
            "wysł" in k || "wysył" in k || "sent" in k || "send" in k -> "send"
            "zapis" in k || "saved" in k || "pobran" in k -> "download"
            "dźwięk" in k || "głoś" in k || "sound" in k || "volume" in k -> "volume-2"
            "połącz" in k || "connect" in k -> "link"
            "korekt" in k || "correct" in k -> "spell-check"
            "pisani" in k || "klawiat" in k || "typing" in k || "keyboard" in k -> "keyboard"
            "zmieni" in k || "edit" in k -> "pencil"
            else -> if (zgas) "circle-x" else "check"
        }
    }
}
