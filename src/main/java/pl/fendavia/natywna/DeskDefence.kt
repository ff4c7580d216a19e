/*
 * Runs a phone screen that remote-controls a desk game on the computer. On entry it asks the
 * computer to open the game and starts a DeskKanal. Channel callbacks write the latest DeskStan
 * and a status line into Compose state. The touch pad streams movement deltas, and the buttons
 * send one-letter orders. A 33 ms loop flushes movement and advances a clock, and that clock
 * decides whether the state is fresh enough to show. Pigulka and Guzik draw the stat chips and
 * action buttons, and drgnij plays vibration patterns. Every way out ends the channel.
 */
package pl.fendavia.natywna

import android.content.Context
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.MutableIntState
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import pl.fendavia.lacze.DeskKanal
import pl.fendavia.lacze.DeskStan
import pl.fendavia.lacze.Wynik

/** Sterownik Desk Defence: telefon jako pilot gry uruchomionej na komputerze. */

// Granice stuknięcia na padzie: krótszy ruch i czas to klik.
private const val STUK_DP = 14f
/**
 * A pad gesture counts as a click only when both limits hold. For example, 10 dp over 200 ms
 * clicks, but 10 dp over 400 ms or 20 dp over 100 ms does not.
 */
private const val STUK_MS = 350L

