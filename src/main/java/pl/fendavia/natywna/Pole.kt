/*
 * The typing field's state. wartosc is what the phone field shows; baza and bazaKur are what the
 * computer's field is taken to hold after every step sent so far. zmiana turns each edit into
 * steps (Lustro.zaznaczenie, Roznica.licz, Edycja.zRoznicy) that are added to one open
 * PaczkaEdycji, sent through Pilot.wyslijEdycje; a change of the selection alone becomes a Cel,
 * sent through Pilot.wyslijKursor, which may still be moved until Pilot takes it. Mirror replies
 * (zLustra) wait in czeka until the sends are quiet and are then laid over the field
 * (nalozJesliCisza). Everything except stanZWatku and kursorWprost runs on the main thread.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import pl.fendavia.lacze.Edycja
import pl.fendavia.lacze.KursorPola
import pl.fendavia.lacze.Lustro
import pl.fendavia.lacze.PaczkaEdycji
import pl.fendavia.lacze.Roznica

/** Pole pisania: tekst w telefonie, jego obraz na komputerze i lustro pola komputera. */
object Pole {
    /** Co pokazuje pole w telefonie. */
    var wartosc by mutableStateOf(TextFieldValue())
        private set
    /** "pole", "haslo", "brak" (komputer nie ma pola) albo "" (nie wiadomo). */
    var stanPola by mutableStateOf("")
        private set
    /** Podgląd hasła zamiast kropek. */
    var pokazHaslo by mutableStateOf(false)
    /** Ostatni układ tekstu pola; ZaznPola bierze z niego krople i menu. */
    var uklad: TextLayoutResult? = null
    /** Czy komputer zna lustro pola: null = jeszcze nie wiadomo, false = nie zna. */
    @Volatile var lustro: Boolean? = null
    /** Czy komputer ustawia kursor wprost (null = jeszcze nie wiadomo). */
    @Volatile var kursorWprost: Boolean? = null
    /** Ostatni stan pola podany przez komputer. */
    @Volatile var stanKomp: Lustro.Odp.Pole? = null
        private set

    // Tekst, kursor i zaznaczenie pola komputera po wszystkich wysłanych krokach.
    private var baza = ""
    private var bazaKur = 0
    private var bazaZazn: Pair<Int, Int>? = null
    private var paczka: PaczkaEdycji? = null
    private var cel: Cel? = null
    // Stan z lustra czekający na ciszę i chwila, w której przyszedł.
    private var czeka: Lustro.Odp.Pole? = null
    private var czekaOd = 0L

    /**
     * Cel kursora w tekście [t]: zaznaczenie od a do b. k0 i z0 to kursor i zaznaczenie komputera
     * przed ruchem. Dopóki Pilot go nie zabierze, kolejne ruchy przestawiają ten sam cel.
     */
    class Cel(val t: String, val k0: Int, val z0: Pair<Int, Int>?, private var a: Int, private var b: Int) {
        private var zabrany = false

        @Synchronized
        fun przestaw(t: String, a: Int, b: Int): Boolean {
            if (zabrany || t != this.t) return false
            this.a = a; this.b = b
            return true
        }

        /** Zamyka cel i zwraca zaznaczenie (a, b), do którego ma dojść kursor. */
        @Synchronized
        fun zabierz(): Pair<Int, Int> { zabrany = true; return a to b }
    }

    /** Nowa wartość pola: różnica tekstu idzie na komputer krokami, sam ruch zaznaczenia celem kursora. */
    fun zmiana(v: TextFieldValue) {
        val stara = wartosc
        wartosc = v
        if (v.text == stara.text) {
            if (v.selection != stara.selection) kursor(v)
            return
        }
        // Odpowiedź lustra sprzed tej zmiany jest już nieaktualna.
        Pilot.lustroCisza()
        var poprz = baza
        var kur = bazaKur
        val kroki = ArrayList<Edycja.Krok>()
        // Zaznaczenie na komputerze znika pierwsze (jeden Backspace), różnica liczy się od reszty.
        bazaZazn?.let { (a, b) ->
            val po = Lustro.zaznaczenie(poprz, a, b, v.text, v.selection.min, v.selection.max)
            kroki += po.kroki
            poprz = po.poprz
            kur = po.kur
        }
        val (roznica, nowyKur) = Roznica.licz(poprz, kur, v.text, v.selection.end)
        kroki += Edycja.zRoznicy(roznica)
        baza = v.text
        bazaKur = nowyKur
        bazaZazn = null
        wyslij(kroki)
    }

    private fun wyslij(kroki: List<Edycja.Krok>) {
        if (kroki.isEmpty()) return
        // Kolejny ruch kursora idzie już po tym tekście.
        cel = null
        for (k in kroki) {
            val p = paczka
            if (p == null || !p.dodaj(k)) {
                val nowa = PaczkaEdycji()
                nowa.dodaj(k)
                paczka = nowa
                Pilot.wyslijEdycje(nowa)
            }
        }
    }

