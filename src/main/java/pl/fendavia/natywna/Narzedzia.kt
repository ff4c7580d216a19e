/*
 * Takes screenshots of the remote computer and sends them where the current options say. They can
 * go to a folder on the computer, to the host's box and then down to the phone's Downloads, to the
 * phone and computer clipboards, or straight into the phone's Pictures through MediaStore.
 * zrzutWedlugOpcji is the entry point and picks a route from Opcje. Each route either posts to
 * /api/screen/shot-save or fetches raw bytes from /api/screen/shot, shows a status message through
 * Sterowanie.pokaz and tells the caller's koniec whether the shot counted as done. Cropping and
 * the cache-file write run on a worker thread, and the result comes back to the main thread before
 * the clipboard is touched.
 */
package pl.fendavia.natywna

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.Wynik
import pl.fendavia.lacze.ZrzutTekst

/**
 * Holds no state of its own; everything it reads lives in Opcje, Pilot, Pliki and ZrzutStan.
 */
object Narzedzia {

    // Bober: dźwięk odtwarzany na komputerze; przy błędzie zgłaszany
    // źródłu polecenia.
    fun bober(zrodlo: String) {
        Pilot.wyslij("/api/sound", JSONObject().put("name", "bober")) {
            if (it !is Wynik.Ok) Sterowanie.blad(zrodlo)
        }
    }

    fun zrzut() {
        // Shortcut with no crop frame and no preloaded JPEG; the empty callback means this caller
        // ignores the outcome.
        zrzutWedlugOpcji(null, null) { }
    }

    // Wybór ścieżki zrzutu według opcji: synchro + "kopiuj" -> schowki,
    // synchro -> skrzynka i telefon, zrzutGdzie "telefon" -> tylko telefon,
    // inaczej zapis na komputerze.
    fun zrzutWedlugOpcji(ramka: ZrzutTekst.Ramka?, jpeg: ByteArray?, koniec: (Boolean) -> Unit) {
        // Order matters: the "kopiuj" check must come before the plain synchro check, or synchro
        // with kopiuj would fall into the box-and-phone route. Example: synchro=true with
        // screenCo="oba" skips this branch and reaches zrzutWObuMiejscach with
        // naKomputerzeZostaje=true.
        if (Opcje.synchro && Opcje.screenCo == "kopiuj") {
            screenDoSchowkow(ramka, jpeg, koniec)
        } else if (Opcje.synchro) {
            zrzutWObuMiejscach(ramka, true, koniec)
        } else if (Opcje.zrzutGdzie == "telefon") {
            // The phone-only route still goes through the host's box: the file is saved there,
            // downloaded, then deleted because naKomputerzeZostaje is false.
            zrzutWObuMiejscach(ramka, false, koniec)
        } else zrzutNaKomputer(ramka, koniec)
    }

