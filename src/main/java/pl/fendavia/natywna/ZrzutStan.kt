/*
 * Holds the screen-capture UI as Compose state in one singleton, so the screen redraws whenever a
 * field changes. A tap or a drag opens the action wheel: slizgStart must come before slizgRuch and
 * slizgKoniec, and the piece chosen goes through wybierz to a panel, the preview or wykonaj.
 * otworzPodglad downloads a JPEG from the computer, decodes a scaled-down bitmap to show, and
 * keeps the raw bytes. While the user drags a selection, ramkaNaKomputer mirrors it on the
 * computer at a limited rate. podgladTekst and podgladZrzut read text or take a screenshot of the
 * selected region, and zamknij resets every field to idle.
 */
package pl.fendavia.natywna

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import org.json.JSONObject

import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.Wynik
import pl.fendavia.lacze.ZrzutTekst

/**
 * Stan zrzutu ekranu: koło akcji pod palcem, podgląd z zaznaczaniem kawałka
 * i odczyt tekstu z ekranu komputera.
 */
object ZrzutStan {

    /** Tryb: "" nic, "luk" koło akcji, "podglad" podgląd zrzutu, albo nazwa otwartego panelu. */
    var tryb by mutableStateOf("")

    var kotwica by mutableStateOf(Offset.Zero)

    /** Który kawałek (indeks w KOLKA) jest pod palcem teraz, -1 = żaden. */
    var podPalcem by mutableIntStateOf(-1)
    /**
     * True only between slizgStart and slizgKoniec; slizgRuch and slizgKoniec ignore calls outside
     * that window, so a stray drag end fires no action.
     */
    private var slizg = false
    /**
     * Hit radius passed to ZrzutTekst.kolkoPodPalcem together with miejsca.
     */
    internal var zasieg = 0f
    /**
     * Piece positions, which must be in KOLKA order, because the index found by slizgRuch is used
     * to index KOLKA.
     */
    internal var miejsca: List<Offset> = emptyList()

    // Podgląd zrzutu (do zaznaczania kawałka palcem).
    var obraz: ImageBitmap? by mutableStateOf(null)
    /**
     * Coordinates are fractions of the whole screen, as CALOSC (0, 0, 1, 1) shows.
     */
    var ramka: ZrzutTekst.Ramka? by mutableStateOf(null)   // null = brak zaznaczenia
    var laduje by mutableStateOf(false)
    /**
     * The original bytes, not the downsampled bitmap, so a screenshot taken from the preview keeps
     * full resolution.
     */
    private var jpeg: ByteArray? = null   // pobrany zrzut, podawany dalej w podgladZrzut

    /** Wysyła ramkę na komputer, nie częściej niż co 80 ms; koniec = true wysyła zawsze.
     *  Brak ramki chowa ją na komputerze. */
    private var ramkaByla = false
    /**
     * Uptime of the last send; ramkaByla records whether the computer currently shows a frame, so
     * the hide request goes out only once.
     */
    private var ramkaWyslana = 0L
    fun ramkaNaKomputer(koniec: Boolean = false) {
        // Frames are never sent over the TUNEL route.
        if (wTunelu) return
        val r = ramka
        // An empty JSON body is what hides the frame.
        if (r == null) { ramkaSchowaj(); return }
        val teraz = SystemClock.uptimeMillis()
        // Throttle: with calls at 0, 30 and 90 ms, only 0 and 90 are sent, but a call at 30 with
        // koniec = true goes through.
        if (!koniec && teraz - ramkaWyslana < 80) return
        ramkaWyslana = teraz
        ramkaByla = true
        Pilot.obok(
            "POST", "/api/screen/ramka",
            JSONObject().put("x", r.x).put("y", r.y).put("w", r.w).put("h", r.h),
            3000,
        ) {}
    }

    private fun ramkaSchowaj() {
        // Without a frame shown earlier there is nothing to hide, so no request is made.
        if (!ramkaByla || wTunelu) return
        ramkaByla = false
        Pilot.obok("POST", "/api/screen/ramka", JSONObject(), 3000) {}
    }

