/*
 * Routes keyboard input to the browser's nad object. Text passes straight through, a lone
 * navigation word triggers navigation, and any other combination becomes a key code with meta.
 */
package pl.fendavia.natywna

import pl.fendavia.lacze.KlawiszeWeb

class KlawCelPrzegladarki(private val tv: PrzegladarkaTv) : KlawCel {
    override fun tekst(t: String) { tv.nad?.tekst(t) }
    override fun klawisze(k: List<String>) {
        val slowo = k.singleOrNull()
        if (slowo != null) {
            when (slowo) {
                "browserforward" -> { tv.nad?.dalej(); return }
                "browserback"    -> { tv.nad?.wstecz(); return }
                "browserrefresh" -> { tv.nad?.odswiez(); return }
            }
        }
        // Combinations that KlawiszeWeb.skrot cannot map are dropped silently.
        val sk = KlawiszeWeb.skrot(k) ?: return
        tv.nad?.klawisz(sk.kod, sk.meta)
    }
    override fun schowaj() { tv.klaw = false }
}