    // Zrzut do skrzynki na komputerze + pobranie go na telefon
    // (Pobrane/BoberRemote). Nazwa pliku wraca w json.name. Gdy kopia nie
    // ma zostać na komputerze, po udanym pobraniu jest kasowana ze skrzynki.
    // Synchro + "oba": host kopiuje zrzut do swojego schowka (schowek:true),
    // a pobrana kopia trafia do schowka telefonu.
    fun zrzutWObuMiejscach(
        ramka: ZrzutTekst.Ramka?,
        naKomputerzeZostaje: Boolean,
        koniec: (Boolean) -> Unit,
    ) {
        // Any route other than TUNEL counts as home, and only at home are the host clipboard and
        // preview requested.
        val wDomu = Pilot.droga != Droga.TUNEL
        // halfbox needs the copy to stay on the computer, so the phone-only call with false never
        // qualifies.
        val halfbox = naKomputerzeZostaje && Opcje.synchro && Opcje.screenCo == "oba"
        val body = JSONObject().put("folder", "skrzynka")
        if (halfbox && wDomu) body.put("schowek", true)
        // synchro (poza trybem "kopiuj") w domu: host pokazuje podgląd zrzutu
        val podglad = naKomputerzeZostaje && Opcje.synchro &&
                Opcje.screenCo != "kopiuj" && wDomu
        if (podglad) body.put("pokaz", true)
        // The optional frame is sent as x, y, w, h in the frame's own units; without a frame no
        // crop fields are sent.
        ramka?.let {
            body.put("x", it.x).put("y", it.y).put("w", it.w).put("h", it.h)
        }
        Pilot.obok("POST", "/api/screen/shot-save", body, limitMs = 15_000) { wynik ->
            // Zwrotka: nazwa zapisanego pliku w json.name
            val name = (wynik as? Wynik.Ok)?.json?.opt("name") as? String
            // A name is accepted only if it is a non-empty string of at most 120 characters; a
            // missing, non-string or longer value takes the error branch even when the request
            // returned Ok.
            val nazwa = name?.takeIf { it.isNotEmpty() && it.length <= 120 }
            if (nazwa != null) {
                // host pokazuje folder zrzutu - zsynchronizuj stan wachlarza
                if (podglad) ZrzutStan.folderOtwarty()
                Sterowanie.pokaz(
                    tr(
                        "Pobieram zrzut na telefon…",
                        "Downloading the screenshot to the phone…"
                    ), false, 15_000
                )
                // The download is asynchronous: its callback later replaces the progress message
                // with the final result, while koniec(true) below fires at once because the file
                // already exists on the computer.
                Pliki.samo(nazwa) { ok ->
                    if (ok) {
                        // udane pobranie bez zostawiania na komputerze =
                        // skasuj kopię w skrzynce
                        if (!naKomputerzeZostaje) Pliki.usun(nazwa)
                        // licznik zrzutów zapisanych w skrzynce
                        if (naKomputerzeZostaje) ZrzutStan.zapisano++
                    }
                    // halfbox: host trzyma kopię w swoim schowku; tutaj
                    // pobrana kopia idzie do schowka telefonu.
                    val wObuSchowkach = ok && halfbox
                        && Pliki.pobrany?.let { uriDoSchowka(it) } == true
                    // Cases are checked top-down; the both-clipboards wording also needs wDomu,
                    // because schowek was only put in the request at home.
                    val tekst = when {
                        wObuSchowkach && wDomu ->
                            tr("Screen zapisany i w obu schowkach do wklejenia ✓",
                               "Screenshot saved and on both clipboards ✓")
                        wObuSchowkach ->
                            tr("Screen zapisany i w schowku telefonu (schowek komputera tylko w domu) ✓",
                               "Screenshot saved and on the phone clipboard ✓")
                        ok && naKomputerzeZostaje ->
                            tr("Zrzut w skrzynce i w telefonie (Pobrane/BoberRemote) ✓",
                               "Screenshot in the box and on the phone (Downloads/BoberRemote) ✓")
                        ok -> tr("Zrzut w telefonie (Pobrane/BoberRemote) ✓",
                                 "Screenshot on the phone (Downloads/BoberRemote) ✓")
                        else -> tr("Zrzut w skrzynce na komputerze; na telefon się nie udało (Pliki w wachlarzu zrzutu)",
                                   "Screenshot in the box on the computer; phone download failed (Files in the screenshot fan)")
                    }
                    // A failed download is shown as an error, but the shot itself was already
                    // reported as taken.
                    Sterowanie.pokaz(tekst, !ok, 4_000)
                }
                koniec(true)
            } else {
                // Codes map to messages: 429 means too fast, 507 means the box is full, and 400 or
                // 404 mean an older host; anything else, including Ok without a usable name, gets
                // the generic text.
                val blad = when {
                    wynik is Wynik.Blad && wynik.kod == 429 ->
                        tr("Za szybko, poczekaj 2 s", "Too fast, wait 2 s")
                    wynik is Wynik.Blad && wynik.kod == 507 ->
                        tr("Skrzynka pełna (2 GB): usuń coś w Plikach (wachlarz zrzutu)",
                           "Box full (2 GB): delete something in Files in the screenshot fan")
                    wynik is Wynik.Blad &&
                        (wynik.kod == 404 || wynik.kod == 400) ->
                        tr("Pilot na komputerze jest starszy: zrestartuj go",
                           "The pilot on the computer is older: restart it")
                    else -> tr("Zrzut się nie udał", "Screenshot failed")
                }
                Sterowanie.pokaz(blad, true, 3_500)
                koniec(false)
            }
        }
    }

