/*
 * Shows text or files shared from another app and sends them to the computer only after the user
 * taps Send. The activity reads the incoming Intent into Compose state fields, and Ekran redraws
 * from those fields. onCreate and onNewIntent feed wczytaj, which fills tekst, pliki, nazwy and
 * odrzucone. The Send button calls wyslij, whose async callbacks write the result into stan and
 * opis. A new share that arrives while idle starts a 1.5 s window in zmianaDo; both the button and
 * wyslij refuse to send until it ends.
 */
package pl.fendavia.natywna

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import pl.fendavia.lacze.Wynik

/**
 * Wysyłanie udostępnionej treści z telefonu do komputera.
 *
 * Przylatuje tu Intent ACTION_SEND / ACTION_SEND_MULTIPLE z dowolnej aplikacji: tekst albo
 * jeden/wiele plików jako content:// URI.
 *
 * Tu NIC nie wysyłamy bez jawnego dotknięcia „Wyślij” — użytkownik widzi, co dokładnie leci
 * (nazwy plików, rozmiary, podgląd tekstu). Tekst idzie przez POST /api/clipboard,
 * pliki przez Pliki.wyslij.
 */
class Udostepnij : ComponentActivity() {
    /**
     * Shared text, cut to 20,000 characters; it is filled only when no file came with the share.
     */
    private var tekst by mutableStateOf("")
    /**
     * At most 20 content URIs that passed dozwolony; when this is non-empty, files take priority
     * over text everywhere.
     */
    private var pliki by mutableStateOf<List<Uri>>(emptyList())
    /**
     * Count of URIs dropped, both those that failed dozwolony and those beyond the first 20.
     */
    private var odrzucone by mutableStateOf(0)
    private var stan by mutableStateOf("")      // "" | "wysyla" | "gotowe" | "blad"
    /**
     * Status message shown under the card; tr picks the Polish or English wording.
     */
    private var opis by mutableStateOf("")
    /**
     * Preview lines that run in step with pliki: a name, plus a size when the provider reports
     * one.
     */
    private var nazwy by mutableStateOf<List<String>>(emptyList())
    // Czas uptime, po którym wolno kliknąć „Wyślij” — po dojściu nowego udostępnienia
    // okno ochronne 1,5 s, żeby dotknięcie przygotowane na starej treści nie wysłało nowej.
    private var zmianaDo by mutableStateOf(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Android drops touches while another visible window covers this one, so a tap cannot
        // reach Send through an overlay.
        window.decorView.filterTouchesWhenObscured = true
        Pilot.start(this, true)
        Pliki.start(this)
        wczytaj(intent)
        // Ekran reads the mutableStateOf fields directly, so every write in wczytaj or in a send
        // callback recomposes the screen.
        setContent { MotywPilota(false) { Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Ekran() } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // While a send is in progress the new Intent is ignored completely and not stored, so the
        // content being sent stays on screen.
        if (stan != "wysyla") {
            // Resetting stan clears an earlier "gotowe" or "blad", so the Send button comes back
            // for the new content.
            setIntent(intent); wczytaj(intent); stan = ""
            zmianaDo = SystemClock.uptimeMillis() + 1500
            opis = tr("Treść się zmieniła. Sprawdź ją przed wysłaniem.", "The content changed. Check it before sending.")
        }
    }

    // Wyciąga z Intentu tekst i/lub URI plików; na liście zostaje najwyżej 20 dozwolonych URI,
    // reszta liczy się jako odrzucone.
    private fun wczytaj(i: Intent?) {
        // Everything is reset first, so a null or unrecognised Intent leaves an empty screen
        // showing "nothing to send".
        tekst = ""; pliki = emptyList(); odrzucone = 0
        if (i == null) return
        val surowe = ArrayList<Uri>()
        try {
            when (i.action) {
                Intent.ACTION_SEND -> {
                    // A single file arrives in EXTRA_STREAM; if the extra is missing, surowe stays
                    // empty and the text branch runs.
                    i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { surowe.add(it) }
                    // Tekst bierzemy TYLKO gdy nie ma pliku — skoro jest plik,
                    // pokazujemy sam plik.
                    if (surowe.isEmpty()) {
                        // EXTRA_TEXT may be styled, so only its plain string is kept; if it is
                        // missing the result is "".
                        tekst = i.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty().take(20_000)
                    }
                }
                // Any other action adds nothing, which leaves the screen empty.
                Intent.ACTION_SEND_MULTIPLE ->
                    i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { surowe.addAll(it) }
            }
        } catch (_: Exception) {}
        val dozwolone = surowe.filter { dozwolony(it) }
        odrzucone = surowe.size - dozwolone.size
        pliki = dozwolone.take(20)
        odrzucone += dozwolone.size - pliki.size
        // Nazwy i rozmiary do podglądu; błędy odczytu zostawiają nazwę „plik”.
        nazwy = pliki.map { u ->
            var nazwa = "plik"
            var rozmiar = -1L
            try {
                // The projection order fixes the column indices: 0 is the display name and 1 is
                // the size. use closes the cursor.
                contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        // The name is cut to 80 characters before control characters are stripped,
                        // so the shown name can be shorter than 80.
                        nazwa = (if (!c.isNull(0)) (c.getString(0) ?: nazwa) else nazwa).take(80)
                        // A size that stays at -1 means it is unknown, and no size suffix is
                        // added.
                        if (!c.isNull(1)) rozmiar = c.getLong(1)
                    }
                }
            } catch (_: Exception) {}
            // Znaki sterujące (< 32) wycinamy z nazwy.
            nazwa.filter { it.code >= 32 } + (if (rozmiar >= 0) " (${Pliki.rozmiar(rozmiar)})" else "")
        }
    }

    /**
     * A URI passes only if its scheme is content and its authority does not start with this app's
     * package name.
     */
    private fun dozwolony(u: Uri): Boolean {
        if (u.scheme != "content") return false
        val auth = u.authority ?: return false
        return !auth.startsWith(packageName)  // nie przyjmujemy URI z własnych providerów aplikacji
    }

    private fun wyslij() {
        // Blocks a second tap during a send, and any send before the user is logged in.
        if (stan == "wysyla" || !Pilot.zalogowany) return
        // Checked again here, not only through the disabled button, so a click that reaches wyslij
        // inside the window still sends nothing.
        if (SystemClock.uptimeMillis() < zmianaDo) return
        stan = "wysyla"
        // Files win over text, matching the preview. Pliki.wyslij reports success and a message,
        // which become stan and opis.
        if (pliki.isNotEmpty()) {
            opis = tr("Wysyłam…", "Sending…")
            Pliki.wyslij(pliki) { ok, info -> stan = if (ok) "gotowe" else "blad"; opis = info }
            return
        }
        val t = tekst
        // Nothing to send: stan goes back to "" so the screen does not stay stuck on "wysyla".
        if (t.isEmpty()) { stan = ""; return }
        opis = tr("Wysyłam…", "Sending…")
        // The text goes as JSON {"text": t}. Only Wynik.Ok counts as success; every other result
        // becomes "blad".
        Pilot.obok("POST", "/api/clipboard", JSONObject().put("text", t)) { r ->
            stan = if (r is Wynik.Ok) "gotowe" else "blad"
            opis = if (r is Wynik.Ok) tr("W schowku komputera ✓", "On the computer's clipboard ✓")
                   else tr("Nie udało się wysłać", "Couldn't send")
        }
    }

    // Czy tekst ma więcej niż jedną linię.
    private fun wieleLinii(): Boolean = tekst.contains('\n') || tekst.contains('\r')

    // Wciska Ctrl+V na komputerze.
    private fun wklej() {
        // Sends the Ctrl and V keys as one chord to /api/input. Only opis is updated, so stan
        // stays "gotowe" and the paste can be repeated.
        Pilot.wyslij("/api/input",
            JSONObject().put("t", "keys").put("keys", JSONArray(listOf("ctrl", "v")))) { r ->
            opis = if (r is Wynik.Ok) tr("Wklejone na komputerze ✓", "Pasted on the computer ✓") else tr("Nie udało się wkleić", "Couldn't paste")
        }
    }

    /**
     * Draws, top to bottom: the title and target computer, a card previewing what will be sent, an
     * action area chosen by connection and send state, and a Cancel/Done row.
     */
    @Composable private fun Ekran() {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
                .padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally
        ) {
            Text(tr("Wyślij do komputera", "Send to computer"), color = Kawa.tekst, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Falls back to the saved address when the computer has no name; if both are empty,
            // the line is left out.
            val cel = Pilot.nazwaKomputera.ifEmpty { Pilot.adresZapisany }
            if (cel.isNotEmpty()) Text(cel, Modifier.padding(top = 4.dp), color = Kawa.tekstCichy, fontSize = 15.sp)
            Column(
                Modifier.padding(top = 18.dp).widthIn(max = 420.dp).fillMaxWidth()
                    .background(Kawa.karta, Wyglad.R_DUZY).padding(16.dp),
                Arrangement.Top, Alignment.Start
            ) {
                // Same priority as wyslij: files first, then text, otherwise a "nothing to send"
                // message.
                when {
                    pliki.isNotEmpty() -> {
                        val ile = pliki.size
                        Text(if (ile == 1) tr("1 plik → komputer", "1 file → computer") else tr("${pliki.size} plików → komputer", "${pliki.size} files → computer"),
                            color = Kawa.tekst, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Text(tr("Do 200 MB każdy; potem są w Schowek → Komputer.", "Up to 200 MB each; then in Clipboard → Computer."),
                            color = Kawa.tekstCichy, fontSize = 13.sp)
                        Column(Modifier.padding(top = 6.dp).heightIn(max = 200.dp)
                            .verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
                            nazwy.forEach { n -> Text("• $n", color = Kawa.tekst, fontSize = 14.sp) }
                        }
                    }
                    tekst.isNotEmpty() -> {
                        Text(tr("Tekst (${tekst.length} znaków) → schowek komputera", "Text (${tekst.length} characters) → computer clipboard"),
                            color = Kawa.tekst, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        // Pokazujemy co dokładnie leci — żadnego "wysyłam coś, czego nie widzisz".
                        Text(tekst, Modifier.padding(top = 6.dp).heightIn(max = 260.dp)
                            .verticalScroll(rememberScrollState()), color = Kawa.tekstCichy, fontSize = 14.sp)
                        if (wieleLinii()) {
                            // The line count is line breaks plus one. For example, "a\nb\n"
                            // counts as 3.
                            val ile = tekst.lines().size
                            Text(tr("Tekst ma $ile linii. Nie wklejaj go do okna poleceń (terminala), jeśli nie wiesz, skąd jest.",
                                    "The text has $ile lines. Don't paste it into a command window (terminal) unless you know where it came from."),
                                Modifier.padding(top = 6.dp), color = Kawa.ostrzezenie, fontSize = 13.sp)
                        }
                    }
                    else -> Text(tr("Nie ma tu nic, co umiem wysłać.", "There's nothing here I can send."), color = Kawa.tekst, fontSize = 16.sp)
                }
                // Shown under whichever branch is above, so skipped items are reported even when
                // some files or text are left.
                if (odrzucone > 0) Text(
                    tr("Pominięte: $odrzucone (nieobsługiwane albo ponad 20).", "Skipped: $odrzucone (unsupported or over 20)."),
                    Modifier.padding(top = 6.dp), color = Kawa.ostrzezenie, fontSize = 13.sp
                )
            }
            when {
                // Branches in order: still starting, not logged in, finished, otherwise ready to
                // send.
                !Pilot.gotowy ->
                    Text(tr("Chwileczkę…", "One moment…"),
                        Modifier.padding(top = 16.dp), color = Kawa.tekstCichy)
                !Pilot.zalogowany -> {
                    Text(tr("Najpierw połącz telefon z komputerem w aplikacji BoberRemote.", "First connect your phone to the computer in the BoberRemote app."), Modifier.padding(top = 16.dp).widthIn(max = 420.dp), color = Kawa.blad, fontSize = 15.sp, textAlign = TextAlign.Center)
                    // Opens Glowna and closes this screen, so the share has to be started again
                    // after connecting.
                    Button({ startActivity(Intent(this@Udostepnij, Glowna::class.java)); finish() },
                        Modifier.padding(top = 12.dp).widthIn(max = 420.dp).fillMaxWidth().heightIn(min = 56.dp),
                        shape = Wzor.przycisk(56.dp), content = openButtonText)
                }
                stan == "gotowe" -> {
                    Text(opis, Modifier.padding(top = 16.dp), color = Kawa.ok, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // Paste is offered only after single-line text succeeds, never for files or
                    // multi-line text.
                    if (pliki.isEmpty() && !wieleLinii()) FilledTonalButton(
                        { wklej() },
                        Modifier.padding(top = 12.dp).widthIn(max = 420.dp).fillMaxWidth().heightIn(min = 52.dp),
                        shape = Wzor.przycisk(56.dp),
                        content = pasteButtonText,
                    )
                }
                else -> {
                    if (opis.isNotEmpty())
                        Text(opis, Modifier.padding(top = 16.dp).widthIn(max = 420.dp),
                            color = if (stan == "blad") Kawa.blad else Kawa.tekstCichy,
                            fontSize = 15.sp, textAlign = TextAlign.Center)
                    // Ochronne okno minęło — zdejmij wyszarzenie przycisku.
                    LaunchedEffect(zmianaDo) {
                        // Waits out whatever is left of the window, then zeroes zmianaDo. That
                        // write changes the key and recomposes the screen with the button enabled.
                        val z = zmianaDo - SystemClock.uptimeMillis()
                        if (z > 0) delay(z)
                        zmianaDo = 0
                    }
                    val wolno = stan != "wysyla" && zmianaDo == 0L &&
                        (pliki.isNotEmpty() || tekst.isNotEmpty())
                    // wolno needs no send in progress, zmianaDo cleared to 0 and some content.
                    // Outside the window zmianaDo is 0, so the button is active at once.
                    Button({ wyslij() },
                        Modifier.padding(top = 16.dp).widthIn(max = 420.dp).fillMaxWidth().heightIn(min = 56.dp),
                        enabled = wolno, shape = Wzor.przycisk(56.dp)
                    ) { Text(if (stan == "wysyla") tr("Wysyłam…", "Sending…") else tr("Wyślij", "Send"), fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                }
            }
            Row(Modifier.padding(top = 10.dp), Arrangement.Start, Alignment.Top) {
                // Disabled while sending so the screen cannot close mid-send. The label turns to
                // Done after success, and finish leaves without sending anything.
                FilledTonalButton({ finish() }, Modifier.heightIn(min = 52.dp), enabled = stan != "wysyla",
                    shape = Wzor.przycisk(56.dp))
                { Text(if (stan == "gotowe") tr("Gotowe", "Done") else tr("Anuluj", "Cancel"), fontSize = 16.sp) }
            }
        }
    }
}
