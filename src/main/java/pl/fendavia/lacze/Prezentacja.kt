/*
 * Presentation-mode helpers with no Android in their signatures: the laser and mode frames sent
 * over the drawing channel, the pen palette and thicknesses offered in the presentation settings,
 * the split of the speaker notes into slides, and Wcisniecie, which turns the phone's rotation
 * matrices into a point on the laptop screen in 0..SKALA units. A press anchors at the first
 * fresh matrix; from then on the turn of the phone's top edge, left-right and up-down, moves the
 * point, and czulosc degrees of turn sweep the whole screen width.
 */
package pl.fendavia.lacze

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.roundToInt

/** Tryb prezentacji: ramki lasera, paleta pisaka i notatki podzielone na slajdy. */
object Prezentacja {

    /** Pisak: pozycje w Rysunek.KOLORY (czerwony, zolty, zielony, niebieski). */
    val PISAK_KOLORY = intArrayOf(1, 3, 4, 5)

    /** Pisak: grubosci w tysiecznych krotszego boku ekranu. */
    val PISAK_GRUBOSCI = intArrayOf(4, 8, 14)

    /** Separator slajdow w notatkach: trzy kreski w osobnej linii. */
    private val SLAJD = Regex("(?m)^[ \\t]*---[ \\t]*$")

    /** Ramka punktu lasera (0..SKALA w obu osiach); {"l":0} gasi laser. */
    fun ramkaLaser(x: Int, y: Int) =
        """{"l":[${x.coerceIn(0, Rysunek.SKALA)},${y.coerceIn(0, Rysunek.SKALA)}]}"""

    /** Ramka trybu: stol rysuje na pulpicie jak na prezentacji (kreski znikaja po slajdzie). */
    fun ramkaTryb(prez: Boolean) = if (prez) """{"m":"prez"}""" else """{"m":"rysuj"}"""

    /** Notatki pociete na slajdy po liniach "---". Pusty tekst to jeden pusty slajd. */
    private fun slajdy(notatki: String) = notatki.split(SLAJD)

    /** Liczba slajdow w notatkach. */
    fun ileSlajdow(notatki: String) = slajdy(notatki).size

    /** Czesc notatek dla slajdu [nr] (od 1), przycieta; poza zakresem — pusty tekst. */
    fun dlaSlajdu(notatki: String, nr: Int): String =
        slajdy(notatki).getOrNull(nr - 1)?.trim() ?: ""

    /**
     * Jedno wcisniecie klawisza lasera. [szer] x [wys] to ekran laptopa, [odNs] chwila wcisniecia
     * (elapsedRealtimeNanos), [skad] punkt startu (null = srodek ekranu). Czulosc, w stopniach na
     * cala szerokosc ekranu, podaje kazdy odczyt.
     */
    class Wcisniecie(szer: Int, wys: Int, private val odNs: Long, skad: IntArray?) {
        /** Punkt startu w jednostkach 0..SKALA. */
        val start: IntArray = skad?.copyOf() ?: intArrayOf(Rysunek.SKALA / 2, Rysunek.SKALA / 2)

        /** Proporcja ekranu: ten sam kat przesuwa tyle samo pikseli w pionie co w poziomie. */
        private val proporcja = if (szer > 0 && wys > 0) szer.toFloat() / wys else 16f / 9f

        @Volatile private var kotwica: FloatArray? = null
        private var kotwicaKier = 0f
        private var kotwicaWys = 0f

        /** Kotwica z gotowej macierzy obrotu 3x3 (najswiezsza probka sprzed wcisniecia). */
        fun ustawStart(macierz: FloatArray) {
            if (macierz.size < 9) return
            kotwicaKier = kierunek(macierz); kotwicaWys = wysokosc(macierz)
            kotwica = macierz.copyOf(9)
        }

        /**
         * Punkt dla macierzy [macierz] z chwili [czasNs]. Probka sprzed wcisniecia — null; pierwsza
         * probka bez kotwicy staje sie kotwica i daje punkt startu.
         */
        fun odczyt(macierz: FloatArray, czasNs: Long, czulosc: Int): IntArray? {
            if (macierz.size < 9) return null
            if (kotwica == null) {
                if (czasNs < odNs) return null
                ustawStart(macierz)
                return start.copyOf()
            }
            val st = czulosc.coerceIn(1, 180).toFloat()
            // Roznica kierunku zawinieta do -180..180, zeby przejscie przez polnoc nie skakalo.
            var dKier = kierunek(macierz) - kotwicaKier
            if (dKier > 180f) dKier -= 360f
            if (dKier < -180f) dKier += 360f
            val dWys = wysokosc(macierz) - kotwicaWys
            // Obrot w prawo (kierunek rosnie) -> w prawo; gora telefonu w gore -> w gore ekranu.
            val x = start[0] + dKier / st * Rysunek.SKALA
            val y = start[1] - dWys / st * Rysunek.SKALA * proporcja
            if (!x.isFinite() || !y.isFinite()) return null
            return intArrayOf(x.roundToInt().coerceIn(0, Rysunek.SKALA), y.roundToInt().coerceIn(0, Rysunek.SKALA))
        }

        // Gorna krawedz telefonu (os y urzadzenia) w ukladzie swiata to druga kolumna macierzy.
        private fun kierunek(m: FloatArray) = (atan2(m[1], m[4]) * 180.0 / PI).toFloat()

        private fun wysokosc(m: FloatArray) = (asin(m[7].coerceIn(-1f, 1f)) * 180.0 / PI).toFloat()
    }
}