    // Synchro + "kopiuj": w domu host kopiuje zrzut do swojego schowka
    // (shot-save z schowek:true, bez zapisu), a obrazek trafia też do
    // schowka telefonu - z podanego jpeg-a albo pobrany z /api/screen/shot.
    // W tunelu tylko schowek telefonu.
    fun screenDoSchowkow(
        ramka: ZrzutTekst.Ramka?, jpeg: ByteArray?,
        koniec: (Boolean) -> Unit,
    ) {
        // In the tunnel the host clipboard is skipped entirely, so naKomp is false and only the
        // phone clipboard is tried.
        if (Pilot.droga == Droga.TUNEL) {
            screenDoTelefonu(ramka, jpeg, false, koniec)
            return
        }
        // zapisz=false asks for the clipboard copy without writing a file.
        val body = JSONObject().put("schowek", true).put("zapisz", false)
        ramka?.let {
            body.put("x", it.x).put("y", it.y).put("w", it.w).put("h", it.h)
        }
        Pilot.obok("POST", "/api/screen/shot-save", body,
            limitMs = 15_000) { wynik ->
            val naKomp = wynik.let {
                // naKomp is true only when an Ok reply reports schowek as the boolean true.
                it is Wynik.Ok && it.json?.opt("schowek") == true
            }
            // 429 = za szybko; 400/404 = starszy host bez tej funkcji.
            if (!naKomp && wynik is Wynik.Blad &&
                (wynik.kod == 429 || wynik.kod == 400 || wynik.kod == 404)) {
                val blad = when (wynik.kod) {
                    429 -> tr("Za szybko, poczekaj 2 s", "Too fast, wait 2 s")
                    else -> tr("Pilot na komputerze jest starszy: zrestartuj go",
                        "The pilot on the computer is older: restart it")
                }
                Sterowanie.pokaz(blad, true, 3_500)
                koniec(false)
                return@obok
            }
            // A JPEG passed in by the caller is reused; otherwise the full screen is fetched and
            // the frame is cropped locally in screenDoTelefonu.
            if (jpeg != null) {
                screenDoTelefonu(ramka, jpeg, naKomp, koniec)
            } else {
                Pilot.bajty("/api/screen/shot", 30_000_000, 30_000) { b, _ ->
                    screenDoTelefonu(ramka, b, naKomp, koniec)
                }
            }
        }
    }

