/*
 * Builds the phone-side screens for the computer games: a game picker and a controller for the
 * ski-jump game. The controller opens the game on the computer, listens on a ski-jump channel for
 * connection, phase, balance and menu events, and turns screen presses and phone tilt into
 * messages on that channel. All state lives in Compose state inside SkokiSterownik, and which of
 * three views it draws depends on it. The start view shows while nothing has arrived, the game
 * menu while the menu reports a non-zero screen, and otherwise the tap-and-tilt controller.
 * Effects tie the channel and the sensor listener to the composable's lifetime.
 */
package pl.fendavia.natywna

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import pl.fendavia.lacze.MenuSkoki
import pl.fendavia.lacze.SkokiKanal
import pl.fendavia.lacze.Wynik

/**
 * Symmetric gradient for the balance bar: red at both ends, amber at 0.22 and 0.78, solid green
 * from 0.40 to 0.60. A centred ball therefore sits on green, which matches the help text about
 * keeping the ball in the green area.
 */
private val PASEK_BALANSU = Brush.horizontalGradient(
    0.00f to Color(0xFFEF4444),
    0.22f to Color(0xFFF59E0B),
    0.40f to Color(0xFF22C55E),
    0.60f to Color(0xFF22C55E),
    0.78f to Color(0xFFF59E0B),
    1.00f to Color(0xFFEF4444),
)

// ───────────────────────────── Wybór gier ─────────────────────────────

/** Lista gier uruchamianych na komputerze. */
@Composable
fun WyborGier(zamknij: () -> Unit) {
    // Back is handled here so the system back gesture runs the same close action as the Close
    // button.
    BackHandler(onBack = zamknij)
    Column(
        Modifier.fillMaxSize().background(Kawa.tlo).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().height(50.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(tr("Tryb gier", "Games mode"), Modifier.weight(1f), color = Kawa.tekst, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxHeight()) {
                MalyPrzycisk(
                    tr("Zamknij", "Close"),
                    Modifier.width(100.dp),
                    true,
                    Wyglad.ikonaNapisu("Zamknij"),
                ) { zamknij() }
            }
        }
        // Each tile below only assigns a key string to Sterowanie.narzedzie; what appears next
        // depends on how that value is used.
        NaglowekGrupy(tr("Gry BoberRemote na komputerze", "BoberRemote games on the computer"))
        KafelGry("skoczek",
            tr("Skoki", "Ski jumping"),
            tr("Skocznia na ekranie komputera, telefon to Twój skoczek", "Ski jump on the computer screen, your phone is your jumper"),
        ) { Sterowanie.narzedzie = "skoki" }
        KafelGry("shield",
            tr("Bitwa", "Battle"),
            tr("Średniowieczna bitwa na komputerze, telefon to dowódca (trzymaj poziomo)", "Medieval battle on the computer, your phone is the commander (hold it sideways)"),
        ) { Sterowanie.narzedzie = "bitwa" }
        KafelGry("pencil",
            "Desk Defence",
            tr("Obrona biurka: stawiasz ołówki, flamastry i gumki, telefon to myszka", "Desk defence: place pencils, markers and erasers, your phone is the mouse"),
        ) { Sterowanie.narzedzie = "desk" }
        KafelGry("bomb",
            "BoberBomb",
            tr("Zwierzaki rzucają jedzonkiem na polanie, do 4 graczy, telefon to pad", "Animals throw food bombs in a meadow, up to 4 players, your phone is the pad"),
        ) { Sterowanie.narzedzie = "boberbomb" }
        NaglowekGrupy(tr("Własna gra na komputerze", "Your own game on the computer"), Modifier.padding(top = 6.dp))
        // The controller tile passes a null description, so KafelGry draws only its name.
        KafelGry("gamepad-2",
            tr("Kontroler", "Controller"), null) { Sterowanie.narzedzie = "kontroler" }
    }
}

/**
 * One tappable game row: an icon in a small card, the name, an optional description and a trailing
 * chevron. A tap first gives a 10 ms vibration and then runs klik.
 */
