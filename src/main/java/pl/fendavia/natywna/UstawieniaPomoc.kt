package pl.fendavia.natywna

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import pl.fendavia.lacze.Klawisze
import pl.fendavia.lacze.Wynik
import java.io.ByteArrayOutputStream
import kotlin.math.max

// Lista zmian w kolejnych wersjach do sekcji „Co nowego”.
internal val CO_NOWEGO = listOf(
    "0.5" to "Media, Schowek z plikami, pełne Ustawienia, Komputer, Zgłoś błąd, Pomoc.",
    "0.4" to "Ekran Pilot: pad z gestami, przyciski nad padem, pisanie, suwaki.",
    "0.3" to "Łatwe łączenie: komputer z listy, kod 6 cyfr albo kod QR.",
)

// Zdjęcie do zgłoszenia: próbka do ≤3200 px, obrót z EXIF, potem bok od 1600 px w dół
// i JPEG, aż zmieści się w 400 KB.
private fun zmniejszZdjecie(ctx: Context, uri: Uri): ByteArray? {
    return try {
        // With inJustDecodeBounds set, only the image header is parsed: no pixels are allocated,
        // and the size lands in outWidth and outHeight. If the stream can't be opened or read,
        // those sizes are not positive, so the loop below leaves the sample factor at 1.
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
        // The sample factor starts at 1 and only doubles, so it is always a power of two, which is
        // the form inSampleSize handles exactly.
        var probka = 1
        // Doubles the factor until the longer side divided by it is at most 3200. For example,
        // 8000×6000 gives 8000, then 4000, then 2000, so probka ends at 4 and the decode below
        // yields about 2000×1500.
        while (max(opt.outWidth, opt.outHeight) / probka > 3200) probka *= 2
        // A second stream is opened because the bounds pass used up the first. The result here is
        // null when the stream can't open or the data isn't a decodable image.
        var bmp: Bitmap? = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = probka })
        }
        // Błąd odczytu EXIF nie przerywa: zdjęcie zostaje bez obrotu.
        val obrot = try {
            // A third stream is opened just for the orientation tag. Only the three plain
            // rotations are mapped, so mirrored or transposed orientations and a missing tag all
            // give 0, and the picture stays as decoded.
            ctx.contentResolver.openInputStream(uri)?.use { st ->
                when (ExifInterface(st).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        } catch (e: Exception) { 0f }
        // Rotation builds a new, filtered bitmap. For 90 and 270 degrees the width and height
        // swap, so the scaling below works on the upright size.
        if (bmp != null && obrot != 0f) bmp = Bitmap.createBitmap(
            bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(obrot) }, true)
        // A failed decode ends here with null, and the caller turns that into the load error
        // message.
        if (bmp == null) return null
        // Zmniejszaj bok o 1/4, aż któraś jakość JPEG zmieści się w 400 KB.
        var wynik: ByteArray? = null
        // The target long side starts at 1600 and shrinks by a quarter with integer math: 1600,
        // 1200, 900, 675, 506. The next value, 379, is under 500, so at most five sizes are tried,
        // and null comes back if none fits.
        var bok = 1600
        while (wynik == null && bok >= 500) {
            // The factor is capped at 1, so small pictures are never enlarged. For example, a
            // 4000×3000 bitmap at bok 1600 gives 0.4 and a 1600×1200 copy, while a 1200×900 one is
            // used as is for the first two rounds.
            val sk = minOf(1f, bok.toFloat() / maxOf(bmp.width, bmp.height))
            val skalowane = if (sk < 1f)
                // coerceAtLeast(1) keeps each side at one pixel or more, so a very thin picture
                // can't be scaled to a zero size.
                Bitmap.createScaledBitmap(bmp, (bmp.width * sk).toInt().coerceAtLeast(1),
                    (bmp.height * sk).toInt().coerceAtLeast(1), true) else bmp
            // Qualities go from best to worst, and the first output that fits wins. break leaves
            // only this inner loop; the while test then ends the outer loop because wynik is set.
            for (jakosc in listOf(80, 65, 50)) {
                val out = ByteArrayOutputStream()
                skalowane.compress(Bitmap.CompressFormat.JPEG, jakosc, out)
                // The size is checked on the stream itself, so the byte array is copied out only
                // for the accepted result; the limit is 400 × 1024 = 409600 bytes.
                if (out.size() <= 400 * 1024) { wynik = out.toByteArray(); break }
            }
            // This also runs after a successful round, but the loop ends right after it because
            // wynik is no longer null.
            bok = bok * 3 / 4
        }
        wynik
    } catch (e: Exception) { null } catch (e: OutOfMemoryError) { null }
}