    // Obrazek do schowka telefonu: plik w cache, FileProvider i ClipData
    // z flagą IS_SENSITIVE.
    private fun screenDoTelefonu(
        ramka: ZrzutTekst.Ramka?, jpeg: ByteArray?, naKomp: Boolean,
        koniec: (Boolean) -> Unit,
    ) {
        // Bytes are refetched only in the tunnel. At home a null jpeg falls through, and the
        // thread reports the host clipboard result alone. The recursive call always gets non-null
        // bytes, so it cannot loop.
        if (jpeg == null && !naKomp && Pilot.droga == Droga.TUNEL) {
            // brak obrazka: pobierz zrzut z komputera
            Pilot.bajty("/api/screen/shot", 30_000_000, 30_000) { b, _ ->
                if (b != null) {
                    screenDoTelefonu(ramka, b, false, koniec)
                } else {
                    Sterowanie.pokaz(
                        tr("Screen się nie udał", "Screenshot failed"), true)
                    koniec(false)
                }
            }
            return
        }
        // Decoding, cropping and the file write run off the main thread; the clipboard call and
        // messages are posted back through naGlownym.
        Thread({
            // Cropping happens only when both bytes and a frame exist; a failed crop yields null
            // and the phone side fails.
            val b = if (jpeg != null && ramka != null) przytnij(jpeg, ramka) else jpeg
            val uri = b?.let { doPamieci(Sterowanie.kontekst(), it) }
            Sterowanie.naGlownym {
                val wSchowku = uri != null && uriDoSchowka(uri)
                val wDomu = Pilot.droga != Droga.TUNEL
                val tekst = when {
                    wSchowku && naKomp -> tr("Screen w obu schowkach do wklejenia ✓",
                        "Screenshot on both clipboards ✓")
                    wSchowku && !wDomu -> tr(
                        "Screen w schowku telefonu (schowek komputera tylko w domu) ✓",
                        "Screenshot on the phone clipboard ✓")
                    // Reached at home when the host did not confirm its clipboard copy.
                    wSchowku -> tr("Screen w schowku telefonu (komputer zajęty)",
                        "Screenshot on the phone clipboard (computer busy)")
                    naKomp -> tr("Screen w schowku komputera (telefon się nie udał)",
                        "Screenshot on the computer clipboard (phone failed)")
                    else -> tr("Screen się nie udał", "Screenshot failed")
                }
                Sterowanie.pokaz(tekst, !wSchowku, 3_500)
                // Counts as success if either clipboard got the image.
                koniec(naKomp || wSchowku)
            }
        }, "screen-schowek").start()
    }

    // Wycina ramkę z JPEG-a; null przy błędzie.
    private fun przytnij(b: ByteArray, r: ZrzutTekst.Ramka): ByteArray? = runCatching {
        val bmp = BitmapFactory.decodeByteArray(b, 0, b.size)
        // The frame is turned into pixels against the decoded size; px is passed as left, top,
        // width, height in the order createBitmap expects. A failed decode or an out-of-range
        // rectangle throws, and runCatching turns that into null.
        val px = r.piksele(bmp.width, bmp.height)
        val wyc = Bitmap.createBitmap(bmp, px[0], px[1], px[2], px[3])
        ByteArrayOutputStream().also {
            // Always re-encoded at JPEG quality 92, whatever the input quality was.
            wyc.compress(Bitmap.CompressFormat.JPEG, 92, it)
        }.toByteArray()
    }.getOrNull()

    private fun doPamieci(ctx: Context, b: ByteArray): Uri? = try {
        val d = File(ctx.cacheDir, "schowek").apply { mkdirs() }
        // Always the same file name, so each new shot replaces the previous clipboard image.
        val f = File(d, "screen.jpg")
        f.writeBytes(b)
        // Plik kasowany po 10 min, o ile nie nadpisał go nowszy zrzut.
        val wersja = f.lastModified()
        Handler(Looper.getMainLooper()).postDelayed({
            if (f.lastModified() == wersja) f.delete()
        }, 600_000L)
        // The authority is the package name plus .schowek and must match a FileProvider declared
        // in the manifest whose paths cover this cache directory.
        FileProvider.getUriForFile(ctx, ctx.packageName + ".schowek", f)
    } catch (e: Exception) {
        null
    }

