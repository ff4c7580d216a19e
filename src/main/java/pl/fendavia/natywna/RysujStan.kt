/*
 * Holds the drawing state for two canvases, the local zoom and pan, a live stroke stream to a
 * second screen, and the drawing files. A touch stroke goes through start, then dalej, which
 * buffers points, then pchnij, which sends them, and ends with koniec. Undo, redo and clear go
 * through po, which picks the smallest message to send. pokaz must first receive real dimensions,
 * because calosc and zapisz depend on szer and wys. Every content change increments wersja, which
 * is Compose state, so the screen redraws.
 */
package pl.fendavia.natywna

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import pl.fendavia.lacze.RysujKanal
import pl.fendavia.lacze.Rysunek
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * Rysowanie: płótna, skala i przesunięcie widoku, zapis do plików
 * i kanał do drugiego ekranu. Dane rysunku siedzą w [pl.fendavia.lacze.Rysunek].
 */
object RysujStan {

    /** Górny limit liczby plików z rysunkami. */
    const val MAX_PLIKOW = 200

    // --- Dwa niezależne płótna: stojące i leżące -----------------------------
    val stojaca = Rysunek()
    /**
     * otworz picks this canvas when the file's ksztalt is above 1, and stojaca otherwise.
     */
    val lezaca = Rysunek()

    /**
     * Canvas from the last pokaz call, compared by identity. calosc and po send whole drawings
     * only for this canvas.
     */
    private var pokazana: Rysunek? = null
    // Ostatnio znane wymiary płótna. 0 = jeszcze nieznane.
    private var szer = 0
    private var wys = 0

    // --- Widok: skala i przesunięcie (lokalne dla urządzenia, nie wysyłane) --
    private val wersjaState = mutableIntStateOf(0)
    private val skalaState = mutableFloatStateOf(1f)
    /**
     * Compose state, so a composable that reads skala or przes recomposes when a gesture changes
     * them.
     */
    private val przesState = mutableStateOf(Offset.Zero)
    /**
     * Licznik zmian treści. Zmienia się, gdy rysujesz, cofasz, ponawiasz,
     * czyścisz albo otwierasz rysunek; ekran przerysowuje wtedy płótno.
     */
    var wersja: Int
        get() = wersjaState.intValue
        /**
         * The setter is private, so only this object can bump wersja.
         */
        private set(v) { wersjaState.intValue = v }

    var skala: Float
        get() = skalaState.floatValue
        private set(v) { skalaState.floatValue = v }

    var przes: Offset
        get() = przesState.value
        private set(v) { przesState.value = v }

    // --- Kanał do drugiego ekranu --------------------------------------------
    private var kanal: RysujKanal? = null
    /**
     * Channel callbacks and background loads are posted here before they touch any state.
     */
    private val glowny = Handler(Looper.getMainLooper())

    fun polacz() {
        // A repeated call keeps the existing channel. If rysujKanal returns null, kanal stays null
        // and a later call tries again.
        if (kanal != null) return
        // Drugi ekran prosi o całość, gdy jej potrzebuje.
        kanal = Pilot.rysujKanal(object : RysujKanal.Zdarzenia {
            override fun chceCalosc() { glowny.post { calosc() } }
            override fun ekran(szerPx: Int, wysPx: Int) {
                // Zapamiętaj proporcje drugiego ekranu, gdy są sensowne.
                glowny.post {
                    // When wysPx is 0, the ratio is Infinity or NaN, which falls outside the range
                    // and is ignored.
                    val proporcja = szerPx.toDouble() / wysPx
                    // Example: 1920×1080 gives about 1.778, which is accepted. It is stored only
                    // if it differs from the current value by more than 0.005.
                    if (proporcja in 1.2..2.6 && abs(proporcja - Opcje.rysEkran) > 0.005) {
                        Opcje.rysEkran = proporcja
                        Opcje.zapisz("rysEkran", proporcja)
                    }
                }
            }
        })?.also { it.start() }
    }

    fun rozlacz() {
        // Clearing pokazana makes the next pokaz reset the view and resend everything.
        kanal?.stop(); kanal = null; pokazana = null
        widokCaly()
    }