/**
 * Shows the bug-report form: a description, an optional photo shrunk off the main thread, and a
 * send that goes through the computer link when it is ready and logged in, or else straight from
 * the phone. All status lives in remembered state, so it survives recomposition but starts fresh
 * when the form leaves the composition.
 */
@Composable
fun UstZglos() {
    val c = LocalContext.current
    val konf = LocalConfiguration.current
    // tekst holds the description and zdjecie the shrunk JPEG bytes. wczytuje and wysylam lock the
    // buttons during background work, and komunikat together with blad drive the status line at
    // the bottom.
    var tekst by remember { mutableStateOf("") }
    var zdjecie by remember { mutableStateOf<ByteArray?>(null) }
    var wczytuje by remember { mutableStateOf(false) }
    var komunikat by remember { mutableStateOf("") }
    var blad by remember { mutableStateOf(false) }
    var wysylam by remember { mutableStateOf(false) }
    var pokazInfo by remember { mutableStateOf(false) }
    // The picker hands back null when the user backs out without choosing, and then nothing in the
    // form changes.
    val wybor = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        wczytuje = true; komunikat = ""; blad = false
        // Shrinking a photo can take long and allocate a lot, so it runs on a plain thread. It
        // gets the application context, so the thread holds no reference to the screen's context.
        Thread {
            val r = zmniejszZdjecie(c.applicationContext, uri)
            // Results are posted to the main looper, so the Compose state is only written on the
            // main thread.
            Handler(Looper.getMainLooper()).post {
                wczytuje = false
                zdjecie = r
                // A null result leaves zdjecie empty, so the photo button shows again together
                // with the error text.
                if (r == null) { komunikat = tr("Nie wczytałem zdjęcia", "Couldn't load the photo"); blad = true }
            }
        }.start()
    }
    // Nagłówek karty: ikona, tytuł z podpisem i przycisk informacji.
    Row(
        Modifier.fillMaxWidth().kosteczka(Kawa.kartaMocna, Wzor.karta)
            .padding(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Ik("bug", Kawa.akcent, rozmiar = 30.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(tr("Coś nie działa?", "Something not working?"), color = Kawa.tekst, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(tr("Napisz krótko, co się stało.", "Write briefly what happened."), color = Kawa.tekstCichy, fontSize = 14.sp)
        }
        // The info button only sets pokazInfo; the dialog below is shown from that flag.
        IkonaInfo { pokazInfo = true }
    }
    // The dialog stays up while pokazInfo is true, and its dismiss callback clears the flag.
    if (pokazInfo) OknoInfo(tr("Zgłoś błąd", "Report a problem"), Info(
        tr("Opis i zdjęcie, które sam dodasz, idą do autora z wersją programu i Windows; bez adresów, PIN-u i tego, co piszesz na komputerze. Gdy komputer nie odpowiada, telefon wysyła je sam.",
           "The text and the photo you add go to the author with the program and Windows versions; no addresses, PIN or what you type on the computer. If the computer doesn't answer, the phone sends them itself."),
        ikona = "bug"
    ), { pokazInfo = false })
    // Pole opisu: dopisywany tekst, najwyżej 2000 znaków.
    PoleUst("zglos", tekst, "", tr("Co się stało?", "What happened?"), wiersze = 4,
        pisz = { tekst = (tekst + it).take(2000); if (blad) komunikat = "" },
        kasuj = { tekst = tekst.dropLast(1) })
    // Zdjęcie do zgłoszenia: miniatura z przyciskiem usuwania albo przycisk wyboru z galerii.
    val bajty = zdjecie
    // Copying the delegated state into a local value lets the null check smart-cast, which reading
    // zdjecie directly would not allow.
    if (bajty != null) {
        // Decoding is keyed on the byte array, so it runs once per new photo rather than on every
        // recomposition. A failed decode gives null, and the frame then shows empty but still
        // offers the remove button.
        val obraz = remember(bajty) { try { BitmapFactory.decodeByteArray(bajty, 0, bajty.size)?.asImageBitmap() } catch (e: Exception) { null } catch (e: OutOfMemoryError) { null } }
        // Miniatura w ramce, w rogu przycisk usuwania zdjęcia.
        Box(
            modifier = krawedzMetalu(Modifier.padding(top = 8.dp).fillMaxWidth().height(180.dp)
                .clip(Wzor.karta).background(Kawa.tlo, Wzor.karta), Wzor.karta)
        ) {
            // Fit keeps the whole photo visible with its aspect ratio inside the 180 dp frame,
            // minus the 6 dp inner padding.
            if (obraz != null) Image(obraz, tr("Zdjęcie do zgłoszenia", "Photo for the report"),
                Modifier.matchParentSize().padding(6.dp), contentScale = ContentScale.Fit)
            // The 48 dp clickable box is the touch target around the 38 dp drawn button. It is
            // disabled while sending, so the photo can't be dropped during a send. Clearing
            // zdjecie switches this branch back to the photo button.
            Box(
                Modifier.align(Alignment.TopEnd).padding(4.dp).size(48.dp)
                    .clickable(enabled = !wysylam, onClickLabel = tr("Usuń zdjęcie", "Remove the photo"),
                        role = Role.Button) { Sterowanie.wibruj(8); zdjecie = null },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    Modifier.size(38.dp).kosteczka(Kawa.kartaMocna, Wzor.przycisk(38.dp)),
                    contentAlignment = Alignment.Center
                ) { Ik("x", Kawa.tekst, rozmiar = 18.dp) }
            }
        }
    } else {
        // The label turns into a loading text while the photo is being shrunk. The button stays
        // disabled during loading or sending, so a new pick can't start over a running one.
        PrzyciskSzeroki(tr(if (wczytuje) "Wczytuję…" else "Zdjęcie", if (wczytuje) "Loading…" else "Photo"), "image-plus",
            Modifier.padding(top = 8.dp).fillMaxWidth(), wlaczony = !wczytuje && !wysylam,
            klik = {
                // Wybór zdjęcia systemowym pickerem; gdy telefon go nie ma, tylko komunikat.
                UstPole.zamknij()
                try { wybor.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                catch (e: Exception) { komunikat = tr("Telefon nie ma wyboru zdjęć", "The phone has no photo picker"); blad = true }
            })
    }
    // Wysyłka przez komputer; gdy łącze nie jest gotowe albo komputer nie przyjmie, wprost z telefonu.
    PrzyciskSzeroki(tr(if (wysylam) "Wysyłam…" else "Zgłoś błąd", if (wysylam) "Sending…" else "Report"), "send",
        Modifier.padding(top = 8.dp).fillMaxWidth(), wl = true, wys = 56.dp,
        klik = {
            val t = tekst.trim()
            if (wysylam) return@PrzyciskSzeroki
            if (t.length < 3) { komunikat = tr("Napisz chociaż kilka słów", "Write at least a few words"); blad = true; return@PrzyciskSzeroki }
            UstPole.zamknij(); wysylam = true; komunikat = ""
            val cialo = org.json.JSONObject().put("tekst", t).put("tel", "android").put("pwa", true)
                .put("ekran", "wiecej").put("szer", konf.screenWidthDp.coerceIn(100, 5000))
                .put("wys", konf.screenHeightDp.coerceIn(100, 5000))
            zdjecie?.let { cialo.put("zrzut", Base64.encodeToString(it, Base64.NO_WRAP)) }
            fun wyslijWprost() {
                // The direct path takes the application context before starting its thread, for
                // the same reason as the photo loader.
                val app = c.applicationContext
                Thread {
                    // The return code of ZglosWprost.wyslij is read by the mapping below: 0 means
                    // sent, -1 no internet, 429 too often, and anything else a general failure.
                    val r = ZglosWprost.wyslij(app, cialo)
                    Handler(Looper.getMainLooper()).post {
                        // Any non-zero code counts as an error. Only code 0 clears the description
                        // and photo, so after a failure the user can press the button again with
                        // the same report.
                        wysylam = false
                        blad = r != 0
                        komunikat = when (r) {
                            0 -> { tekst = ""; zdjecie = null; tr("Wysłane. Dziękuję!", "Sent. Thank you!") }
                            -1 -> tr("Brak internetu. Spróbuj później.", "No internet. Try again later.")
                            429 -> tr("Za często. Spróbuj za chwilę.", "Too often. Try again in a moment.")
                            else -> tr("Nie udało się wysłać. Spróbuj później.",
                                       "Couldn't send. Try again later.")
                        }
                    }
                }.start()
            }
            if (Pilot.laczeGotowe && Pilot.zalogowany) {
                // The computer's answer comes through this callback. Ok clears the form. 429 and
                // 400 stop with a message and skip the phone path. Every other error, and any
                // other result type, falls to the direct send, so wysylam stays true until that
                // second attempt reports.
                Pilot.obok("POST", "/api/zgloszenie", cialo, 30_000L) { w ->
                    when (w) {
                        is Wynik.Ok -> { wysylam = false; blad = false; tekst = ""; zdjecie = null; komunikat = tr("Wysłane. Dziękuję!", "Sent. Thank you!") }
                        is Wynik.Blad -> when (w.kod) {
                            // The text sent back by the computer is shown when it has one; an
                            // empty text falls back to the local message, as in the 400 case
                            // below.
                            429 -> { wysylam = false; blad = true; komunikat = w.opis.ifEmpty { tr("Za często. Spróbuj za chwilę.", "Too often. Try again in a moment.") } }
                            400 -> { wysylam = false; blad = true; komunikat = w.opis.ifEmpty { tr("Zgłoszenie odrzucone", "Report rejected") } }
                            else -> wyslijWprost()
                        }
                        // Inny wynik: zgłoszenie idzie wprost z telefonu.
                        else -> wyslijWprost()
                    }
                }
            } else wyslijWprost()
        })
    // The status line is hidden while komunikat is empty, and blad picks the error or success
    // color. Typing in the description clears an error message, which hides this line again.
    if (komunikat.isNotEmpty()) Text(komunikat, Modifier.padding(top = 6.dp),
        color = if (blad) Kawa.blad else Kawa.ok, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Shows the help section. prosty drops actions listed in Klawisze.TYLKO_MAREK from the button list
 * and picks the shorter third tip.
 */
@Composable
fun UstPomoc(prosty: Boolean) {
    Podsekcja(tr("Kopia ustawień", "Settings backup"), "file-down") { SekcjaKopii() }
    Podsekcja(tr("Jak to działa", "How it works"), "circle-help") {
        // POMOC is a getter, so each read rebuilds the list and calls tr again rather than reusing
        // texts built earlier.
        for ((t, o) in POMOC) Temat(t, o)
        Podsekcja(tr("Co robi który przycisk", "What each button does"), "layout-grid") {
            // Actions in Klawisze.UKRYTE never appear, and those in Klawisze.TYLKO_MAREK are
            // dropped only when prosty is true. Entries keep the order of Klawisze.AKCJE, not of
            // OPISY_AKCJI. An action with no description shows just its name, because Temat skips
            // an empty text.
            for ((akcja, nazwa) in Klawisze.AKCJE.filterKeys {
                it !in Klawisze.UKRYTE &&
                (!prosty || it !in Klawisze.TYLKO_MAREK)
            }) Temat(nazwa, pierwszeZdanie(OPISY_AKCJI[akcja] ?: ""))
        }
    }
    Podsekcja(tr("Porady", "Tips"), "lightbulb") { Porady(prosty) }
    Podsekcja(tr("O programie", "About"), "info") { OProgramie() }
}

/**
 * Shows one help entry: a semibold title, with a quieter description under it that is left out
 * entirely when empty.
 */
@Composable
fun Temat(tytul: String, opis: String) {
    Column(Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 2.dp)) {
        Text(tytul, color = Kawa.tekst, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (opis.isNotEmpty()) Text(opis, color = Kawa.tekstCichy, fontSize = 14.sp)
    }
}

// Tekst do końca pierwszego zdania (kropka, wykrzyknik albo pytajnik przed odstępem lub końcem).
fun pierwszeZdanie(t: String): String {
    // A sentence ends at a period, exclamation mark or question mark followed by whitespace or the
    // end of the string, so a decimal point as in "0.7 s" does not cut the text. When nothing
    // matches, the whole string comes back.
    val m = Regex("[.!?](\\s|$)").find(t) ?: return t
    // Keeps the punctuation mark and drops the whitespace after it. For example, "Opens it. Then
    // closes." matches at index 8, and substring(0, 9) gives "Opens it.".
    return t.substring(0, m.range.first + 1)
}

/**
 * Shows three fixed tips. Only the third text depends on prosty, and the shorter wording is used
 * when it is true.
 */
@Composable
private fun Porady(prosty: Boolean) {
    Temat(tr("Pauza z belki telefonu", "Pause from the phone's top bar"),
        tr("Dodaj kafelek BoberRemote w szybkich ustawieniach telefonu (ołówek).",
           "Add the BoberRemote tile in the phone's quick settings (pencil)."))
    Temat(tr("Udostępnij do komputera", "Share to the computer"),
        tr("„Udostępnij” → BoberRemote: tekst idzie do schowka komputera, pliki do skrzynki.",
           "“Share” → BoberRemote: text goes to the computer's clipboard, files to the inbox."))
    Temat(tr("Z komputera na telefon", "Computer to phone"),
        if (prosty) tr("Zaznacz tekst na komputerze i naciśnij Ctrl+Alt+B.",
                       "Select text on the computer and press Ctrl+Alt+B.")
        else tr("Ctrl+Alt+B wysyła zaznaczony tekst, a plik czeka w Plikach wachlarza zrzutu.",
                "Ctrl+Alt+B sends selected text; a file waits in Files of the screenshot fan."))
}

/**
 * A getter rather than a stored list, so tr runs on every read and the texts follow the language
 * chosen at that moment. The titles "Pad" and "Media" skip tr and read the same in both languages.
 */
private val POMOC: List<Pair<String, String>> get() = listOf(
    "Pad" to tr(
        "Jeden palec to kursor, stuknięcie to klik, dwa palce przewijają.",
        "One finger moves the cursor, a tap clicks, two fingers scroll."),
    tr("Przyciski nad padem", "Buttons above the pad") to tr(
        "Przytrzymaj przycisk, żeby go zmienić, przestawić albo usunąć; „+” dodaje nowy.",
        "Hold a button to change, move or delete it; “+” adds a new one."),
    tr("Pisanie", "Typing") to tr(
        "Lewa krawędź albo drugie stuknięcie Pilota przełącza na pisanie.",
        "The left edge or a second tap on Pilot switches to typing."),
    "Media" to tr(
        "Zakładki u góry to serwisy; stuknięta drugi raz otwiera serwis na komputerze.",
        "The tabs at the top are services; tapping one again opens it on the computer."),
    tr("Schowek i pliki", "Clipboard and files") to tr(
        "W Schowku przenosisz tekst i pliki między telefonem a komputerem.",
        "In Clipboard you move text and files between phone and computer."),
    tr("Poza domem", "Away from home") to tr(
        "Poza domem appka łączy się przez internet sama; włączasz to na komputerze.",
        "Away from home the app connects over the internet by itself; you turn it on at the computer."),
)

/**
 * Descriptions keyed by the same action keys as Klawisze.AKCJE; the help list shows only the first
 * sentence of each. Like POMOC, this map is rebuilt through tr on every read, and keys missing
 * from it give an empty description.
 */
private val OPISY_AKCJI: LinkedHashMap<String, String> get() = linkedMapOf(
    "@kopiuj" to tr(
        "Kopiuje to, co zaznaczone na komputerze (Ctrl+C), do schowka telefonu.",
        "Copies what's selected on the computer (Ctrl+C) to the phone's clipboard."),
    "@doKomp" to tr(
        "Okno na tekst z telefonu: trafia do schowka komputera i od razu się wkleja.",
        "A window for text from the phone: it goes to the computer's clipboard and is pasted right away."),
    "@pisanie" to tr("Przełącza pad między myszką a pisaniem.",
        "Switches the pad between mouse and typing."),
    "@chwyc" to tr("Trzyma lewy przycisk myszy (przeciąganie), drugie stuknięcie puszcza.",
        "Holds the left mouse button (dragging), the second tap releases it."),
    "@wyczyscPole" to tr(
        "Czyści całe pole tekstowe na komputerze, w którym stoi kursor.",
        "Clears the whole text field on the computer where the cursor is."),
    "@notatnik" to tr("Otwiera Notatnik na komputerze.", "Opens Notepad on the computer."),
    "@www" to tr("Otwiera przeglądarkę komputera albo wyciąga ją na wierzch.",
        "Opens the computer's browser or brings it to the front."),
    "@limity" to tr("Widżet limitów Claude'a na komputerze: stuknięcie go włącza albo wyłącza.",
        "Claude limits widget on the computer: a tap turns it on or off."),
    "@rysuj" to tr("Własny program do rysowania: kartka na telefonie i na pełnym ekranie komputera.",
        "Custom drawing program: a sheet on the phone and full screen on the computer."),
    "@prezentacja" to tr(
        "Tryb prezentacji: notatki slajdu, stoper i wielkie przyciski Następny i Poprzedni.",
        "Presentation mode: slide notes, a stopwatch and big Next and Previous buttons."),
    "@pokazPulpit" to tr("Chowa wszystkie okna, drugie stuknięcie je przywraca (Win+D).",
        "Hides all windows, the second tap brings them back (Win+D)."),
    "@taskmgr" to tr("Menedżer zadań (Ctrl+Shift+Esc).", "Task Manager (Ctrl+Shift+Esc)."),
    "@skoda" to tr(
        "Rozmowa ze Skodą z charakterem: mówisz do telefonu, ona odpowiada głośnikami auta.",
        "Talk to the Skoda with character: you speak to the phone, it answers through the car speakers."),
    "@rzutnik" to tr(
        "Steruje rzutnikiem przez Bluetooth: telefon udaje klawiaturę i pilota.",
        "Controls a projector over Bluetooth: the phone acts as a keyboard and remote."),
    "@ekranTv" to tr(
        "Obraz komputera na telewizorze albo rzutniku podłączonym do telefonu.",
        "The computer picture on a TV or projector connected to the phone."),
    "@obrazTv" to tr(
        "Włącza i wyłącza obraz komputera na telewizorze z appką BoberRemote TV.",
        "Turns the computer picture on a TV with the BoberRemote TV app on and off."),
    "@pulpit" to tr("Ekran komputera na telefonie z myszą i klawiaturą.",
        "The computer screen on the phone with mouse and keyboard."),
    "@fps" to tr("Gra FPS Trening na komputerze; sterujesz nią z Trybu gier.",
        "FPS Trening game on the computer; you control it from Game mode."),
    "@gandalf" to tr(
        "Epic Sax Gandalf na komputerze: każde stuknięcie więcej okien, czwarte zamyka.",
        "Epic Sax Gandalf on the computer: each tap more windows, the fourth closes."),
    "@zablokuj" to tr("Blokuje komputer (ekran logowania).", "Locks the computer (login screen)."),
    "@uspij" to tr("Usypia komputer (pyta przed uśpieniem).",
        "Puts the computer to sleep (asks first)."),
    "@stop" to tr(
        "Przytrzymaj: puszcza klawisze, wycisza komputer i zamyka okna programów.",
        "Hold: releases keys, mutes the computer and closes app windows."),
    "@sen" to tr(
        "Po wybranym czasie komputer ścisza dźwięk i się usypia albo wyłącza.",
        "After the chosen time the computer lowers the volume and sleeps or shuts down."),
    "@power" to tr("Boards: ekran z układami przycisków, pokrętłami i makrami.",
        "Boards: a screen with button layouts, knobs and macros."),
    "@zasoby" to tr("Ile pracuje procesor i pamięć komputera, na żywo.",
        "How busy the computer's processor and memory are, live."),
    "@spiew" to tr("Śpiew: telefon słucha głosu i pokazuje nutę na żywo.",
        "Singing: the phone listens and shows the note live."),
    "@hamster" to tr("Smutny chomik na pełnym ekranie komputera; drugie stuknięcie wyłącza.",
        "A sad hamster full screen on the computer; the second tap turns it off."),
    "@przegladarkaTv" to tr("Telefon otwiera stronę i wysyła obraz na Mi Boxa.",
        "The phone opens a page and sends the picture to the Mi Box."),
    "@wyjscie" to tr("Wybór głośników, słuchawek albo telewizora podłączonych do komputera.",
        "Choose speakers, headphones or TV connected to the computer."),
    "@odtwarzacz" to tr("Co teraz gra na komputerze, z przyciskami odtwarzania.",
        "What's playing on the computer now, with playback buttons."),
    "@pusc" to tr("Bober Music: wpisz tytuł, a komputer sam znajdzie i puści utwór.",
        "Bober Music: type a title and the computer finds and plays it."),
    "@odtwarzacz+duzy" to tr("Duży odtwarzacz: tytuł, czas, pasek postępu i 5 przycisków.",
        "Large player: title, time, progress bar and 5 buttons."),
    "@pogoda" to tr("Pogoda w Twoim mieście; stuknięcie odświeża.",
        "Weather in your city; a tap refreshes."),
    "@klodka" to tr("Kłódka: przyciski nie dają się przestawiać ani usuwać.",
        "Lock: buttons can't be moved or deleted."),
    "@autoPisz" to tr("Po kliknięciu w pole tekstowe appka sama przechodzi do pisania.",
        "After clicking a text field the app switches to typing by itself."),
    "@autokor" to tr("Przy spacji poprawia słowo z literówką.",
        "Fixes a word with a typo on space."),
    "@lupa" to tr("Rozsunięcie dwóch palców powiększa ekran komputera.",
        "Spreading two fingers zooms the computer screen."),
    "@chwytPalec" to tr("Palec przytrzymany 0,7 s chwyta i przeciąga.",
        "A finger held for 0.7 s grabs and drags."),
    "@kciuk" to tr("Szybszy kursor, wygodny jedną ręką.",
        "Faster cursor, comfortable with one hand."),
    "@plikNaTel" to tr(
        "Plik skopiowany na komputerze zapisuje się w Pobranych telefonu.",
        "A file copied on the computer saves to the phone's Downloads."),
    "@gra" to tr("Bóbr skacze po kłodach na ekranie komputera; telefon to sterownik.",
        "The beaver jumps over logs on the computer screen; the phone is the controller."),
    "@plikNaKomp" to tr("Plik z telefonu trafia do skrzynki na komputerze.",
        "A file from the phone goes to the inbox on the computer."),
)

/**
 * Shows the about block: a version line that includes the computer program's version, or a dash
 * while Pilot.wersja is empty, then the change list and the reset action.
 */
@Composable
fun OProgramie() {
    val c = LocalContext.current
    Text(tr("BoberRemote 0.16.0, program na komputerze ${Pilot.wersja.ifEmpty { "—" }}.",
            "BoberRemote 0.16.0, computer program ${Pilot.wersja.ifEmpty { "—" }}."),
         modifier = Modifier.fillMaxWidth().stukWersji().padding(vertical = 8.dp),
         color = Kawa.tekst, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    // Entries are shown in the order of CO_NOWEGO, which lists the newest version first.
    Podsekcja(tr("Co nowego", "What's new"), "sparkles") {
        for ((wer, co) in CO_NOWEGO)
            Temat(wer, co)
    }
    // The reset title carries an info dialog that spells out what the reset erases and that the
    // computer is left untouched.
    TytulZInfo(tr("Zacznij od nowa", "Start over"), Info(
        tr("Kasuje z telefonu adres komputera, PIN, „Poza domem”, przyciski i ustawienia; na komputerze nic się nie zmienia.",
           "Erases the computer address, PIN, “Away from home”, buttons and settings from the phone; nothing changes on the computer."),
        ikona = "trash-2"), Modifier.padding(top = 6.dp))
    // The reset is handed to Pilot.odNowa together with the screen's context.
    PrzyciskPewny(tr("Skasuj dane appki", "Erase app data"), "trash-2") { Pilot.odNowa(c) }
}