    // Uri -> schowek telefonu z flagą IS_SENSITIVE. Zwraca, czy się udało.
    fun uriDoSchowka(uri: Uri): Boolean = try {
        val ctx = Sterowanie.kontekst()
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // newUri reads the MIME type through the content resolver; the IS_SENSITIVE extra on the
        // description marks the clip as sensitive content for the system.
        val clip = ClipData.newUri(ctx.contentResolver, "Screen", uri)
        clip.description.extras = PersistableBundle().apply {
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
        // Any exception, such as a security error from the provider, returns false instead of
        // crashing the caller.
        cm.setPrimaryClip(clip)
        true
    } catch (e: Exception) {
        false
    }

    // Zrzut zapisany na komputerze w folderze z opcji (zrzutFolder).
    private fun zrzutNaKomputer(ramka: ZrzutTekst.Ramka?, koniec: (Boolean) -> Unit) {
        // The folder comes straight from the options; with no frame, no crop fields are sent.
        val body = JSONObject().put("folder", Opcje.zrzutFolder)
        ramka?.let { body.put("x", it.x).put("y", it.y).put("w", it.w).put("h", it.h) }
        Pilot.obok("POST", "/api/screen/shot-save", body, limitMs = 15_000) { wynik ->
            val json = (wynik as? Wynik.Ok)?.json
            val tekst = if (json != null) {
                tr("Zrzut zapisany na komputerze: ", "Screenshot saved on the computer: ") +
                    (json.opt("folder") as? String ?: "Obrazy\\Pilot").take(40)
            } else when {
                wynik is Wynik.Blad && wynik.kod == 429 ->
                    tr("Za szybko, poczekaj 2 s", "Too fast, wait 2 s")
                // Unlike the box route, only 404 counts as an older host here; 400 gets the
                // generic message.
                wynik is Wynik.Blad && wynik.kod == 404 ->
                    tr("Zrzutu nie ma w tej wersji pilota", "This remote version has no screenshot")
                else -> tr("Zrzut się nie udał", "Screenshot failed")
            }
            Sterowanie.pokaz(tekst, json == null, 3_500)
            koniec(json != null)
        }
    }

    /**
     * Fetches the full screen with no frame and writes it to Pictures through MediaStore rather
     * than Downloads; it reports only through messages and has no callback.
     */
    fun zrzutNaTelefon(ctx: Context) {
        Sterowanie.pokaz(tr("Pobieram zrzut…", "Downloading screenshot…"))
        Pilot.bajty("/api/screen/shot", 30_000_000, 30_000) { b, _ ->
            if (b == null)
                return@bajty Sterowanie.pokaz(tr("Zrzut się nie udał", "Screenshot failed"), true)
            val ok = zapiszNaTelefonie(ctx, b, "jpg")
            if (ok) {
                Sterowanie.pokaz(tr("Zrzut w telefonie: Obrazy/BoberRemote ✓",
                    "Screenshot on the phone: Pictures/BoberRemote ✓"), false, 3_500)
            } else if (Build.VERSION.SDK_INT < 29) {
                Sterowanie.pokaz(tr("Na tym Androidzie zapis zrzutu na telefon nie działa",
                    "Saving screenshots to the phone doesn't work on this Android"), true)
            } else {
                Sterowanie.pokaz(tr("Nie udało się zapisać zrzutu", "Couldn't save the screenshot"), true)
            }
        }
    }

    // Zapis bajtów do Obrazy/BoberRemote przez MediaStore - true gdy się udał.
    fun zapiszNaTelefonie(ctx: Context, b: ByteArray, rozszerzenie: String): Boolean = try {
        val resolver = ctx.contentResolver
        // Locale.ROOT keeps the timestamp digits plain whatever the phone's language is.
        val nazwa = "zrzut-" +
            SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ROOT).format(Date()) + "." + rozszerzenie
        val cv = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, nazwa)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= 29) {
                // RELATIVE_PATH exists only from API 29; older versions insert without the
                // BoberRemote subfolder.
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/BoberRemote")
            }
        }
        // A null insert or a null stream is turned into an IOException, so the catch returns
        // false.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
            ?: throw IOException()
        (resolver.openOutputStream(uri) ?: throw IOException()).use { it.write(b) }
        true
    } catch (e: Exception) {
        false
    }
}