    private fun kursor(v: TextFieldValue) {
        val a = v.selection.min
        val b = v.selection.max
        val c = cel
        if (c == null || !c.przestaw(v.text, a, b)) {
            // Tekst wpisany później idzie już po tym ruchu.
            paczka?.zamknij()
            paczka = null
            val nowy = Cel(v.text, bazaKur, bazaZazn, a, b)
            cel = nowy
            Pilot.wyslijKursor(nowy)
        }
        bazaKur = b
        bazaZazn = if (b > a) a to b else null
    }

    /** Każde inne wejście zamyka paczkę pisanego tekstu i cel kursora. */
    fun zamknijPaczke() {
        paczka?.zamknij()
        paczka = null
        cel = null
    }

    /** Tekst na komputerze zmienił się inną drogą: pole zaczyna od nowa i czeka na lustro. */
    fun odNowa() {
        zamknijPaczke()
        wartosc = TextFieldValue()
        baza = ""
        bazaKur = 0
        bazaZazn = null
        czeka = null
        AutoKor.reset()
    }

    /** Czyści tylko pole w telefonie; tekst na komputerze zostaje, nowy tekst dopisuje się przy jego kursorze. */
    fun wyczysc() = odNowa()

    /** Enter na komputerze; pole zaczyna od nowa. */
    fun enter() {
        Sterowanie.keys(listOf("enter"))
        odNowa()
    }

    /** Strzałka z pada albo z ruchu palca po kartce: kursor w polu, a bez tekstu w polu — klawisz na komputer. */
    fun strzalka(klawisz: String, zaznacz: Boolean, slowo: Boolean) {
        val v = wartosc
        val sel = v.selection
        val p = if (v.text.isEmpty()) null else when {
            // Bez zaznaczania strzałka w bok zwija zaznaczenie na jego brzeg.
            !zaznacz && !sel.collapsed && klawisz == "left" -> sel.min
            !zaznacz && !sel.collapsed && klawisz == "right" -> sel.max
            else -> przesun(v.text, sel.end, klawisz, slowo)
        }
        if (p == null) {
            Sterowanie.keys(listOfNotNull("shift".takeIf { zaznacz }, "ctrl".takeIf { slowo }, klawisz))
            return
        }
        zmiana(v.copy(selection = if (zaznacz) TextRange(sel.start, p) else TextRange(p)))
    }

    /** Pozycja po jednym naciśnięciu [klawisz] od [p]; null, gdy tego nie da się policzyć w telefonie. */
    private fun przesun(t: String, p: Int, klawisz: String, slowo: Boolean): Int? = when (klawisz) {
        "left" -> if (slowo) slowoWLewo(t, p) else KursorPola.wBok(t, p, -1)
        "right" -> if (slowo) slowoWPrawo(t, p) else KursorPola.wBok(t, p, 1)
        "up" -> ZaznPola.uklad()?.let { wiersz(it, p, -1) }
        "down" -> ZaznPola.uklad()?.let { wiersz(it, p, 1) }
        else -> null
    }

    private fun slowoWLewo(t: String, p: Int): Int {
        var i = p.coerceIn(0, t.length)
        while (i > 0 && !t[i - 1].isLetterOrDigit()) i--
        while (i > 0 && t[i - 1].isLetterOrDigit()) i--
        return i
    }

    private fun slowoWPrawo(t: String, p: Int): Int {
        var i = p.coerceIn(0, t.length)
        while (i < t.length && !t[i].isLetterOrDigit()) i++
        while (i < t.length && t[i].isLetterOrDigit()) i++
        return i
    }

    /** Pozycja o [ile] wierszy wyżej (ujemne) albo niżej, w tym samym miejscu w poziomie. */
    private fun wiersz(u: TextLayoutResult, p: Int, ile: Int): Int {
        val n = u.layoutInput.text.text.length
        val linia = u.getLineForOffset(p.coerceIn(0, n))
        val cel = linia + ile
        // Nad pierwszym wierszem jest początek tekstu, pod ostatnim jego koniec.
        if (cel < 0) return 0
        if (cel >= u.lineCount) return n
        val x = u.getHorizontalPosition(p.coerceIn(0, n), true)
        return u.getOffsetForPosition(Offset(x, (u.getLineTop(cel) + u.getLineBottom(cel)) / 2f))
    }

    /** Gładzik na spacji: kursor o [dx] znaków i [dy] wierszy; false, gdy w polu nie da się go ruszyć. */
    fun gladzik(dx: Int, dy: Int): Boolean {
        val v = wartosc
        if (v.text.isEmpty()) return false
        var p = KursorPola.wBok(v.text, v.selection.end, dx)
        if (dy != 0) p = wiersz(ZaznPola.uklad() ?: return false, p, dy)
        if (p == v.selection.end && v.selection.collapsed) return false
        zmiana(v.copy(selection = TextRange(p)))
        return true
    }

    /** Początek gładzika: widać kroplę kursora, menu zaznaczenia znika. */
    fun gladzikStart() {
        MenuZazn.hide()
        ZaznPola.widac = true
    }