    /**
     * Pokaż płótno w podanych wymiarach. Przy zmianie płótna albo wymiarów
     * resetuje widok i wysyła całość na drugi ekran; inaczej nic nie robi.
     */
    fun pokaz(r: Rysunek, szerPx: Int, wysPx: Int) {
        // Sizes of zero or less are ignored, so szer and wys keep the last real values.
        if (szerPx <= 0 || wysPx <= 0) return
        if (r !== pokazana || szerPx != szer || wysPx != wys) {
            pokazana = r; szer = szerPx; wys = wysPx
            widokCaly()
            calosc()
        }
    }

    /** Wyślij pokazane płótno w całości, razem ze znakiem i przezroczystością. */
    fun calosc() {
        val r = pokazana ?: return
        // Frames go in this order: sign, alpha, then the whole drawing.
        kanal?.calosc(
            listOf(RysujKanal.ramkaZnak(Opcje.rysZnak), RysujKanal.ramkaAlfa(Opcje.rysAlfa)) +
                RysujKanal.calosc(szer, wys, r.kreski)
        )
    }

    /** Ustawia przezroczystość (15–100%) i wysyła ją na drugi ekran. */
    fun alfa(procent: Int) {
        // Example: 5 becomes 15 and 120 becomes 100. The value is sent but not persisted;
        // alfaZapisz does that.
        val nowa = procent.coerceIn(RysujKanal.ALFA_MIN, 100)
        if (nowa != Opcje.rysAlfa) {
            Opcje.rysAlfa = nowa
            kanal?.wyslij(RysujKanal.ramkaAlfa(nowa))
        }
    }

    fun alfaZapisz() {
        Opcje.zapisz("rysAlfa", Opcje.rysAlfa.toDouble())
    }

    // --- Kreski na żywo ------------------------------------------------------

    private val bufor = ArrayList<Int>()   // punkty [x,y,x,y,…] czekające na wysłanie

    /** Przesuwa i skaluje widok gestem o środku [srodek] i poprzednim środku [pop]. */
    fun widok(srodek: Offset, pop: Offset, razy: Float, w: Int, h: Int) {
        // Rysunek.widok returns [scale, x offset, y offset].
        val nowy = Rysunek.widok(skala, przes.x, przes.y, srodek.x, srodek.y, pop.x, pop.y, razy, w, h)
        skala = nowy[0]
        przes = Offset(nowy[1], nowy[2])
    }

    fun widokCaly() { skala = 1f; przes = Offset.Zero }

    /** Grubość kreski w pikselach ekranu, z uwzględnieniem skali widoku. */
    fun gruboscNaEkranie(grubosc: Int): Float =
        Rysunek.gruboscPx(grubosc, szer.toFloat(), wys.toFloat()) * skala

    /** Zaczyna nową kreskę w punkcie dotyku. */
    fun start(r: Rysunek, x: Float, y: Float, planszaW: Int, planszaH: Int) {
        // Flushes the previous stroke's pending points before the new start frame, so the receiver
        // keeps the correct order.
        pchnij()
        if (!r.start(
                Rysunek.jednostki(x, planszaW),
                Rysunek.jednostki(y, planszaH),
                Opcje.rysGrubosc, Opcje.rysKolor, Opcje.rysKrycie
            )
        ) {
            // When r.start refuses, nothing is sent and wersja stays unchanged.
            Sterowanie.pokaz(tr("Kartka jest pełna: cofnij albo wyczyść", "The sheet is full: undo or clear"), zly = true)
            return
        }
        wersja++
        val nowa = r.kreski.last()
        // The start frame carries the stroke's first point, converted to Int.
        kanal?.wyslij(RysujKanal.ramkaStart(nowa.grubosc, nowa.punkty[0].toInt(), nowa.punkty[1].toInt(), nowa.kolor, nowa.krycie))
    }

    /** Ruch: dokłada punkt do kreski i odkłada go do wysłania. */
    fun dalej(r: Rysunek, x: Float, y: Float, planszaW: Int, planszaH: Int) {
        val mz = Rysunek.jednostki(x, planszaW)
        val my = Rysunek.jednostki(y, planszaH)
        // The value shrinks as zoom grows: scale 1 gives 10, scale 2 gives 5, and scale 8 gives 1,
        // which is raised to 2.
        val mzWszy = (10 / skala).toInt().coerceAtLeast(2)
        // A rejected point is neither buffered nor redrawn.
        if (!r.dalej(mz, my, mzWszy)) return
        wersja++
        bufor.add(mz); bufor.add(my)
    }

