/*
 * Converts a list of key names into one Android key code plus a meta-state bitmask. Modifier names
 * OR their flags into the mask, and every other name is looked up in the fixed KODY table. A
 * result is returned only when exactly one known non-modifier key is present.
 */
package pl.fendavia.lacze

import android.view.KeyEvent

// Tłumaczy nazwy klawiszy skrótu (np. "ctrl", "c") na kod i stan meta KeyEvent.
object KlawiszeWeb {
    /**
     * Each modifier sets both the general flag and the left-side flag, so it matches a left-hand
     * key being held.
     */
    const val SHIFT = KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON
    const val ALT = KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON
    const val CTRL = KeyEvent.META_CTRL_LEFT_ON or KeyEvent.META_CTRL_ON

    class Skrot(val kod: Int, val meta: Int)

    private val KODY: Map<String, Int> = HashMap<String, Int>().apply {
        /**
         * This relies on KEYCODE_A..Z, KEYCODE_0..9 and KEYCODE_F1..F12 being consecutive in
         * KeyEvent; for example, "c" maps to KEYCODE_A + 2.
         */
        for (c in 'a'..'z') put("$c", KeyEvent.KEYCODE_A + (c - 'a'))
        for (n in '0'..'9') put("$n", KeyEvent.KEYCODE_0 + (n - '0'))
        for (i in 1..12) put("f$i", KeyEvent.KEYCODE_F1 + (i - 1))
        put("enter", KeyEvent.KEYCODE_ENTER); put("esc", KeyEvent.KEYCODE_ESCAPE)
        put("tab", KeyEvent.KEYCODE_TAB); put("space", KeyEvent.KEYCODE_SPACE)
        put("backspace", KeyEvent.KEYCODE_DEL); put("delete", KeyEvent.KEYCODE_FORWARD_DEL)
        put("insert", KeyEvent.KEYCODE_INSERT)
        put("up", KeyEvent.KEYCODE_DPAD_UP); put("down", KeyEvent.KEYCODE_DPAD_DOWN)
        put("left", KeyEvent.KEYCODE_DPAD_LEFT); put("right", KeyEvent.KEYCODE_DPAD_RIGHT)
        put("home", KeyEvent.KEYCODE_MOVE_HOME); put("end", KeyEvent.KEYCODE_MOVE_END)
        put("pgup", KeyEvent.KEYCODE_PAGE_UP); put("pgdn", KeyEvent.KEYCODE_PAGE_DOWN)
        put("comma", KeyEvent.KEYCODE_COMMA); put("period", KeyEvent.KEYCODE_PERIOD)
        put("slash", KeyEvent.KEYCODE_SLASH); put("semicolon", KeyEvent.KEYCODE_SEMICOLON)
        put("quote", KeyEvent.KEYCODE_APOSTROPHE); put("lbracket", KeyEvent.KEYCODE_LEFT_BRACKET)
        put("rbracket", KeyEvent.KEYCODE_RIGHT_BRACKET); put("backslash", KeyEvent.KEYCODE_BACKSLASH)
        put("backtick", KeyEvent.KEYCODE_GRAVE); put("equals", KeyEvent.KEYCODE_EQUALS)
        put("minus", KeyEvent.KEYCODE_MINUS); put("plus", KeyEvent.KEYCODE_PLUS)
    }

    // null, gdy skrót ma nieznany klawisz, więcej niż jeden zwykły klawisz albo same modyfikatory.
    fun skrot(k: List<String>): Skrot? {
        var meta = 0; var kod: Int? = null
        // Matching is exact and case-sensitive, so "Ctrl" or "A" makes the whole shortcut null.
        // Repeating a modifier changes nothing, because the flags are ORed.
        for (skl in k) when (skl) {
            "shift" -> meta = meta or SHIFT
            "ctrl" -> meta = meta or CTRL
            "alt" -> meta = meta or ALT
            else -> { if (kod != null) return null; kod = KODY[skl] ?: return null }
        }
        // Example: ["ctrl", "shift", "c"] gives KEYCODE_C with CTRL | SHIFT. ["ctrl"] alone, or an
        // empty list, leaves kod null and gives null.
        return kod?.let { Skrot(it, meta) }
    }
}