    /**
     * Kasuje w telefonie to, co zaraz skasuje klawisz [klawisz] ("backspace" albo "delete")
     * wysłany na komputer osobno; komputerowi nic stąd nie idzie.
     */
    fun kasujLokalnie(klawisz: String) {
        val v = wartosc
        val t = v.text
        val a = v.selection.min.coerceIn(0, t.length)
        val b = v.selection.max.coerceIn(0, t.length)
        val (od, do_) = when {
            a != b -> a to b
            klawisz == "backspace" && a > 0 -> KursorPola.wBok(t, a, -1) to a
            klawisz == "delete" && a < t.length -> a to KursorPola.wBok(t, a, 1)
            else -> return
        }
        val nowy = t.removeRange(od, do_)
        zamknijPaczke()
        Pilot.lustroCisza()
        wartosc = TextFieldValue(nowy, TextRange(od))
        baza = nowy
        bazaKur = od
        bazaZazn = null
        AutoKor.reset()
    }

    /** Wkleja schowek telefonu w miejsce zaznaczenia; tekst idzie na komputer jak pisany. */
    fun wklejZTelefonu() {
        val t = Sterowanie.zTelefonu()
        if (t.isEmpty()) {
            Sterowanie.pokaz(tr("Schowek telefonu jest pusty", "The phone clipboard is empty"), zly = true)
            return
        }
        AutoKor.reset()
        val v = wartosc
        val a = v.selection.min
        zmiana(TextFieldValue(v.text.substring(0, a) + t + v.text.substring(v.selection.max), TextRange(a + t.length)))
    }

    fun zaznaczWszystko() {
        val v = wartosc
        zmiana(v.copy(selection = TextRange(0, v.text.length)))
    }

    fun kopiujZaznaczone() {
        val v = wartosc
        if (v.selection.collapsed) return
        Sterowanie.naTelefon(v.text.substring(v.selection.min, v.selection.max))
        Sterowanie.pokaz(tr("Skopiowane", "Copied"))
    }

    fun wytnijZaznaczone() {
        val v = wartosc
        if (v.selection.collapsed) return
        Sterowanie.naTelefon(v.text.substring(v.selection.min, v.selection.max))
        AutoKor.reset()
        zmiana(TextFieldValue(v.text.removeRange(v.selection.min, v.selection.max), TextRange(v.selection.min)))
    }

    /** Podpowiedź pod pustym polem, zależnie od tego, co komputer mówi o swoim polu. */
    fun podpowiedz(): String = when (stanPola) {
        "haslo" -> tr("Pole hasła na komputerze", "Password field on the computer")
        "brak" -> tr("Kliknij pole tekstowe na komputerze", "Click a text field on the computer")
        else -> tr("Pisz — tekst trafia do komputera", "Type — the text goes to the computer")
    }

    // ── lustro pola komputera ──

    /**
     * Odpowiedź lustra, na głównym wątku. Zwraca skrót do następnego pytania albo null, gdy
     * komputer lustra nie zna i pytać nie ma po co.
     */
    fun zLustra(odp: Lustro.Odp): String? = when (odp) {
        is Lustro.Odp.Stary -> {
            lustro = false
            null
        }
        is Lustro.Odp.BezZmian -> {
            lustro = true
            odp.skrot
        }
        is Lustro.Odp.Nic -> {
            lustro = true
            stanKomp = null
            stanPola = if (odp.haslo) "haslo" else "brak"
            czeka = null
            odp.skrot
        }
        is Lustro.Odp.Pole -> {
            lustro = true
            stanKomp = odp
            stanPola = "pole"
            czeka = odp
            czekaOd = SystemClock.uptimeMillis()
            nalozJesliCisza()
            odp.skrot
        }
    }

    /** Stan pola z odpowiedzi, jeszcze na wątku wejścia, zanim główny wątek go nałoży. */
    fun stanZWatku(pole: Lustro.Odp.Pole) { stanKomp = pole }

    /**
     * Nakłada czekający stan lustra, gdy nic nie jest w drodze, a stan przyszedł po ostatniej
     * wysyłce i po ostatniej zmianie w telefonie.
     */
    fun nalozJesliCisza() {
        val p = czeka ?: return
        if (Pilot.wDrodze.get() > 0 || czekaOd < Pilot.ostWysMs) return
        czeka = null
        val v = wartosc
        if (!Lustro.takieSamo(p, v.text, v.selection.min, v.selection.max)) {
            if (p.tekst != v.text) AutoKor.reset()
            wartosc = TextFieldValue(p.tekst, TextRange(p.a, p.b))
        }
        baza = p.tekst
        bazaKur = p.b
        bazaZazn = if (p.b > p.a) p.a to p.b else null
    }

    /** Pętla lustra się skończyła: stan komputera jest już nieznany. */
    fun lustroStop() {
        czeka = null
        stanKomp = null
        stanPola = ""
    }
}
