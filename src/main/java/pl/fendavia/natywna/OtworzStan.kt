/*
 * Holds the state of the Otwórz screen as Compose snapshot state: the program list with its icons,
 * open windows, browser tabs and a program's recent files, plus favourites and usage counters kept
 * in SharedPreferences. start must run first, because it sets prefs and katalog; until then
 * nothing is saved, and calls that write files do nothing. Requests go through Pilot, and each
 * reply updates the observable fields that the screen reads. File reads, writes and deletes run on
 * the single dysk thread, and their results come back through glowny.post, so the in-memory caches
 * are only changed on the main looper in those paths. Replies for tabs and files are checked
 * against kartyOkna and plikiDla, so a late reply for an earlier selection is dropped.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import pl.fendavia.lacze.OtwKarta
import pl.fendavia.lacze.OtwOkno
import pl.fendavia.lacze.OtwPlik
import pl.fendavia.lacze.OtwPozycja
import pl.fendavia.lacze.Otworz
import pl.fendavia.lacze.Slot
import pl.fendavia.lacze.Uklad
import pl.fendavia.lacze.Wynik

/** Stan ekranu Otwórz: lista programów, ikony, okna, karty przeglądarki i ostatnie pliki. */
object OtworzStan {
    /**
     * Program list shown as tiles. It is replaced as a whole, never changed in place, so observers
     * see every change.
     */
    var pozycje by mutableStateOf(listOf<OtwPozycja>()); private set
    /**
     * Browser setting that comes with the list; www passes it to Otworz.przegladarkaZListy.
     */
    var przegladarka by mutableStateOf(""); private set
    var okna by mutableStateOf(listOf<OtwOkno>()); private set
    /**
     * Filled from the same windows reply as okna, so the two always come from one snapshot.
     */
    var ekrany by mutableStateOf(listOf<List<OtwOkno>>()); private set
    var ulubione by mutableStateOf(listOf<String>()); private set
    /** liczniki użyć programów (id -> ile razy) */
    var uzycia by mutableStateOf(mapOf<String, Int>()); private set
    /** status listy programów */
    var info by mutableStateOf("")

    /** klucz (plik ikony) -> obrazek */
    val ikony: SnapshotStateMap<String, ImageBitmap> = mutableStateMapOf()
    /**
     * Sent only when it matches Otworz.SKROT_OK and a list is already held, which lets the server
     * answer BezZmian instead of resending everything.
     */
    private var skrot = ""          // skrót listy wysyłany jako ?mam=
    /**
     * Icon file names known to exist in the ikony directory; pobierzIkony skips these, and ikona
     * loads them from disk.
     */
    private val naDysku = HashSet<String>()     // ikony już zapisane na dysku
    /**
     * Icon files being decoded from disk right now, so one icon is never read twice at the same
     * time.
     */
    private val wToku = HashSet<String>()
    /**
     * Icons still waiting to be downloaded, with favourites and used programs first.
     */
    private val kolejka = ArrayDeque<OtwPozycja>()
    /**
     * Downloads in flight; pobierzIkony keeps this at two or fewer.
     */
    private var pobieranych = 0
    /**
     * Count of NieGotowa retries in a row; it goes back to zero on any Nowa or BezZmian reply.
     */
    private var proby = 0
    /**
     * True while a list request is pending, so odswiez never sends two at once.
     */
    private var pytam = false