@Composable
private fun KafelGry(ikona: String, nazwa: String, opis: String?, klik: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().kosteczka(Kawa.karta, Wzor.karta)
            .clickable { Sterowanie.wibruj(10); klik() }.padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.size(52.dp).kosteczka(Kawa.kartaMocna, Wzor.przycisk(52.dp)), contentAlignment = Alignment.Center) {
            Ik(ikona, Kawa.tekst, rozmiar = 28.dp)
        }
        Column(Modifier.weight(1f)) {
            Text(nazwa, color = Kawa.tekst, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (opis != null) Text(opis, color = Kawa.tekstCichy, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
        Ik("chevron-right", Kawa.tekstCichy, rozmiar = 20.dp)
    }
}

// ───────────────────────────── Sterownik skoków ─────────────────────────────

/**
 * Telefon jako skoczek: stuknięcia w ekran prowadzą skok na komputerze,
 * a przechył telefonu utrzymuje balans w locie.
 */
@Composable
fun SkokiSterownik(zamknij: () -> Unit) {
    // jakSterowac shows the help overlay, szuflada the drawer, menu the latest game menu from the
    // computer, and czekam keeps the start view up for the first 9 seconds.
    var jakSterowac by remember { mutableStateOf(false) }
    var szuflada by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf<MenuSkoki?>(null) }
    var czekam by remember { mutableStateOf(true) }
    val context = LocalContext.current
    var status by remember { mutableStateOf(tr("Łączę z komputerem…", "Connecting to the computer…")) }
    var kolor by remember { mutableStateOf(Color(0xFF888888)) }
    // faza is the jump phase reported by the computer. The values 0 to 4 select the centre icon
    // (play, up, left-right, down, else rotate), and 4 also shows the distance and score.
    var faza by remember { mutableIntStateOf(0) }
    var wynik by remember { mutableStateOf("") }
    // pochylenie is the sideways tilt normalised to -1..1. balans is the computer's balance value,
    // read as hundredths, and is null whenever the phone's own tilt should be shown.
    var pochylenie by remember { mutableDoubleStateOf(0.0) }
    var maCzujnik by remember { mutableStateOf(true) }
    var wciscie by remember { mutableStateOf(false) }
    var balans by remember { mutableStateOf<Int?>(null) }
    var nota by remember { mutableStateOf("") }
    // Null when the service lookup fails or the device has no vibrator, so every later haptic call
    // becomes a no-op.
    val wibrator = remember {
        try { (context.getSystemService("vibrator") as? Vibrator)?.takeIf { it.hasVibrator() } } catch (_: Exception) { null }
    }

    // Plays a one-shot waveform (repeat index -1). czasy alternates off/on durations and sily
    // gives the matching amplitudes. For example, (0,70,45,140) with (0,255,0,130) means 70 ms at
    // full strength, a 45 ms pause, then 140 ms at 130. Devices without amplitude control get the
    // timings only. On API 33+ the effect is tagged as media usage. Any failure is swallowed.
    fun drgnij(czasy: LongArray, sily: IntArray) {
        if (wibrator != null) {
            try {
                val wzor = if (wibrator.hasAmplitudeControl()) VibrationEffect.createWaveform(
                    czasy,
                    sily,
                    -1
                )
                else VibrationEffect.createWaveform(czasy, -1)
                if (Build.VERSION.SDK_INT >= 33) wibrator.vibrate(
                    wzor,
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA))
                else wibrator.vibrate(wzor)
            } catch (_: Exception) {}
        }
    }

    // Built once per composition. It may be null, which the effects below report as the app still
    // connecting. The callbacks only write Compose state, and those writes drive the redraw.
    val kanal = remember {
        Pilot.skokiKanal(object : SkokiKanal.Zdarzenia {
            // An empty status is what marks the link as live everywhere below. The colour string k
            // becomes the jumper colour, with grey if it cannot be parsed.
            override fun polaczono(gracz: Int, k: String, scena: Boolean) {
                status = ""
                kolor = try {
                    Color(android.graphics.Color.parseColor(k))
                } catch (_: Throwable) {
                    Color(0xFF888888)
                }
            }

            // faza still holds the old phase here, so each haptic fires only on a real transition:
            // a short pulse for 1→2 and a double pulse for 2→3. That is why faza = i must stay
            // after these checks. Leaving phase 2 clears balans so the bar falls back to phone
            // tilt. Phase 4 stores distance and score in tenths, phases 0–1 clear the old
            // distance, and phases 2–3 keep it.
            override fun wynik(i: Int, metry10: Int, nota10: Int) {
                if (i == 2 && faza == 1) drgnij(longArrayOf(0, 90), intArrayOf(0, 255))
                if (i == 3 && faza == 2) drgnij(
                    longArrayOf(0, 70, 45, 140),
                    intArrayOf(0, 255, 0, 130),
                )
                faza = i
                if (i != 2) balans = null
                if (i == 4) {
                    wynik = dziesiate(metry10); nota = dziesiate(nota10)
                } else if (i <= 1) wynik = ""
            }

            override fun balans(b: Int) { balans = b }
            override fun menu(m: MenuSkoki) { menu = m }
            override fun rozlaczono(powod: String) { status = powod }
        })
    }
    // Otwórz skocznię na komputerze przez /api/open.
    LaunchedEffect(Unit) {
        // Asks the computer to open the ski-jump game. Only a non-Ok result shows an error
        // message; success is silent.
        Pilot.wyslij("/api/open", JSONObject().put("what", "skoki")) {
            if (it !is Wynik.Ok)
                Sterowanie.pokaz(tr("Nie udało się otworzyć skoczni na komputerze", "Could not open the ski jump on the computer"), true)
        }
    }
    // Keyed on the channel, so it starts when the composable enters and is closed on dispose.
    DisposableEffect(kanal) {
        kanal?.start()
        if (kanal == null)
            status = tr("Appka jeszcze się łączy, spróbuj za chwilę", "The app is still connecting, try again in a moment")
        onDispose { kanal?.stop() }
    }
    // Przechył telefonu z czujnika grawitacji, a bez niego z akcelerometru.
    DisposableEffect(Unit) {
        // Gravity is preferred and the raw accelerometer is the fallback. With neither, maCzujnik
        // turns false and a hint appears under the controller.
        val czujnik = context.getSystemService("sensor") as SensorManager
        val sensor = czujnik.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: czujnik.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        maCzujnik = sensor != null
        val sl = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // The x component divided by standard gravity gives the sideways tilt. 9.81 m/s²
                // reads as 1.0, and values beyond ±1 (shakes) are clamped.
                pochylenie = (e.values[0] / SensorManager.GRAVITY_EARTH).toDouble().coerceIn(-1.0, 1.0)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        if (sensor != null) czujnik.registerListener(sl, sensor, 1)
        onDispose { czujnik.unregisterListener(sl) }
    }
    // Co 40 ms wysyłaj komputerowi świeże nachylenie telefonu (na ekranach menu zero).
    LaunchedEffect(kanal) { while (true) { kanal?.przechyl(if ((menu?.ekran ?: 0) != 0) 0.0 else pochylenie); delay(SkokiKanal.CO_MS) } }
    // Keeps the start view up for 9 seconds even when connected, unless a menu or a non-zero phase
    // arrives first.
    LaunchedEffect(Unit) { delay(9000); czekam = false }

    val jamMenu = menu
    // True only mid-jump (phases 1–3) while connected. In that state the menu and help buttons and
    // the drawer are hidden, and back is guarded.
    val jamMojWciskKolejnoSkoka = faza in 1..3 && status.isEmpty()
    var czasOstatniegoKlik by remember { mutableLongStateOf(0L) }
    // Mid-jump, the first back press only records its time. A second press within 2000 ms meets no
    // branch but the last and closes the screen; a press after 2 s is swallowed again. Otherwise
    // back closes help first, then asks the computer for the game menu (code "e", value 1) when
    // connected and not already on menu screen 1, and finally closes.
    BackHandler {
        val czasTeraz = System.currentTimeMillis()
        when {
            jakSterowac -> jakSterowac = false
            jamMojWciskKolejnoSkoka && czasTeraz - czasOstatniegoKlik > 2000 -> {
                czasOstatniegoKlik = czasTeraz
            }
            jamMenu != null && !jamMojWciskKolejnoSkoka && jamMenu.ekran != 1 && status.isEmpty() -> { kanal?.menu("e", 1) }
            else -> zamknij()
        }
    }
    // Start view: no menu yet, phase 0, and either a status message or the 9 s wait is still
    // running. The last flag is true only when the status holds something other than the initial
    // connecting text.
    if (jamMenu == null && (status.isNotEmpty() || czekam) && faza == 0) {
        Box(Modifier.fillMaxSize()) {
            StartGry("skoczek",
                tr("Skoki", "Ski jumping"),
                status.ifEmpty {
                    tr("Otwieram skocznię na komputerze…", "Opening the hill on your computer…")
                },
                zamknij,
                status.isNotEmpty() && status != tr("Łączę z komputerem…", "Connecting to the computer…")
            )
        }
        return
    }
    // A menu with a non-zero screen replaces the controller. Choices are applied locally through
    // po before being sent, so the menu redraws without waiting for the computer's echo.
    if (jamMenu != null && jamMenu.ekran != 0) {
        Box(Modifier.fillMaxSize()) {
            SkokiMenu(
                jamMenu,
                status,
                { kod, wartosc -> menu = jamMenu.po(kod, wartosc); kanal?.menu(kod, wartosc) },
                { kanal?.imie(it) },
                { jakSterowac = true },
                zamknij
            )
            if (jakSterowac) JakSterowac { jakSterowac = false }
        }
        return
    }

    // With a menu, the colour comes from the current jumper's colour index. Before any menu
    // arrives it uses the colour from the connection event.
    val kolorTwojegoSkoczka = if (jamMenu != null) KOLORY_SKOKI[jamMenu.kto.kolor] else kolor
    // wielu is true when there is more than one competitor or the current jump belongs to someone
    // else. It switches the caption to name the jumper.
    val wielu = jamMenu != null && (jamMenu.zawodnicy.size > 1 || !jamMenu.moja)
    var szerPaska by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    Box(Modifier.fillMaxSize().background(Kawa.tlo)) {
        Column(
            Modifier.fillMaxSize()
                .pointerInput(kanal) {
                    // Every press sends exactly one tap on the down event, not on release. wciscie
                    // only tints the circle while the finger stays down.
                    awaitEachGesture {
                        awaitFirstDown()
                        wciscie = true
                        kanal?.akcja(pochylenie, 1)
                        waitForUpOrCancellation()
                        wciscie = false
                    }
                }
                .safeDrawingPadding()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(34.dp, Alignment.CenterVertically),
        ) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(230.dp)
                    .clip(CircleShape)
                    .background(if (wciscie) kolorTwojegoSkoczka else Kawa.kartaMocna)
                    .border(6.dp, kolorTwojegoSkoczka, CircleShape),
            ) {
                // The distance replaces the icon only once phase 4 has a formatted value. Watching
                // someone else's jump always shows the eye icon.
                if (faza == 4 && wynik.isNotEmpty()) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(wynik, color = Kawa.tekst, fontSize = 60.sp, fontWeight = FontWeight.Bold)
                    Text(tr("metrów", "metres"), color = Kawa.tekstCichy, fontSize = 18.sp)
                } else {
                    val ikonaKulek = when {
                        jamMenu != null && !jamMenu.moja -> "eye"
                        else -> when (faza) {
                            0 -> "play"
                            1 -> "arrow-up"
                            2 -> "arrow-left-right"
                            3 -> "arrow-down"
                            else -> "rotate-ccw"
                        }
                    }
                    Ik(ikonaKulek, Kawa.tekst, rozmiar = 92.dp)
                }
            }
            // Caption priority: the opening message while waiting, then, with several players in
            // phase 0 or 4, "jumps now" (with the score line on top in phase 4), then the bare
            // score in phase 4, else empty.
            Text(
                when {
                    jamMenu == null && czekam && status.isEmpty() -> tr("Otwieram skocznię na komputerze…", "Opening the hill on your computer…")
                    jamMenu != null && wielu && (faza == 0 || faza == 4) -> {
                        val mowa = if (jamMenu.moja) {tr("Teraz skacze %s", "%s jumps now").format(jamMenu.kto.imie)}
                        else {
                            tr("Teraz skacze %s, patrz na ekran", "%s jumps now, watch the screen").format(jamMenu.kto.imie)
                        }
                        (if (faza == 4 && nota.isNotEmpty()) tr("Nota %s", "Score %s").format(nota) + "\n" else "") + mowa
                    }
                    faza == 4 && nota.isNotEmpty() -> tr("Nota %s", "Score %s").format(nota)
                    else -> ""
                },
                color = Kawa.tekst,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // Pasek balansu widoczny tylko w locie; kulka pokazuje balans z komputera albo przechył telefonu.
            Box(
                Modifier.fillMaxWidth().height(34.dp)
                    .alpha(if (faza == 2) 1f else 0f)
                    .onSizeChanged { szerPaska = it.width },
                contentAlignment = Alignment.CenterStart,
            ) {
                Box(Modifier.fillMaxWidth().height(22.dp).clip(CircleShape).background(PASEK_BALANSU))
                // Maps the value from -1..1 onto the track minus the ball width, with a centred
                // value putting the ball in the middle. Example: a 1000 px track, a 102 px ball
                // and balans 50 give (0.5+1)/2 × 898 ≈ 673 px. Without a computer value the phone
                // tilt is used with its sign flipped. The clamp at 0 covers the first frame, when
                // szerPaska is still 0.
                val przesuniecie = with(density) {
                    ((((balans?.let { it / 100.0 } ?: -pochylenie) + 1.0) / 2.0 * (szerPaska - 34.dp.toPx()))
                        .toFloat().coerceAtLeast(0f)).toDp()
                }
                Box(
                    Modifier.offset(x = przesuniecie).size(34.dp).clip(CircleShape)
                        .background(Color.White).border(2.dp, Color(0x55000000), CircleShape)
                )
            }
            if (faza == 4 && jamMenu != null) {
                // Shown only after a landing when menus exist; it sends code "e" with value 2 to
                // the computer.
                PrzyciskGryNapis(tr("Wyniki", "Results"), Modifier.width(180.dp), "chart-column") { kanal?.menu("e", 2) }
            }
            // A status message takes the place of the sensor hint, so after a disconnect its
            // reason is shown here.
            val podpis = status.ifEmpty {
                if (maCzujnik) "" else tr("Ten telefon nie ma czujnika przechyłu", "This phone has no tilt sensor")
            }
            if (podpis.isNotEmpty()) Text(
                podpis,
                color = Kawa.tekstCichy,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
        PasekGry(
            { zamknij() },
            Modifier.safeDrawingPadding().padding(12.dp, 8.dp),
            if (!jamMojWciskKolejnoSkoka) ({ szuflada = true }) else null,
            prawa = {
                if (!jamMojWciskKolejnoSkoka && jamMenu != null) {
                    PrzyciskGry("settings", tr("Menu gry", "Game menu")) { kanal?.menu("e", 1) }
                }
                if (!jamMojWciskKolejnoSkoka) {
                    PrzyciskGry("book-open", tr("Sterowanie", "Controls")) { jakSterowac = true }
                }
            },
        )
        if (jakSterowac) JakSterowac { jakSterowac = false }
        SzufladaWysuwana(szuflada) { szuflada = false }
    }
}