    /** Folder na komputerze otwarty: zapamiętaj termin (20 s od teraz). */
    fun folderOtwarty() {
        // Deadline on the uptime clock; zamknijFolder resets it to 0.
        folderDo = SystemClock.uptimeMillis() + 20_000
    }
    var folderDo by mutableStateOf(0L)
    var pracuje by mutableStateOf(false)
    var zapisano by mutableIntStateOf(0)

    fun zamknijFolder() {
        // Cleared before the request, so the deadline is gone even if the close fails; a failure
        // only shows a message.
        folderDo = 0L
        Sterowanie.wibruj(10)
        Pilot.obok("POST", "/api/screen/zamknij-folder", null, 5000) { w ->
            if (w !is Wynik.Ok) {
                Sterowanie.pokaz(tr("Nie udało się zamknąć folderu", "Couldn't close the folder"), zly = true)
            }
        }
    }

    /** „tekst” czy „zrzut”. */
    var cel by mutableStateOf("tekst")

    val wTunelu get() = Pilot.droga == Droga.TUNEL

    fun zamknij() {
        // History is closed while tryb still says "historia", and before tryb is cleared.
        if (tryb == "historia") HistoriaStan.zamknij()
        ramkaSchowaj()
        tryb = ""
        podPalcem = -1
        slizg = false
        // Clearing tryb also makes a shot download that is still pending drop its result in
        // otworzPodglad.
        obraz = null
        ramka = null
        laduje = false
        jpeg = null
    }

    /** Zamyka podgląd zrzutu (stuknięcie obok albo ✕); inny otwarty tryb zostaje. */
    fun zamknijPodglad() { if (tryb == "podglad") zamknij() }

    /** Stuknięcie: zamyka otwarty tryb, inaczej otwiera podgląd albo koło akcji (wg wyglądu). */
    fun stuk() {
        if (tryb.isNotEmpty()) { zamknij(); return }
        // A tap toggles: any open mode closes first, and nothing else happens on that tap.
        if (ZrzutTekst.wyglad(Opcje.zrzutWyglad) == "podglad") otworzPodglad() else tryb = "luk"
    }

    fun ostatnia() {
        Sterowanie.wibruj(25)
        // Repeats the remembered action; zapamietaj then finds it unchanged and writes nothing.
        wykonaj(ZrzutTekst.akcja(Opcje.zrzutOstatnia))
    }

    fun slizgStart() {
        slizg = true
        podPalcem = -1
        tryb = "luk"
    }

    fun slizgRuch(p: Offset) {
        if (!slizg) return
        val i = ZrzutTekst.kolkoPodPalcem(p.x, p.y, miejsca.map { it.x to it.y }, zasieg)
        // Vibrates only when the piece changes, so a finger resting on one piece does not buzz
        // repeatedly, and leaving every piece (-1) gives no buzz.
        if (i != podPalcem) {
            podPalcem = i
            if (i >= 0) Sterowanie.wibruj(8)   // wyczuwalne trafienie w kawałek
        }
    }

    fun slizgKoniec() {
        if (!slizg) return
        slizg = false
        // Read before the reset; the indices check drops -1, so releasing outside every piece does
        // nothing.
        val i = podPalcem
        podPalcem = -1
        if (i in KOLKA.indices) wybierz(KOLKA[i].akcja)
    }

    /** Wybór kawałka: panele się wysuwają, „ekran” otwiera podgląd, reszta od razu się wykonuje. */
    fun wybierz(akcja: String) {
        Sterowanie.wibruj(10)
        when (akcja) {
            "zgraj", "pliki", "historia" -> otworzPanel(akcja)
            "ekran" -> otworzPodglad()
            else -> { tryb = ""; wykonaj(akcja) }
        }
    }

    /** Otwiera panel kawałka; zamyka historię, gdy przechodzimy do innego panelu. */
    fun otworzPanel(co: String) {
        if (tryb == "historia" && co != "historia") HistoriaStan.zamknij()
        tryb = co
        if (co == "historia") HistoriaStan.sekcja = true
        else if (co == "pliki") Pliki.odswiez()
    }