    /**
     * Points go out in batches here, not on every move.
     */
    fun pchnij() {
        if (bufor.isEmpty()) return
        kanal?.wyslij(RysujKanal.ramkiPunktow(bufor))
        bufor.clear()
    }

    /**
     * Dotyk na kartce [r]: jeden palec rysuje kreskę (start, dalej, koniec), drugi palec porzuca
     * zaczętą kreskę i od tej chwili szczypanie skaluje, a przesuwanie przesuwa widok. Punkty
     * dotyku przelicza na współrzędne treści: (punkt − przes) / skala.
     */
    suspend fun AwaitPointerEventScope.kartkaGesty(r: Rysunek) {
        while (true) {
            val down = awaitFirstDown()
            down.consume()
            var rysuje = true
            fun tresc(p: Offset) = (p - przes) / skala
            tresc(down.position).let { start(r, it.x, it.y, size.width, size.height) }
            var pop: Offset? = null
            var popOdl = 0f
            while (true) {
                val e = awaitPointerEvent()
                val wcisniete = e.changes.filter { it.pressed }
                if (wcisniete.isEmpty()) {
                    if (rysuje) koniec(r)
                    e.changes.forEach { it.consume() }
                    break
                }
                if (wcisniete.size >= 2) {
                    // A second finger means the gesture was a pinch, not a stroke.
                    if (rysuje) { porzuc(r); rysuje = false }
                    val a = wcisniete[0].position; val b = wcisniete[1].position
                    val srodek = (a + b) / 2f
                    val odl = (a - b).getDistance()
                    val p = pop
                    if (p != null && popOdl > 0f && odl > 0f) widok(srodek, p, odl / popOdl, size.width, size.height)
                    pop = srodek; popOdl = odl
                } else if (rysuje) {
                    val c = wcisniete[0]
                    // Historical samples keep fast strokes smooth; the batch goes out once per event.
                    for (h in c.historical) tresc(h.position).let { dalej(r, it.x, it.y, size.width, size.height) }
                    tresc(c.position).let { dalej(r, it.x, it.y, size.width, size.height) }
                    pchnij()
                } else {
                    // One finger left after a pinch: the next pinch starts from fresh points.
                    pop = null
                }
                e.changes.forEach { it.consume() }
            }
        }
    }

    // --- Operacje ------------------------------------------------------------

    fun koniec(r: Rysunek) { pchnij(); r.koniec() }

    fun porzuc(r: Rysunek) {
        // Discarding drops the buffered points unsent. The {"c":1} frame is the same one sent for
        // BEZ_OSTATNIEJ.
        bufor.clear()
        if (r.porzuc()) { wersja++; kanal?.wyslij("""{"c":1}""") }
    }

    fun cofnij(r: Rysunek) = po(r, r.cofnij())

    fun ponow(r: Rysunek) = po(r, r.ponow())

    fun wyczysc(r: Rysunek) {
        val zmiana = r.wyczysc()
        // Returns early so that an already empty sheet shows no message.
        if (zmiana == Rysunek.Zmiana.NIC) return
        po(r, zmiana)
        Sterowanie.pokaz(tr("Czysta kartka. Cofnij przywraca rysunek.", "Clean sheet. Undo brings the drawing back."))
    }

    private fun po(r: Rysunek, zmiana: Rysunek.Zmiana) {
        if (zmiana == Rysunek.Zmiana.NIC) return
        // Clearing the buffer stops points from an interrupted stroke from being sent after this
        // change.
        bufor.clear()
        wersja++
        Sterowanie.wibruj(10)
        when (zmiana) {
            // Only the restored last stroke is sent, not the whole drawing.
            Rysunek.Zmiana.NOWA_OSTATNIA -> kanal?.wyslij(RysujKanal.kreska(r.kreski.last()))
            Rysunek.Zmiana.BEZ_OSTATNIEJ -> kanal?.wyslij("""{"c":1}""")
            Rysunek.Zmiana.PUSTA -> kanal?.wyslij("""{"c":3}""")
            // Inne zmiany: wysyła całość, jeśli dotyczą pokazanego płótna.
            else -> if (r === pokazana) calosc()
        }
    }

    // --- Pliki rysunków ------------------------------------------------------

    private fun katalog(ctx: Context) = File(ctx.filesDir, "rysunki")