    /**
     * Brings disk results back to the main looper and runs the delayed retries.
     */
    private val glowny = Handler(Looper.getMainLooper())
    /**
     * A single thread keeps file writes and deletes in the order they were queued; the daemon flag
     * keeps this thread from holding the process alive.
     */
    private val dysk: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "otworz-dysk").apply { isDaemon = true }
    }
    /**
     * Null until start runs; every save goes through ?. and is skipped until then.
     */
    private var prefs: SharedPreferences? = null
    private var katalog: File? = null

    /** Wczytuje ulubione, liczniki używania i listę zapisaną na dysku. */
    fun start(ctx: Context) {
        // The application context is used so the singleton never holds on to an Activity.
        val a = ctx.applicationContext
        prefs = a.getSharedPreferences("otworz", Context.MODE_PRIVATE)
        // Favourites and usage counters load at once, on the calling thread, so they are ready
        // before the first icon queue is sorted.
        ulubione = Otworz.idsZTekstu(prefs?.getString("ulubione", null))
        uzycia = Otworz.uzyciaZTekstu(prefs?.getString("uzycia", null))
        // Sceny korzystają z tych samych prefs
        prefs?.let { ScenyStan.start(it) }
        // katalog is set right away, but the directory is only created on the dysk thread.
        val dir = File(a.filesDir, "otworz").also { katalog = it }
        dysk.execute {
            File(dir, "ikony").mkdirs()
            // list() gives null if the directory can't be read, so the cache then starts empty.
            val nadysku = File(dir, "ikony").list()?.toList() ?: emptyList()
            val lista = (runCatching {
                val f = File(dir, "lista.json")
                // Files that are empty or larger than 2,000,000 bytes are ignored, and read errors
                // become null through runCatching.
                if (f.length() in 1..2_000_000) f.readText() else null
            }.getOrNull()?.let { Otworz.lista(it) } as? Otworz.Odp.Nowa)?.lista
            // Results are applied on the main looper so naDysku and the Compose state are never
            // changed from the disk thread.
            glowny.post {
                naDysku += nadysku
                // lista z dysku tylko wtedy, gdy z sieci jeszcze nic nie przyszło
                if (lista != null && pozycje.isEmpty()) {
                    pozycje = lista.pozycje; skrot = lista.skrot; przegladarka = lista.przegladarka
                }
            }
        }
    }

    /**
     * Clears the list, windows and icons from memory and from disk; favourites and usage counters
     * stay.
     */
    fun wyczysc() {
        pozycje = emptyList(); okna = emptyList(); ekrany = emptyList(); skrot = ""
        przegladarka = ""; info = ""; ikony.clear(); naDysku.clear(); kolejka.clear()
        val d = katalog ?: return
        // The files are deleted on the dysk thread after any writes already queued, so a pending
        // save can't bring the list back after it was cleared.
        dysk.execute { File(d, "lista.json").delete()
            File(d, "ikony").listFiles()?.forEach { it.delete() } }
    }

    /**
     * Fetches the program list; repeated calls while a request is pending are ignored.
     */
    fun odswiez() {
        if (pytam) return
        pytam = true
        if (pozycje.isEmpty()) info = tr("Pobieram listę programów…", "Fetching the program list…")
        val q = if (Otworz.SKROT_OK.matches(skrot) && pozycje.isNotEmpty()) "?mam=$skrot" else ""
        Pilot.obok("GET", "/api/otworz$q", null, 10_000L, true) { w ->
            pytam = false
            val wynik = (w as? Wynik.Ok)?.let { Otworz.lista(it.tresc) }
            when (wynik) {
                is Otworz.Odp.Nowa -> {
                    proby = 0
                    pozycje = wynik.lista.pozycje; skrot = wynik.lista.skrot
                    przegladarka = wynik.lista.przegladarka
                    info = if (pozycje.isEmpty())
                        tr("Komputer nie znalazł żadnych programów.", "The computer found no programs.")
                    else ""
                    val tekst = Otworz.naTekst(wynik.lista)
                    // Icon file names still used by the new list; every other file in ikony is
                    // deleted and dropped from naDysku.
                    val zyjace = pozycje.mapNotNull { Otworz.plikIkony(it) }.toSet()
                    katalog?.let { d -> dysk.execute {
                        // A failed save is ignored, so the next start simply finds an older or
                        // missing list.
                        runCatching { File(d, "lista.json").writeText(tekst) }
                        File(d, "ikony").listFiles()
                            ?.forEach { if (it.name !in zyjace) it.delete() }
                    } }
                    // ikony programów spoza listy znikają z pamięci razem z dyskiem
                    naDysku.retainAll(zyjace)
                    // Downloads start only after naDysku has been trimmed, so icons of programs
                    // that have left the list are not counted as present.
                    pobierzIkony()
                }
                is Otworz.Odp.BezZmian -> {
                    proby = 0; info = ""; pobierzIkony()
                }
                else -> if (wynik is Otworz.Odp.NieGotowa && proby < 12) {
                    // komputer jeszcze czyta listę: kilka podejść co sekundę
                    proby++; info = tr("Komputer czyta listę programów…",
                        "The computer is reading the program list…")
                    // A retry comes one second later and only while the Otwórz tool is still open;
                    // after 12 tries the reply falls through to the error branch below.
                    glowny.postDelayed({ if (Sterowanie.narzedzie == "otworz") odswiez() }, 1_000)
                } else when {
                    (w as? Wynik.Blad)?.kod == 404 -> info =
                        tr("Tej funkcji tu nie ma (starszy pilot albo poza domem).",
                            "This feature is not available here (older pilot, or away from home).")
                    (w as? Wynik.Blad)?.kod == 429 -> info = ""
                    // Other failures show a message only when no list is held; otherwise the old
                    // tiles stay without a warning.
                    pozycje.isEmpty() -> info = tr("Nie udało się pobrać listy programów.",
                        "Could not fetch the program list.")
                }
            }
        }
    }

    /** Dekoduje tylko obrazki o bokach od 16 do 512 px; najpierw czyta same wymiary. */
    private fun dekoduj(b: ByteArray?, plik: String?): Bitmap? = runCatching {
        // With inJustDecodeBounds only the size is read and no pixels are allocated.
        val opcje = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (b != null) BitmapFactory.decodeByteArray(b, 0, b.size, opcje)
        else BitmapFactory.decodeFile(plik, opcje)
        // A failed bounds decode leaves the sizes at -1, which is outside the range; a 600×600
        // image is rejected too, while 32×32 is decoded.
        if (opcje.outWidth !in 16..512 || opcje.outHeight !in 16..512) return@runCatching null
        if (b != null) BitmapFactory.decodeByteArray(b, 0, b.size)
        else BitmapFactory.decodeFile(plik)
    }.getOrNull()

    /** Kolejkuje brakujące ikony i pobiera je najwyżej po dwie naraz. */
    private fun pobierzIkony() {
        // The queue is rebuilt from scratch each time, so entries left over from an earlier list
        // are dropped.
        kolejka.clear()
        // ulubione i używane programy idą pierwsze
        val pierwsze = (ulubione + uzycia.keys).toSet()
        // sortedBy is stable, so inside each group the list order is kept.
        kolejka.addAll(pozycje
            .filter { Otworz.plikIkony(it) != null && Otworz.plikIkony(it) !in naDysku }
            .sortedBy { if (it.id in pierwsze) 0 else 1 })
        // With three missing icons and none in flight, two downloads start here, and the third
        // starts when one of them finishes.
        while (pobieranych < 2 && kolejka.isNotEmpty()) nastepnaIkona()
    }

    /**
     * Starts one download; each finished download calls this again, which keeps the number in
     * flight steady until the queue is empty.
     */
    private fun nastepnaIkona() {
        val p = kolejka.removeFirstOrNull() ?: return
        // Entries with no icon file name are skipped by moving straight on to the next one.
        val plik = Otworz.plikIkony(p) ?: return nastepnaIkona()
        // Counted before the request and taken off in its callback, whatever the result.
        pobieranych++
        Pilot.bajty("/api/otworz/ikona?id=${p.id}", 524_288L, 8_000L) { b, w ->
            pobieranych--
            if (b != null && Otworz.toPng(b)) {
                val d = katalog
                dekoduj(b, null)?.let { bmp ->
                    ikony[plik] = bmp.asImageBitmap(); naDysku += plik
                    d?.let { dysk.execute {
                        runCatching {
                            // starsze wersje ikony tego programu znikają
                            File(it, "ikony").listFiles()
                                ?.forEach { x -> if (x.name.startsWith("${p.id}_") && x.name != plik) x.delete() }
                            File(File(it, "ikony"), plik).writeBytes(b)
                        }
                    } }
                }
                // Reached even when decoding failed, so one bad image doesn't stop the queue.
                nastepnaIkona()
            } else if (b != null || (w as? Wynik.Blad)?.kod == 404) nastepnaIkona()
            else kolejka.clear()      // błąd: reszta poczeka do następnego odświeżenia
        }
    }

    /** Obrazek ikony do kafla: z pamięci, a gdy jest tylko na dysku, wczytywany w tle. */
    fun ikona(p: OtwPozycja): ImageBitmap? {
        // Returns the icon at once if it is in memory; otherwise it returns null and may start a
        // background load, and the tile redraws when ikony changes.
        val plik = Otworz.plikIkony(p) ?: return null
        ikony[plik]?.let { return it }
        // tylko jeden odczyt na ikonę naraz
        val d = katalog
        // wToku.add returns false if a read is already running, and that stops a second decode.
        if (d != null && plik in naDysku && wToku.add(plik))
            dysk.execute {
                val bmp = dekoduj(null, File(File(d, "ikony"), plik).path)
                glowny.post {
                    wToku.remove(plik)
                    if (bmp != null) ikony[plik] = bmp.asImageBitmap()
                    else naDysku -= plik   // nieczytelny plik: zostanie pobrany ponownie
                }
            }
        return null
    }

    /**
     * A failed request leaves okna and ekrany as they were.
     */
    fun pytajOkna() {
        Pilot.obok("GET", "/api/otworz/okna", null, 5_000L, true) { w ->
            (w as? Wynik.Ok)?.let {
                okna = Otworz.okna(it.tresc)
                ekrany = Otworz.ekrany(it.tresc)
            }
        }
    }

    /**
     * Closes the tool only if Otwórz is the one showing, so another tool opened meanwhile is not
     * closed.
     */
    fun zamknijEkran() { if (Sterowanie.narzedzie == "otworz") Sterowanie.narzedzie = "" }

    fun otworz(p: OtwPozycja) {
        val cialo = Otworz.cialoId(p.id) ?: return
        Sterowanie.wibruj(10)
        // Usage is counted before the reply arrives, so a failed open still raises the counter.
        policz(p.id)
        Sterowanie.pokaz("Otwieram: " + p.nazwa.take(40), ms = 1500)
        zamknijEkran()
        Pilot.wyslij("/api/otworz", cialo, true) { w -> when (w) {
            is Wynik.Ok -> {
                if (Otworz.jak(w.tresc) == "wierzch")
                    Sterowanie.pokaz(tr("Na wierzchu: ", "On top: ") + p.nazwa.take(40), ms = 1500)
            }
            else -> when ((w as? Wynik.Blad)?.kod) {
                429 -> Sterowanie.pokaz(tr("Za szybko", "Too fast"), zly = true)
                // programu już nie ma: pobierz całą listę od nowa
                404 -> { Sterowanie.pokaz(tr("Na komputerze nie ma już: ",
                        "No longer on the computer: ") + p.nazwa.take(30), zly = true); skrot = ""; odswiez() }
                else -> Sterowanie.pokaz(tr("Nie udało się otworzyć: ",
                    "Could not open: ") + p.nazwa.take(30), zly = true)
            }
        } }
    }

    /** Otwiera kafel strony „FPS Trening”; gdy go nie ma, raz odświeża listę i próbuje znowu. */
    fun fps(ponowione: Boolean = false) {
        // Matches the name without regard to case, and only among items whose rodzaj is "strona".
        pozycje.firstOrNull { it.rodzaj == "strona" && it.nazwa.equals("FPS Trening", true) }
            ?.let { otworz(it); return }
        if (!ponowione) {
            Sterowanie.pokaz(tr("Szukam gry…", "Looking for the game…"), ms = 1500)
            // The second try runs after a fixed two seconds; if the list hasn't arrived by then,
            // the error is shown.
            odswiez(); glowny.postDelayed({ fps(ponowione = true) }, 2_000)
            return
        }
        Sterowanie.pokazRaz(tr("Brak gry FPS", "No FPS game"), zly = true)
    }

    /** Otwiera przeglądarkę z listy; gdy jej nie ma, raz odświeża listę i próbuje znowu. */
    fun www(ponowione: Boolean = false) {
        Otworz.przegladarkaZListy(pozycje, przegladarka)?.let { otworz(it); return }
        if (!ponowione) {
            Sterowanie.pokaz(tr("Szukam przeglądarki…", "Looking for the browser…"), ms = 1500)
            odswiez(); glowny.postDelayed({ www(ponowione = true) }, 2_000)
            return
        }
        Sterowanie.pokazRaz(tr("Brak przeglądarki", "No browser"), zly = true)
    }

    /** Zlicza użycie programu i zapisuje liczniki. */
    fun policz(id: String) {
        // A copy is assigned instead of changing the map in place, so mutableStateOf sees a new
        // value and observers are told.
        uzycia = uzycia.toMutableMap().also { Otworz.policz(it, id) }
        prefs?.edit()?.putString("uzycia", Otworz.uzyciaNaTekst(uzycia))?.apply()
    }

    fun google(tekst: String) {
        val cialo = Otworz.cialoSzukaj(tekst) ?: return
        Sterowanie.wibruj(10)
        Sterowanie.pokaz(tr("Szukam w Google…", "Searching Google…"), ms = 1500)
        zamknijEkran()
        Pilot.wyslij("/api/otworz", cialo, true) { w ->
            if (w !is Wynik.Ok)
                // Both a Blad other than 429 and a result that isn't a Blad at all end in the same
                // message.
                Sterowanie.pokaz((w as? Wynik.Blad)?.let {
                    if (it.kod == 429) tr("Za szybko", "Too fast")
                    else tr("Przeglądarka nie ruszyła", "Browser didn't start")
                } ?: tr("Przeglądarka nie ruszyła", "Browser didn't start"), zly = true)
        }
    }

    fun naWierzch(o: OtwOkno) {
        val cialo = Otworz.cialoOkno(o.okno, "wierzch") ?: return
        Sterowanie.wibruj(10)
        Sterowanie.pokaz(tr("Na wierzchu: ", "On top: ") + o.nazwa.take(40), ms = 1500)
        zamknijEkran()
        Pilot.wyslij("/api/otworz/okno", cialo, true) { w ->
            if (w !is Wynik.Ok) Sterowanie.pokaz(
                (w as? Wynik.Blad)?.let {
                    when (it.kod) {
                        404 -> tr("Tego okna już nie ma", "That window is gone")
                        else -> tr("Nie udało się", "Failed")
                    }
                } ?: tr("Nie udało się", "Failed"), zly = true)
        }
    }

    /** Zwija, powiększa albo przenosi okno na drugi ekran (akcja z Otworz.AKCJE_OKNA). */
    fun oknoAkcja(o: OtwOkno, akcja: String) {
        val cialo = Otworz.cialoOkno(o.okno, akcja) ?: return
        Sterowanie.wibruj(10)
        Pilot.wyslij("/api/otworz/okno", cialo, true) { w ->
            if (w !is Wynik.Ok) Sterowanie.pokaz(when ((w as? Wynik.Blad)?.kod) {
                404 -> tr("Tego okna już nie ma", "That window is gone")
                429 -> tr("Za szybko", "Too fast")
                else -> tr("Nie udało się", "Failed")
            }, zly = true)
            glowny.postDelayed({ pytajOkna() }, 700)
        }
    }

    /** Stukniecie w okno: przegladarka pokazuje swoje karty, inne okno wychodzi na wierzch. */
    fun przelacz(o: OtwOkno) { if (o.karty) przegladarka(o) else naWierzch(o) }

    /**
     * Only the tab state is forgotten; recent files and windows stay.
     */
    fun opuscEkran() = zapomnijKarty()

    // Karty przeglądarki

    var kartyOkna by mutableStateOf<Long?>(null); private set
    /**
     * Tabs of the window in kartyOkna; replies for any other window are dropped.
     */
    var karty by mutableStateOf(listOf<OtwKarta>()); private set
    /** status przy kartach */
    var kartyInfo by mutableStateOf("")

    fun zapomnijKarty() { kartyOkna = null; karty = emptyList(); kartyInfo = "" }

    fun kartyDoMenu(o: OtwOkno) {
        // For the same window the old tabs stay visible while the new ones load.
        if (kartyOkna != o.okno) karty = emptyList()   // inne okno: stare karty znikają
        kartyOkna = o.okno; kartyInfo = tr("Czytam karty…", "Reading tabs…")
        pytajKarty(o.okno)
    }

    /** Wyciąga okno przeglądarki na wierzch i pyta o jego karty. */
    fun przegladarka(o: OtwOkno) {
        val cialo = Otworz.cialoOkno(o.okno, "wierzch") ?: return
        Sterowanie.wibruj(10)
        if (kartyOkna != o.okno) karty = emptyList()
        kartyOkna = o.okno; kartyInfo = tr("Czytam karty…", "Reading tabs…")
        Pilot.wyslij("/api/otworz/okno", cialo, true) { w ->
            if ((w as? Wynik.Blad)?.kod == 404) {
                // A 404 means the window is gone, so the window list is fetched again instead of
                // the tabs.
                kartyInfo = tr("Tego okna już nie ma", "That window is gone"); pytajOkna()
            } else pytajKarty(o.okno)
        }
    }

    fun pytajKarty(okno: Long) {
        Pilot.obok("GET", "/api/otworz/karty?okno=$okno", null, 6_000L, true) { w ->
            if (kartyOkna != okno) return@obok   // odpowiedź dla okna, które już nie jest wybrane
            val kar = (w as? Wynik.Ok)?.let { Otworz.karty(it.tresc) }
            // A reply that can't be read as tabs is handled like an error, and its status code
            // picks the message.
            if (kar != null) pokazKarty(kar) else kartyInfo = when ((w as? Wynik.Blad)?.kod) {
                404 -> { pytajOkna(); tr("Tego okna już nie ma", "That window is gone") }
                429 -> tr("Za szybko", "Too fast")
                503 -> tr("Przeglądarka nie odpowiada, stuknij jeszcze raz",
                    "The browser is not responding, tap again")
                else -> tr("Nie udało się odczytać kart", "Could not read the tabs")
            }
        }
    }

    private fun pokazKarty(k: Otworz.Karty) {
        karty = k.karty
        // Order matters: a minimized window is reported before a private one, and both before an
        // empty list.
        kartyInfo = when {
            k.zminimalizowane -> tr("Okno było zminimalizowane: stuknij przeglądarkę jeszcze raz.",
                "The window was minimized: tap the browser again.")
            k.prywatne -> tr("Okno prywatne: kart nie pokazuję.", "Private window: tabs are not shown.")
            k.karty.isEmpty() -> tr("Nie widzę kart w tym oknie.", "No tabs visible in this window.")
            else -> ""
        }
    }

    /** Wyciąga kartę na wierzch albo ją zamyka. */
    fun karta(k: OtwKarta, zamknij: Boolean = false) {
        // Works only while a window is selected; without one the call does nothing.
        val okno = kartyOkna ?: return
        val cialo = Otworz.cialoKarta(okno, k.karta, if (zamknij) "zamknij" else "wierzch") ?: return
        Sterowanie.wibruj(if (zamknij) 20 else 10)
        // Closing keeps the screen open and shows progress in kartyInfo, while bringing a tab to
        // the top closes the screen.
        if (zamknij) kartyInfo = tr("Zamykam kartę…", "Closing tab…")
        else {
            Sterowanie.pokaz(tr("Karta: ", "Tab: ") + k.tytul.take(40), ms = 1500)
            zamknijEkran()
        }
        Pilot.wyslij("/api/otworz/karta", cialo, true) { w ->
            val ok = w is Wynik.Ok
            // przy zamknięciu komputer może oddać świeżą listę kart
            val kar = (w as? Wynik.Ok)?.let { Otworz.karty(it.tresc) }
            when {
                // A fresh list in the reply is used only if the same window is still selected;
                // otherwise the tabs are asked for again.
                ok && zamknij -> if (kar != null && kartyOkna == okno) pokazKarty(kar)
                else pytajKarty(okno)
                ok -> {}     // na wierzch: nic więcej
                else -> when ((w as? Wynik.Blad)?.kod) {
                    404 -> {
                        kartyInfo = tr("Lista kart się zmieniła", "The tab list changed")
                        if (zamknij) pytajKarty(okno)
                        else Sterowanie.pokaz(tr("Tej karty już nie ma", "That tab is gone"), zly = true)
                    }
                    409 -> {
                        // A 409 code can only come from a Blad, so this cast holds.
                        val blad = w as Wynik.Blad
                        // The server's text is shortened to 80 characters for the tab status and
                        // to 60 for the popup.
                        kartyInfo = blad.opis.take(80)
                        if (!zamknij) Sterowanie.pokaz(blad.opis.take(60), zly = true)
                    }
                    429 -> { kartyInfo = tr("Za szybko", "Too fast")
                        if (!zamknij) Sterowanie.pokaz(tr("Za szybko", "Too fast"), zly = true) }
                    else -> { kartyInfo = tr("Nie udało się", "Failed")
                        if (!zamknij) Sterowanie.pokaz(tr("Nie udało się przełączyć karty",
                            "Could not switch tabs"), zly = true) }
                }
            }
        }
    }

    // Ostatnie pliki programu

    var pliki by mutableStateOf<List<OtwPlik>?>(null); private set
    /**
     * pliki is null only while a request is pending; every reply sets a list, which is empty on
     * failure.
     */
    var plikiInfo by mutableStateOf("")
    /**
     * Id of the program whose files are wanted; an empty value means no request is current.
     */
    private var plikiDla = ""

    fun pytajPliki(p: OtwPozycja) {
        plikiDla = p.id; pliki = null
        plikiInfo = tr("Pobieram ostatnie pliki…", "Fetching recent files…")
        Pilot.obok("GET", "/api/otworz/pliki?id=${p.id}", null, 6_000L, true) { w ->
            if (plikiDla != p.id) return@obok   // odpowiedź dla innego programu
            // Null here means the request failed; an empty list means it worked but no files came
            // back.
            val lista = (w as? Wynik.Ok)?.let { Otworz.pliki(it.tresc) }
            pliki = lista ?: emptyList()
            plikiInfo = when {
                lista?.isEmpty() == true -> tr("Windows nie pamięta żadnych plików tego programu.",
                    "Windows remembers no files for this program.")
                lista != null -> ""
                (w as? Wynik.Blad)?.kod == 400 -> tr("Ten program nie ma listy ostatnich plików.",
                    "This program has no recent files list.")
                (w as? Wynik.Blad)?.kod == 404 -> tr("Tej funkcji tu nie ma (starszy pilot) albo programu już nie ma.",
                    "This feature is not available here (older pilot), or the program is gone.")
                (w as? Wynik.Blad)?.kod == 429 -> tr("Za szybko", "Too fast")
                else -> tr("Nie udało się pobrać listy plików.", "Could not fetch the file list.")
            }
        }
    }

    /**
     * Clearing plikiDla makes any reply still pending be ignored.
     */
    fun zapomnijPliki() { plikiDla = ""; pliki = null; plikiInfo = "" }

    fun otworzPlik(p: OtwPozycja, f: OtwPlik) {
        val cialo = Otworz.cialoPlik(p.id, f) ?: return
        Sterowanie.wibruj(10)
        policz(p.id)
        Sterowanie.pokaz("Otwieram: " + f.nazwa.take(40), ms = 1500)
        // The file list is forgotten before the request, so the screen closes whatever the result.
        zapomnijPliki()
        ScenyStan.menuDla = null
        zamknijEkran()
        Pilot.wyslij("/api/otworz", cialo, true) { w ->
            if (w !is Wynik.Ok) Sterowanie.pokaz(when ((w as? Wynik.Blad)?.kod) {
                429 -> tr("Za szybko", "Too fast")
                404 -> tr("Tego pliku już nie ma", "That file is gone")
                409 -> tr("Lista plików się zmieniła", "The file list changed")
                else -> tr("Nie udało się otworzyć pliku", "Could not open the file")
            }, zly = true)
        }
    }

    /** Zamyka okno i po chwili odświeża listę okien. */
    fun zamknij(o: OtwOkno) {
        // If the selected window is closed, its tabs are forgotten before the request goes out.
        if (kartyOkna == o.okno) { kartyOkna = null; karty = emptyList() }
        val cialo = Otworz.cialoOkno(o.okno, "zamknij") ?: return
        Sterowanie.wibruj(20)
        Pilot.wyslij("/api/otworz/okno", cialo, true) { w ->
            info = if (w is Wynik.Ok) tr("Zamykam: ", "Closing: ") + o.nazwa.take(40)
            else if ((w as? Wynik.Blad)?.kod == 429) tr("Za szybko", "Too fast")
            else tr("Nie udało się zamknąć", "Could not close")
            // The window list is fetched 700 ms after the reply, whether the close worked or not.
            glowny.postDelayed({ pytajOkna() }, 700)
        }
    }

    /**
     * Toggles a favourite and saves the result right away.
     */
    fun przypnij(p: OtwPozycja) {
        val nowe = Otworz.przelaczUlubione(ulubione, p.id)
        Sterowanie.wibruj(20)
        // The size change tells what happened: one more means pinned, one fewer means unpinned,
        // and no change means the limit stopped the toggle.
        info = when {
            nowe.size > ulubione.size -> tr("Przypięte: ", "Pinned: ") + p.nazwa.take(40)
            nowe.size < ulubione.size -> tr("Odpięte: ", "Unpinned: ") + p.nazwa.take(40)
            else -> tr("Ulubionych może być najwyżej 24", "You can have at most 24 favorites")
        }

        ulubione = nowe
        // Saved even when nothing changed.
        prefs?.edit()?.putString("ulubione", Otworz.idsNaTekst(nowe))?.apply()
    }

    /** Jednorazowo dodaje przycisk „@otworz” do układu myszy dla jednego profilu. */
    fun przyciskRaz() {
        val p = prefs ?: return
        // Runs only for one profile, and only until the flag is set.
        if (Pilot.profil != "zenek" || p.getBoolean("przyciskDodany", false)) return
        // The flag is set before the layout is checked, so this never runs again, even if the
        // button was already there or adding it failed.
        p.edit().putBoolean("przyciskDodany", true).apply()
        val u: Uklad = Sterowanie.uklad
        if (u.mysz.any { it.k == listOf("@otworz") }) return
        // The layout is saved only when dodaj reports that the slot was added.
        if (u.dodaj(Slot(listOf("@otworz")), false)) Sterowanie.zapiszUklad()
    }
}