    /** Zapamiętuje akcję jako ostatnio użytą (zapis w opcjach tylko przy zmianie). */
    private fun zapamietaj(akcja: String) {
        if (Opcje.zrzutOstatnia != akcja) {
            Opcje.zrzutOstatnia = akcja
            Opcje.zapisz("zrzutOstatnia", akcja)
        }
    }

    fun wykonaj(akcja: String) {
        zapamietaj(akcja)
        when (akcja) {
            "zrzut" -> zrzut(null)
            "tekst" -> tekst(null)
            "kawalek", "zrzutKawalek" -> otworzPodglad(if (akcja == "kawalek") "tekst" else "zrzut")
        }
    }

    fun otworzPodglad(naCo: String = "tekst") {
        // The selection starts as CALOSC, so without dragging, kawalek returns null and the whole
        // screen is used.
        cel = naCo; tryb = "podglad"; obraz = null; ramka = CALOSC; laduje = true
        jpeg = null
        Pilot.bajty("/api/screen/shot", max = 30_000_000, limitMs = 30_000) { b, w ->
            if (tryb != "podglad") return@bajty
            laduje = false
            val bmp = b?.let { dekoduj(it) }
            if (b == null || bmp == null) {
                zamknij()
                Sterowanie.pokaz(
                    if (w is Wynik.Blad && w.kod == 404) tr(
                        "Zrzutu nie ma w tej wersji pilota",
                        "No screenshots in this pilot version",
                    ) else tr("Nie udało się pobrać zrzutu", "Could not get the screenshot"),
                    zly = true)
                return@bajty
            }
            obraz = bmp.asImageBitmap()
            // Bytes are stored only after a successful decode.
            jpeg = b
        }
    }

    // Zmniejsza próbkowaniem co 2×, dopóki szerokość zostaje co najmniej 1600 px; brak pamięci = null.
    private fun dekoduj(b: ByteArray): Bitmap? =
        try {
            // The first pass reads only the dimensions, without allocating pixels.
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(b, 0, b.size, opt)
            var probka = 1
            // Width 3840 gives a sample of 2 (1920 px), width 7680 gives 4 (1920 px), and width
            // 1920 stays at 1, because halving it would fall below 1600.
            while (opt.outWidth / (probka * 2) >= 1600) probka *= 2
            val l = b.size
            BitmapFactory.decodeByteArray(b, 0, l,
                BitmapFactory.Options().apply { inSampleSize = probka })
        } catch (e: OutOfMemoryError) { null }

    val CALOSC = ZrzutTekst.Ramka(0.0, 0.0, 1.0, 1.0)

    /** Zaznaczony kawałek albo null (cały ekran, pełna ramka ≈ brak wycinania). */
    fun kawalek(): ZrzutTekst.Ramka? {
        val r = ramka ?: return null
        // A 0.002 tolerance: x = 0.001 and w = 0.998 still count as the full screen, so no
        // cropping is requested.
        if (r.x <= 0.002 && r.y <= 0.002 && r.w >= 0.996 && r.h >= 0.996) return null
        return r
    }

    /** Tekst z podglądu; po udanym odczycie zamyka podgląd. */
    fun podgladTekst() {
        // Checked here as well so that a blocked attempt is not remembered as the last action.
        if (wTunelu) {
            Sterowanie.pokaz(tr(
                "Tekst z ekranu działa tylko w domu",
                "Screen text works only at home",
            ), zly = true)
            return
        }
        val r = kawalek()
        // The names saved here match the cases in wykonaj, so ostatnia repeats the same kind of
        // read.
        zapamietaj(if (r != null) "kawalek" else "tekst")
        tekst(r) { if (it) zamknij() }
    }

    /** Zrzut z podglądu, z już pobranym obrazem; po sukcesie zamyka podgląd. */
    fun podgladZrzut() {
        val r = kawalek()
        zapamietaj(if (r != null) "zrzutKawalek" else "zrzut")
        // jpeg is null while the shot is still loading, so the shared helper then gets no
        // phone-side image.
        zrzut(r, obrazTelefonu = jpeg) { if (it) zamknij() }
    }

    private fun cialoRamki(j: JSONObject, r: ZrzutTekst.Ramka?): JSONObject {
        // Adds coordinates only for a region and returns the same object it was given.
        if (r != null) j.put("x", r.x).put("y", r.y).put("w", r.w).put("h", r.h)
        return j
    }