    /** Nowsze pod górą, bo pliki nazywają się od daty. */
    fun pliki(ctx: Context): List<File> = try {
        // Names follow yyyyMMdd-HHmmss, so sorting them as text in descending order puts the
        // newest first. If the folder is missing, listFiles returns null and the result is an
        // empty list.
        katalog(ctx).listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.sortedByDescending { it.name }
            ?: emptyList()
    } catch (e: Exception) { emptyList() }

    /** Zapisuje rysunek do pliku nazwanego znacznikiem czasu. */
    fun zapisz(ctx: Context, r: Rysunek) {
        // The file stores szer and wys, so nothing is saved before pokaz has received real
        // dimensions.
        if (r.pusta || szer <= 0 || wys <= 0) return
        try {
            val dir = katalog(ctx); dir.mkdirs()
            // The limit counts only the .json files that pliki lists.
            if (pliki(ctx).size >= MAX_PLIKOW) {
                Sterowanie.pokaz(
                    tr("Masz już $MAX_PLIKOW rysunków. Usuń któryś w „Otwórz”.", "You already have $MAX_PLIKOW drawings. Delete one in “Open”."),
                    zly = true, ms = 4000
                )
                return
            }
            File(dir, SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".json").writeText(r.zapis(szer, wys))
            Sterowanie.wibruj(10)
            Sterowanie.pokaz(tr("Zapisane w telefonie. Jest w „Otwórz”.", "Saved on the phone. Find it in “Open”."))
        } catch (e: Exception) {
            Sterowanie.pokaz(tr("Nie udało się zapisać rysunku", "Could not save the drawing"), zly = true)
        }
    }

    /** Pomija pliki większe niż 2 MB; null przy błędzie. */
    private fun tekst(f: File): String? = try {
        // Files over 2,000,000 bytes are skipped.
        if (f.length() > 2_000_000) null else f.readText()
    } catch (e: Exception) { null }

    /**
     * Wczytuje rysunek w tle i oddaje go na głównym wątku;
     * null, jak plik nie wygląda na rysunek.
     */
    private val tlo = Executors.newSingleThreadExecutor()

    fun wTle(f: File, wynik: (Rysunek?) -> Unit) {
        tlo.execute {
            // The file is parsed into a fresh Rysunek, so neither canvas is touched. The result is
            // null if reading or parsing fails.
            val n = tekst(f)?.let { s -> Rysunek().takeIf { it.wczytaj(s) } }
            // The callback always runs on the main thread, even when the result is null.
            glowny.post { wynik(n) }
        }
    }

    /**
     * Wczytuje plik na płótno stojące albo leżące, zależnie od kształtu
     * zapisanego w pliku; bez kształtu zostaje bieżące położenie. Gdy
     * położenie się zmienia, przełącza ekran.
     */
    fun otworz(f: File, lezyTeraz: Boolean): Boolean {
        // This read runs on the calling thread, not on tlo.
        val tekst = tekst(f)
        // Parsing into a scratch object first means a bad file leaves both canvases intact.
        val docelowy = Rysunek()
        if (tekst == null || !docelowy.wczytaj(tekst)) {
            Sterowanie.pokaz(tr("Nie udało się otworzyć rysunku", "Could not open the drawing"), zly = true)
            return false
        }
        // Example: ksztalt 1.5 selects lezaca, 0.6 selects stojaca, and 0 keeps the current
        // orientation.
        val lezyPlik = if (docelowy.ksztalt > 0f) docelowy.ksztalt > 1f else lezyTeraz
        val cel = if (lezyPlik) lezaca else stojaca
        // The same text is parsed again, this time into the chosen canvas.
        if (!cel.wczytaj(tekst)) return false

        bufor.clear()
        wersja++

        widokCaly()
        // A canvas that is not shown is sent whole on the next pokaz, because that call sees a
        // different canvas.
        if (cel === pokazana) calosc()

        // Orientation changes only when the file's shape disagrees with the current one.
        if (lezyPlik != lezyTeraz) Sterowanie.rysujPoziom(lezyPlik)
        Sterowanie.pokaz(tr("Otwarte. Cofnij przywraca poprzedni rysunek.", "Opened. Undo brings back the previous drawing."))
        return true
    }

    /**
     * Delete failures are ignored, and the file simply stays in the list.
     */
    fun usun(f: File) { try { f.delete() } catch (_: Exception) { } }
}
