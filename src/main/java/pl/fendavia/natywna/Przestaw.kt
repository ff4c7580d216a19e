/*
 * Holds the shared drag state for rearranging cards. start reads the active set's grid offset and
 * field mapper from the per-set maps and snapshots the neighbour fields. cel is then called on
 * each move to update the card position, the trash overlap and the nearest target. start must run
 * before cel so that pola, siatka and z match the lifted card. The Compose-observed fields drive
 * the drag UI.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

import pl.fendavia.lacze.Uklad

/** Przestawianie kart: przeciąganie między sąsiadami i upuszczanie do kosza. */
object Przestaw {
    const val OKNO_MS = 800L
    /** Czas przytrzymania (ms). */
    const val TRZYMAJ_MS = 300L
    /** Dopuszczalny ruch palca (dp) podczas przytrzymania. */
    const val TRZYMAJ_RUCH_DP = 12f

    /** Indeks, z którego podniesiono kartę. */
    var z by mutableStateOf<Int?>(null)
    /** Indeks gdzie zrzucamy. null = brak celu. */
    var na by mutableStateOf<Int?>(null)
    /** Czy karta wisi nad koszem. */
    var naKoszu by mutableStateOf(false)
    /** Lewy górny róg przeciąganej karty. */
    var gdzie by mutableStateOf(Offset.Zero)
    /** Rozmiar podniesionej karty. */
    var rozmiar by mutableStateOf(Size.Zero)
    /** Położenie siatki na ekranie; środek karty liczony względem niego. */
    var siatka: Offset = Offset.Zero
    /** Pola sąsiadów. Liczone raz przy starcie podnoszenia. */
    var pola: List<Rect?> = emptyList()
    /** Aktywny zestaw — siatka i polePx brane z map po kluczZ(zestaw). */
    var zestaw: Zestaw? by mutableStateOf(null)
    /** Położenie siatki na ekranie per zestaw. */
    val siatki = HashMap<String, Offset>()
    /** Pole ekranowe miejsca per zestaw. */
    val polaPx = HashMap<String, (Uklad.Miejsce) -> Rect>()
    /** Ramki ekranowe po kluczu. */
    val ramki = HashMap<String, Rect>()
    var polePx: ((Uklad.Miejsce) -> Rect)? = null
    /** Pudełko kosza (ekranowe). */
    var kosz by mutableStateOf(Rect.Zero)

    /** Flaga: trwa przewijanie. */
    @Volatile var przewija = false

    /** Flaga: aktywny suwak. */
    @Volatile var suwak = false

    var napis by mutableStateOf("")

    var zrzutNr by mutableStateOf(0)
    var zrzutKlucz by mutableStateOf<String?>(null)
    var zrzutZ: Offset = Offset.Zero

    fun start(i: Int, pisze: Boolean, zs: Zestaw? = null) {
        zestaw = zs
        // A set with no registered entry keeps the previous siatka and polePx instead of resetting
        // them.
        siatka = siatki[kluczZ(zs)] ?: siatka
        polePx = polaPx[kluczZ(zs)] ?: polePx
        val uklad = ukladZ(zs); val pp = polePx
        // No polePx → no neighbour fields (null entries).
        pola = uklad.lista(pisze).indices.map { k ->
            if (pp == null) null
            else uklad.podglad(i, k, pisze)?.miejsca?.get(i)?.let(pp)
        }
        kosz = Rect.Zero; naKoszu = false
        // Both start at the lifted index, so moving back over the start field later does not count
        // as a new target.
        na = i; z = i
    }

    /** Przesuwa kartę na lewyGorny i wybiera najbliższe pole jako cel
     *  (null nad koszem albo gdy pole jest za daleko). */
    fun cel(lewyGorny: Offset) {
        gdzie = lewyGorny
        // Centre of the dragged card, shifted by siatka so it is measured relative to the grid.
        val srodek = Rect(lewyGorny, rozmiar).center - siatka

        naKoszu = kosz.overlaps(Rect(lewyGorny, rozmiar))
        var na: Int? = null
        var naD = Float.MAX_VALUE; var naCo = Float.MAX_VALUE
        // Najbliższe pole wygrywa; remis rozstrzyga odległość od środka pola.
        // Nad koszem brak celu.
        if (!naKoszu) for ((k, q) in pola.withIndex()) q?.let { pol ->
            val dx = maxOf(pol.left - srodek.x, 0f, srodek.x - pol.right)
            val dy = maxOf(pol.top - srodek.y, 0f, srodek.y - pol.bottom)
            val d = dx * dx + dy * dy
            val e = (pol.center - srodek).getDistanceSquared()
            if (d < naD || (d == naD && e < naCo)) { naD = d; naCo = e; na = k }
        }
        // Dalej niż wysokość karty — brak celu.
        if (naD > rozmiar.height * rozmiar.height) na = null
        // The local na shadows the state property, so the state write and the vibration happen
        // only when the target actually changes.
        if (na != this.na) {
            this.na = na
            // wibruj tylko przy nowym celu — powrót na pole startowe milczy
            if (na != null && na != z) Sterowanie.wibruj(8)
        }
    }

}