    fun zrzut(r: ZrzutTekst.Ramka?, obrazTelefonu: ByteArray? = null, koniec: (Boolean) -> Unit = {}) {
        pracuje = true
        // pracuje stays true until the helper reports back.
        Narzedzia.zrzutWedlugOpcji(r, obrazTelefonu) { ok -> pracuje = false; koniec(ok) }
    }

    /** Odczytuje tekst z ekranu komputera (całe okno albo kawałek) i kopiuje go do schowka. */
    fun tekst(r: ZrzutTekst.Ramka?, koniec: (Boolean) -> Unit = {}) {
        if (wTunelu) {
            Sterowanie.pokaz(tr(
                "Tekst z ekranu działa tylko w domu",
                "Screen text works only at home",
            ), zly = true)
            koniec(false)
            return
        }
        // Przy synchronizacji tekst idzie do obu schowków.
        val s = if (Opcje.synchro) "oba"
                else ZrzutTekst.schowek(Opcje.zrzutSchowek)
        val cialo = cialoRamki(
            JSONObject().put("co", if (r != null) "kawalek" else "okno")
                .put("schowek", ZrzutTekst.doKomputera(s)),
            r)
        pracuje = true
        // The message lasts 15 s while the request may take up to 20 s.
        Sterowanie.pokaz(tr("Czytam tekst…", "Reading text…"), ms = 15_000)
        Pilot.obok("POST", "/api/screen/tekst",
            cialo,
            limitMs = 20_000) { w ->
            pracuje = false
            // Null for any non-Ok result; an Ok without "tekst" becomes "" and takes the blank
            // path, and long text is cut to 20,000 characters.
            val t = (w as? Wynik.Ok)?.json?.optString("tekst", "")?.take(20_000)
            if (t == null) {
                val blad = w as? Wynik.Blad
                Sterowanie.pokaz(
                    if (blad != null && blad.kod == 429) tr(
                        "Za szybko, poczekaj 2 s",
                        "Too fast, wait 2 s",
                    ) else if (blad != null && blad.kod == 404) tr(
                        "Pilot na komputerze jest starszy: zrestartuj go",
                        "The pilot on the computer is older: restart it",
                    ) else tr(
                        "Nie udało się odczytać tekstu",
                        "Could not read the text",
                    ), zly = true, ms = 3500)
                koniec(false)
                return@obok
            }
            if (t.isBlank()) {
                Sterowanie.pokaz(tr("Nie znalazłem tekstu", "No text found"),
                    zly = true, ms = 3000)
                koniec(false)
                return@obok
            }
            // If the phone clipboard write fails, doTel is false and the message names the
            // computer clipboard, or reports a failure when the computer clipboard was not chosen.
            val doTel = if (ZrzutTekst.doTelefonu(s)) doSchowkaTelefonu(t) else false
            if (!doTel && !ZrzutTekst.doKomputera(s)) {
                Sterowanie.pokaz(tr("Nie udało się skopiować tekstu", "Could not copy the text"),
                    zly = true, ms = 3000)
                koniec(false)
                return@obok
            }
            val gdzie = when {
                doTel && ZrzutTekst.doKomputera(s) -> tr("do obu schowków", "to both clipboards")
                doTel -> tr("do schowka telefonu", "to the phone clipboard")
                else -> tr("do schowka komputera", "to the computer clipboard")
            }
            Sterowanie.wibruj(15)
            Sterowanie.pokaz(
                "${tr("Skopiowano tekst", "Text copied")} (${tr(ZrzutTekst.znakow(t.length), "${t.length} chars")}) " +
                        "$gdzie: „${ZrzutTekst.poczatek(t)}”",
                zly = false, ms = 4000)
            koniec(true)
        }
    }

    /**
     * Any exception, including a missing clipboard service, yields false instead of propagating.
     */
    private fun doSchowkaTelefonu(t: String): Boolean = try {
        val cm = Sterowanie.kontekst().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("BoberRemote", t))
        true
    } catch (e: Exception) { false }
}