/** Ekran pomocy z opisem sterowania skokiem. */
@Composable
private fun JakSterowac(zamknij: () -> Unit) {
    // Follows each gesture until every pointer is lifted. This gives the overlay its own pointer
    // handler, so presses land on it rather than on the controller beneath.
    Box(Modifier.fillMaxSize().background(Kawa.tlo).pointerInput(Unit) {
        awaitEachGesture {
            awaitFirstDown()
            do { val ev = awaitPointerEvent() } while (ev.changes.any { it.pressed })
        }
    }.safeDrawingPadding()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = 76.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(tr("Sterowanie", "Controls"), color = Kawa.tekst, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            for ((ikona, tekst) in listOf(
                "play" to tr("Stuknij ekran, gdy wiatr wieje pod narty i flaga jest zielona.","Tap the screen when there is a headwind and the flag is green."),
                "arrow-up" to tr("Stuknij ponownie tuż przed końcem progu. Dokładne wybicie daje wyższy i dłuższy lot.","Tap again just before the edge. A precise take-off gives a higher and longer flight."),
                "arrow-left-right" to tr(
                                        "W locie przechylaj telefon na boki i utrzymuj kulkę na zielonym polu.","In the air, tilt your phone sideways and keep the ball in the green area."),
                "arrow-down" to tr("Tuż nad ziemią stuknij dwa razy, aby wylądować telemarkiem.","Just above the ground, tap twice to land with a telemark."),
            )) Row(
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                Ik(ikona, Kawa.tekst, rozmiar = 30.dp)
                Text(tekst, Modifier.weight(1f), color = Kawa.tekst, fontSize = 18.sp)
            }
        }
        PrzyciskGry("x", tr("Zamknij", "Close"), Modifier.align(Alignment.TopEnd).padding(12.dp)) { zamknij() }
    }
}

/**
 * Formats a value given in tenths using a decimal comma, dropping a zero fraction: 1234 becomes
 * "123,4" and 1230 becomes "123".
 */
private fun dziesiate(x10: Int): String {
    val c = x10 / 10
    val d = x10 % 10
    return if (d == 0) "$c" else "$c,$d"
}