/** Wibrator telefonu albo null, gdy go nie ma lub nie da się go pobrać. */
private fun deskWibrator(ctx: Context): Vibrator? =
    try {
        (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.takeIf { it.hasVibrator() }
    } catch (_: Exception) { null }

/**
 * Shows the start screen until fresh game state arrives, then the controller. zamknij is called
 * only after the channel has been told to end.
 */
@Composable
fun DeskSterownik(zamknij: () -> Unit) {
    val ctx = LocalContext.current
    // Looked up once and kept across recompositions. When it is null, every drgnij call does
    // nothing.
    val wibrator = remember { deskWibrator(ctx) }
    var stan by remember { mutableStateOf<DeskStan?>(null) }
    var stanMs by remember { mutableLongStateOf(0L) }     // kiedy ostatnio przyszedł stan
    var status by remember { mutableStateOf(tr("Łączę z grą…", "Connecting to the game…")) }
    var ostPole by remember { mutableIntStateOf(-1) }     // ostatnie pole, drganie przy jego zmianie
    var ostAck by remember { mutableIntStateOf(0) }       // ostatnie obsłużone potwierdzenie rozkazu
    var wyslany by remember { mutableIntStateOf(0) }      // id ostatniego wysłanego rozkazu
    var terazMs by remember { mutableLongStateOf(SystemClock.uptimeMillis()) }

    // Created once. The callbacks write Compose state, so each event recomposes the screen. The
    // result may be null, which is why every use goes through ?. and why DisposableEffect shows a
    // still-connecting status.
    val kanal = remember {
        Pilot.deskKanal(object : DeskKanal.Zdarzenia {
            override fun polaczono(scena: Boolean) {
                // An empty status lets fresh state take over the screen. A non-empty one keeps the
                // start screen while the game scene is not ready.
                status = if (scena) "" else tr("Otwieram grę na komputerze…", "Opening the game on the computer…")
            }
            override fun stan(st: DeskStan) {
                stan = st; stanMs = SystemClock.uptimeMillis(); status = ""
                // The field only counts during a running game with no result, otherwise it is -1.
                // That way the first field after a menu always vibrates. Moving 3→3 is silent,
                // while 3→5 or -1→3 buzzes for 25 ms.
                val pole = if (st.gra && st.wynik.isEmpty()) st.pole else -1
                if (pole >= 0 && pole != ostPole) drgnij(wibrator, 25)
                ostPole = pole
                // Potwierdzenie liczy się tylko dla rozkazów wysłanych stąd.
                if (st.ackId > ostAck && st.ackId <= wyslany) {
                    ostAck = st.ackId
                    // With wyslany = 7 and ostAck = 5, an ack of 7 is handled once. An ack of 8 is
                    // ignored because it was never sent from here. A rejected order buzzes 60 ms,
                    // pauses 50 ms, then buzzes 60 ms.
                    if (!st.ackOk) drgnij(wibrator, 60, 50, 60)
                }
            }
            // The reason replaces the status. Once the last state is older than 4 s, the start
            // screen shows it.
            override fun rozlaczono(powod: String) { status = powod }
        })
    }

    fun wyjdz() {
        kanal?.koniec()
        zamknij()
    }

    // id is 0 when there is no channel. wyslany only advances on positive ids, so the ack check
    // compares against the last order really sent.
    fun rozkaz(r: String) {
        val id = kanal?.rozkaz(r) ?: 0
        if (id > 0) wyslany = id
    }

    // Vibrates before sending, so feedback does not wait for the channel.
    fun klik() {
        drgnij(wibrator, 25)
        rozkaz("k")
    }

    BackHandler { wyjdz() }

    var szuflada by remember { mutableStateOf(false) }

    // Runs once per entry. A failed request only shows a message, and the screen keeps waiting for
    // the channel.
    LaunchedEffect(Unit) {
        Pilot.wyslij("/api/open", JSONObject().put("what", "desk")) { w ->
            if (w !is Wynik.Ok) Sterowanie.pokaz(tr("Nie udało się otworzyć gry na komputerze","Could not open the game on the computer"), true)
        }
    }
    // Starting and ending are tied to this screen's lifetime, so leaving by any route ends the
    // channel.
    DisposableEffect(kanal) {
        kanal?.start()
        if (kanal == null) status = tr("Appka jeszcze się łączy, spróbuj za chwilę", "The app is still connecting, try again in a moment")
        onDispose { kanal?.koniec() }
    }
    // ~30 Hz: dosyłanie ruchu i odświeżenie zegara.
    LaunchedEffect(kanal) {
        // Loops until the effect is cancelled when the screen leaves composition. Updating terazMs
        // forces a recomposition, so the staleness check runs even when no new state arrives.
        while (true) {
            kanal?.doslijRuch()
            terazMs = SystemClock.uptimeMillis()
            delay(DeskKanal.CO_MS)
        }
    }

    val z = stan
    // Stan starszy niż 4 s uznajemy za nieaktualny.
    val swiezy = z != null && terazMs - stanMs < 4000
    // A pending status wins only while the state is stale. Fresh state shows either the in-game
    // caption and hint or a menu prompt. With no state and no status, the screen reports that the
    // game cannot be seen.
    val (tytul, linia) = when {
        status.isNotEmpty() && !swiezy -> status to ""
        z != null && swiezy -> if (z.gra && z.wynik.isEmpty()) {
            z.napis to z.podpowiedz
        } else {
            val koniec = when (z.wynik) {
                "win" -> tr("Wygrana!", "You won!")
                "loss" -> tr("Przegrana", "You lost")
                else -> "Desk Defence"
            }
            // Outside a game, hovering one of the two maps turns the title into a map prompt. For
            // example, wynik "win" with napis "Zeszyt" shows "Map: Zeszyt" rather than the win
            // heading.
            if (z.napis == "Zeszyt" || z.napis == "Biurko") tr("Mapa: ", "Map: ") + z.napis to tr("KLIKNIJ, żeby grać na tej mapie", "CLICK to play this map")
            else koniec to tr("Najedź na Zeszyt albo Biurko i KLIKNIJ", "Move to Notebook or Desk and CLICK")
        }
        else -> tr("Nie widzę gry", "Can't see the game") to tr("Otwieram grę na komputerze…", "Opening the game on the computer…")
    }

    // Łączenie i błędy pokazuje wspólny ekran startowy.
    if (status.isNotEmpty() && !swiezy) {
        // The last argument is true only when the status is neither connecting message, that is, a
        // disconnect reason or an error. The return skips the controller layout.
        StartGry("pencil", "Desk Defence", status, { wyjdz() },
            status != tr("Łączę z grą…", "Connecting to the game…") && status != tr("Otwieram grę na komputerze…", "Opening the game on the computer…")); return
    }
    // The outer Box lets the drawer at its end draw over the whole column.
    Box(Modifier.fillMaxSize().background(Desk.tlo)) {
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PasekGry(
            wyjdz = { wyjdz() },
            szuflada = { szuflada = true },
        ) {
            Pigulka("heart", if (swiezy && z != null) "${z.zycie}" else "–", tr("Życie", "Lives"), Modifier.weight(1f))
            Pigulka("coins", if (swiezy && z != null) "${z.monety}" else "–", tr("Monety", "Coins"), Modifier.weight(1f))
            Pigulka("waves", if (swiezy && z != null) "${z.fala}/${z.fal}" else "–", tr("Fala", "Wave"), Modifier.weight(1f))
        }

        // Pad: przeciąganie przesuwa kursor, krótkie stuknięcie to klik.
        var padWcisniety by remember { mutableStateOf(false) }
        // System gesture exclusion keeps edge swipes on the pad from being taken by the system
        // back gesture. pointerInput is keyed on the channel, so the gesture handler restarts if
        // the channel changes.
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .kosteczka(Kawa.karta, Wzor.pad)
                .border(2.dp, if (padWcisniety) Kawa.akcent else Color.Transparent, Wzor.pad)
                .systemGestureExclusion()
                .pointerInput(kanal) {
                    // Only the first finger is tracked. Each delta goes straight to ruch and adds
                    // to the path length. The loop ends when that finger lifts or drops out of the
                    // event.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        padWcisniety = true
                        var droga = 0f
                        var ostatni = down
                        while (true) {
                            val zmiana = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            val d = zmiana.positionChange()
                            droga += d.getDistance()
                            kanal?.ruch(d.x, d.y)
                            zmiana.consume()
                            ostatni = zmiana
                            if (!zmiana.pressed) break
                        }
                        padWcisniety = false
                        // The path in pixels is compared with the dp limit converted for this
                        // screen. The time runs from the press to the last event seen.
                        if (droga < STUK_DP.dp.toPx() && ostatni.uptimeMillis - down.uptimeMillis < STUK_MS) klik()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = tytul, color = Desk.tekst, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center, lineHeight = 34.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = linia, color = Desk.cichy, fontSize = 15.sp, textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
        }

        var wcisniety by remember { mutableStateOf(false) }
        // Unlike the pad, this button clicks on press, not on release. wcisniety only drives the
        // shrink effect while the finger stays down.
        Box(
            Modifier.fillMaxWidth().height(88.dp)
                .graphicsLayer {
                    val skala = if (wcisniety) 0.97f else 1f
                    scaleX = skala
                    scaleY = skala
                }
                .kosteczka(Desk.tusz, Wzor.przycisk(88.dp), false)
                .pointerInput(kanal) {
                    detectTapGestures(onPress = {
                        wcisniety = true
                        klik()
                        tryAwaitRelease()
                        wcisniety = false
                    })
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = tr("KLIKNIJ", "CLICK"), color = Kawa.naAkcencie, fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp,
            )
        }

        Row(Modifier.fillMaxWidth().height(56.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The countdown is added only when fresh state allows a wave that is not already
            // running. For example, zaS = 12 gives "Wave +12", while zaS = -1 gives plain "Wave".
            val fala = if (swiezy && z != null && z.mozeFala && z.zaS >= 0 && !z.falaTrwa)
                tr("Fala", "Wave") + " +" + z.zaS else tr("Fala", "Wave")
            // The button is disabled only when fresh state says no wave is allowed. With stale or
            // missing state it stays usable.
            Guzik(fala, "waves", Modifier.weight(1.3f), false, !swiezy || z == null || z.mozeFala) {
                drgnij(wibrator, 30)
                rozkaz("f")
            }
            val pauza = z != null && z.pauza
            Guzik(if (pauza) tr("Dalej", "Resume") else tr("Pauza", "Pause"), if (pauza) "play" else "pause",
                Modifier.weight(1f), pauza) {
                drgnij(wibrator, 10)
                rozkaz("p")
            }
            // Defaults to ×1 without state, and the button is highlighted only above 1.
            val szybkosc = z?.szybkosc ?: 1
            Guzik("×$szybkosc", "fast-forward", Modifier.weight(1f), szybkosc > 1) {
                drgnij(wibrator, 10)
                rozkaz("x")
            }
            val cicho = z != null && z.cicho
            Guzik(if (cicho) tr("Cicho", "Muted") else tr("Dźwięk", "Sound"), if (cicho) "volume-x" else "volume-2",
                Modifier.weight(1f), false) {
                drgnij(wibrator, 10)
                rozkaz("d")
            }
        }
    }
    // Opened by the bar's back action and closed by its own callback.
    SzufladaWysuwana(szuflada) { szuflada = false }
    }
}

@Composable
private fun Pigulka(ikona: String, wartosc: String, opis: String, mod: Modifier) {
    // Announces the label and value together for screen readers, e.g. "Lives 5".
    Row(
        modifier = mod.height(48.dp).kosteczka(Desk.kafel, Wzor.przycisk(48.dp))
            .semantics { contentDescription = "$opis $wartosc" }
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ik(ikona, Desk.cichy, rozmiar = 17.dp)
        NapisBezCiecia(wartosc, Desk.tekst, 16f, weight = FontWeight.Bold)
    }
}

/**
 * wl switches to the ink background with accent-coloured content. When aktywny is false the button
 * drops to 40% opacity and ignores clicks.
 */
@Composable
private fun Guzik(tekst: String, ikona: String, mod: Modifier, wl: Boolean, aktywny: Boolean = true, klik: () -> Unit) {
    val tresc = if (wl) Kawa.naAkcencie else Desk.tekst
    Column(
        mod.fillMaxHeight().graphicsLayer { alpha = if (aktywny) 1f else 0.4f }
            .kosteczka(if (wl) Desk.tusz else Desk.kafel, Wzor.przycisk(56.dp), !wl)
            .clickable(enabled = aktywny, onClick = klik).padding(horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
    ) {
        Ik(ikona, tresc, rozmiar = 18.dp)
        NapisBezCiecia(tekst, tresc, 13f, weight = FontWeight.SemiBold)
    }
}

/**
 * A leading 0 ms delay makes the arguments alternate on and off, so (60, 50, 60) becomes [0, 60,
 * 50, 60]. A repeat of -1 plays the pattern once, and a missing vibrator or failing call does
 * nothing.
 */
private fun drgnij(w: Vibrator?, vararg ms: Long) {
    if (w == null) return
    try {
        w.vibrate(VibrationEffect.createWaveform(longArrayOf(0L, *ms), -1))
    } catch (_: Exception) {}
}

/**
 * Klik myszką w grze dla obsługi padu spoza ekranu sterownika: drgnięcie, rozkaz "k" i numer
 * wysłanego rozkazu w [wyslany] (tylko dodatni, jak w DeskSterownik).
 */
internal fun klik(wibrator: Vibrator?, kanal: DeskKanal?, wyslany: MutableIntState) {
    drgnij(wibrator, 25)
    val id = kanal?.rozkaz("k") ?: 0
    if (id > 0) wyslany.intValue = id
}
