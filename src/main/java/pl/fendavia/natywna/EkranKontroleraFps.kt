/*
 * Builds a touch gamepad for first-person games in Jetpack Compose. It provides a full-screen
 * landscape host, a settings panel, a movement stick, a look-around area, a fire button, generic
 * round buttons and gyroscope aiming. Every control reports to the shared KontrolerFps object:
 * stick offsets, look deltas, fire and key presses. Settings picked in the panel are written to
 * Opcje and saved in the same click. Each pressable control remembers its own pressed state and
 * releases it when it leaves composition, and the host screen releases all keys when the app
 * pauses, so no key stays held.
 */
package pl.fendavia.natywna

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import pl.fendavia.lacze.GalkaFps
import pl.fendavia.lacze.SprintGalki
import pl.fendavia.lacze.UkladFps
import pl.fendavia.lacze.UkladGry
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

// Najmniejszy obrót z żyroskopu, który jeszcze rusza widokiem.
private const val ZY_MARTWA_FPS = 0.015f

/** Litery miejsc na zapisane ustawienia pada. */
val ZAPISY = listOf("A", "B", "C")

/**
 * Ekran pada: poziomo, pełny obraz, bez pasków systemowych i z niegasnącym ekranem.
 * Przy wyjściu przywraca poprzedni stan okna.
 */
@Composable
fun EkranKontroleraFps(zamknij: () -> Unit) {
    // These values come from the first composition; the keyed-on-Unit effects below close over
    // them, so the same view and lifecycle owner are used when they are disposed.
    val kontekst = LocalContext.current
    val widok = LocalView.current
    val dziecko = LocalLifecycleOwner.current

    // Runs once on entry. It starts KontrolerFps, saves the requested orientation, forces
    // sensor-driven landscape, hides the system bars, keeps the screen on and subscribes to pause.
    // onDispose undoes the window changes in reverse order.
    DisposableEffect(Unit) {
        KontrolerFps.start()
        val aktywnosc = kontekst as? Activity
        // Read before it is overridden so the exit can restore it; when the context is not an
        // Activity it stays null and nothing is restored.
        val poprzedniaOrientacja = aktywnosc?.requestedOrientation
        aktywnosc?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val okno = aktywnosc?.window
        // Paski chowamy; przesunięcie palca od brzegu pokazuje je na chwilę.
        val sterownik = okno?.let { WindowCompat.getInsetsController(it, widok) }
        sterownik?.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        sterownik?.hide(WindowInsetsCompat.Type.systemBars())
        // Cleared again in onDispose; nothing else in this screen turns it off.
        widok.keepScreenOn = true
        // Gdy aplikacja schodzi w tło, puszczamy wszystkie wciśnięte klawisze.
        val nasluchacz = LifecycleEventObserver { _, zdarzenie ->
            if (zdarzenie == Lifecycle.Event.ON_PAUSE) KontrolerFps.puscWszystko()
        }
        // Must be removed in onDispose, otherwise the lifecycle owner would keep calling
        // puscWszystko on pause after the pad is gone.
        dziecko.lifecycle.addObserver(nasluchacz)

        onDispose {
            dziecko.lifecycle.removeObserver(nasluchacz)
            widok.keepScreenOn = false
            sterownik?.show(WindowInsetsCompat.Type.systemBars())
            // Restores only when an Activity was found at entry; a null saved value means the
            // entry block changed no orientation.
            if (aktywnosc != null && poprzedniaOrientacja != null) {
                aktywnosc.requestedOrientation = poprzedniaOrientacja
            }
        }
    }

    // Hands the current layout choice to GraObraz together with an exit action. That action
    // returns the mouse and releases every key before zamknij, so nothing is still held when this
    // screen goes away.
    DisposableEffect(Unit) {
        GraObraz.kontrolerWlacz(KontrolerFps.wybor) {
            KontrolerFps.oddajMysz()
            KontrolerFps.puscWszystko()
            zamknij()
        }
        // Leaving composition always switches the controller mode off, whether the exit came from
        // the callback above or from elsewhere.
        onDispose { GraObraz.kontrolerWylacz() }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        GraNaObrazie()
    }
}

/** Napis na przycisku danej roli albo null, gdy rola ma tylko ikonę. */
fun napisFps(rola: String): String? = when {
    // Branches are tested in order, so the prefixes strzal, bron and ekstra match any suffix. For
    // example, bron3 gives 3, and ver shows the currently chosen layout.
    rola.startsWith("strzal") -> tr("STRZAŁ", "FIRE")
    rola == "ver" -> KontrolerFps.wybor
    rola == "esc" -> "Esc"
    rola.startsWith("bron") -> rola.takeLast(1)
    rola.startsWith("ekstra") -> {
        // The role's last digit is one-based: ekstra2 reads gra.ekstra[1].
        val akcja = KontrolerFps.gra.ekstra[rola.last().digitToInt() - 1]
        tr(akcja.pl, akcja.en)
    }
    else -> null
}

/** Nazwa ikony przycisku danej roli albo null. */
fun ikonaFps(rola: String): String? = when (rola) {
    "cel" -> "crosshair"
    "kuc" -> "arrow-down"
    "ust" -> "settings"
    "mysz" -> "mouse-pointer"
    "skok" -> "arrow-up"
    "przeladuj" -> "rotate-cw"
    else -> null
}

/**
 * Default colour set taken from the Kawa palette; the fire and round buttons use it when the
 * caller passes no BarwyFps.
 */
fun barwyMotywu(): BarwyFps =
    BarwyFps(Kawa.kartaMocna, Kawa.tekst, Kawa.akcent, Kawa.naAkcencie, null)

/** Celowanie ruchem telefonu, tylko w układzie 3 i tylko podczas celowania. */
@Composable
fun ZyroskopCelowania() {
    // The effect is keyed on this value, so each change between compositions disposes and reruns
    // it, and the sensor listener exists only while it is true.
    val aktywny = KontrolerFps.uklad == 3 && KontrolerFps.celuje
    val kontekst = LocalContext.current
    val widok = LocalView.current

    DisposableEffect(aktywny) {
        // With no sensor service or no gyroscope, the else branch registers nothing and tilt
        // aiming simply does nothing.
        val menedzer = kontekst.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val zyroskop = menedzer?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        if (aktywny && menedzer != null && zyroskop != null) {
            // Starts pointing along z so the gravity length is non-zero before the first gravity
            // or accelerometer reading arrives.
            val grawitacja = floatArrayOf(0f, 0f, 9.8f)
            var ostatni = 0L
            // One listener serves both sensors. Non-gyroscope events only refresh grawitacja, and
            // gyroscope events turn angular speed into look deltas.
            val sluchacz = object : SensorEventListener {
                override fun onSensorChanged(zdarzenie: SensorEvent) {
                    val v = zdarzenie.values
                    if (zdarzenie.sensor.type != Sensor.TYPE_GYROSCOPE) {
                        grawitacja[0] = v[0]
                        grawitacja[1] = v[1]
                        grawitacja[2] = v[2]
                        return
                    }
                    // The first gyroscope event only stores its timestamp, because without a
                    // previous one there is no interval to integrate.
                    val poprzedni = ostatni
                    ostatni = zdarzenie.timestamp
                    if (poprzedni == 0L) return
                    // Event timestamps are in nanoseconds, so dt is in seconds; 20,000,000 ns
                    // gives 0.02 s.
                    val dt = (zdarzenie.timestamp - poprzedni) / 1_000_000_000f
                    // Gravity length normalises the projection below. Projecting the rotation rate
                    // on the gravity direction gives spin about the vertical whatever the tilt;
                    // with gravity (0, 0, 9.8) and rate (0, 0, 1), poziomo is -9.8/9.8 = -1.
                    val g = sqrt(
                        grawitacja[0] * grawitacja[0] +
                            grawitacja[1] * grawitacja[1] +
                            grawitacja[2] * grawitacja[2]
                    )
                    // A zero-length gravity vector would divide by zero, so such an event is
                    // dropped.
                    if (g == 0f) return
                    // Obrót wokół osi grawitacji to ruch w bok, wokół długiej osi telefonu - w pionie.
                    var poziomo = -(v[0] * grawitacja[0] + v[1] * grawitacja[1] + v[2] * grawitacja[2]) / g
                    // Pitch uses the fixed device y axis. A dead zone follows per axis: 0.01
                    // becomes zero, while 0.02 passes unchanged, so a still hand does not drift
                    // the view.
                    var pionowo = -v[1]
                    if (abs(poziomo) < ZY_MARTWA_FPS) poziomo = 0f
                    if (abs(pionowo) < ZY_MARTWA_FPS) pionowo = 0f
                    // The pitch axis is tied to the device, so in the opposite landscape rotation
                    // its sign flips; yaw follows gravity and needs no flip.
                    if (widok.display?.rotation == Surface.ROTATION_270) pionowo = -pionowo
                    // Rate times seconds gives this interval's turn in radians; patrzPrzechylem
                    // applies przechylCzulosc. With dt 0.02 and a rate of 1, the turn is 0.02.
                    val k = dt.toFloat()
                    KontrolerFps.patrzPrzechylem(poziomo * k, pionowo * k)
                }

                override fun onAccuracyChanged(czujnik: Sensor?, dokladnosc: Int) {}
            }
            // Both sensors feed the same listener at game rate. The gravity sensor is preferred,
            // and the raw accelerometer is used only when the device has none.
            menedzer.registerListener(sluchacz, zyroskop, SensorManager.SENSOR_DELAY_GAME)
            val grawitacyjny = menedzer.getDefaultSensor(Sensor.TYPE_GRAVITY)
                ?: menedzer.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            if (grawitacyjny != null) {
                menedzer.registerListener(sluchacz, grawitacyjny, SensorManager.SENSOR_DELAY_GAME)
            }
            // Unregistering by listener alone removes it from every sensor it was registered for,
            // so one call covers both.
            onDispose { menedzer.unregisterListener(sluchacz) }
        } else {
            onDispose { }
        }
    }
}

/**
 * Asks GalkaFps.czuloscObok for the next value in the chosen direction, saves it at once under
 * fpsCzulosc and plays the button haptic. The panel label rereads Opcje.fpsCzulosc.
 */
internal fun zmienCzulosc(wiecej: Boolean) {
    Opcje.fpsCzulosc = GalkaFps.czuloscObok(Opcje.fpsCzulosc, wiecej)
    Opcje.zapisz("fpsCzulosc", Opcje.fpsCzulosc)
    KontrolerFps.Haptyka.przycisk()
}

/** Panel ustawień pada; stuknięcie poza kartą go chowa. */
@Composable
fun PanelFps(schowaj: () -> Unit, ustaw: () -> Unit, wyjdz: () -> Unit, naObrazie: Boolean = false) {
    // The outer layer dims the screen and hides the panel on taps; the card's own empty tap
    // detector stops taps on the card from reaching it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Kawa.tlo.copy(alpha = 0.92f))
            .pointerInput(Unit) { detectTapGestures(onTap = { schowaj() }) },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .padding(12.dp)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .background(Kawa.karta, Wyglad.R_DUZY)
                // Stuknięcia w kartę nie chowają panelu.
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only the settings list scrolls. weight with fill = false lets it shrink to its
            // content, yet give way to the Done row when the card reaches the screen height, so
            // Done stays visible.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The game, preset, vibration and side-button rows are the shared ones from
                // KontrolerFpsComposables, so both hosts of these settings act on KontrolerFps alike.
                WierszFps(tr("W co grasz?", "Which game?"), KontrolerFpsComposables.fpsButtons)
                WierszFps(tr("Wczytaj", "Load"), KontrolerFpsComposables.zapisyLoad)
                WierszFps(tr("Zapisz jako", "Save as"), KontrolerFpsComposables.zapisySave)
                WierszFps(tr("Wibracje", "Vibration"), KontrolerFpsComposables.wibracjeButtons)
                WierszFps(tr("Przyciski głośności", "Volume keys"), KontrolerFpsComposables.boczneButtons)
                WierszFps(tr("Układ", "Layout")) {
                    // naObrazie picks who owns the layout choice: GraObraz when the panel sits
                    // over the game image, KontrolerFps otherwise. Both highlight and click use
                    // the same owner.
                    for (wersja in UkladFps.WERSJE) {
                        MalyPrzycisk(
                            wersja.toString(),
                            Modifier.weight(1f),
                            (if (naObrazie) GraObraz.wybor else KontrolerFps.wybor) == wersja.toString(),
                            null,
                        ) {
                            if (naObrazie) GraObraz.ustaw(wersja.toString()) else KontrolerFps.wybierz(wersja.toString())
                        }
                    }
                    // P and X are offered beside the numbered versions; unlike those, picking one
                    // hides the panel before switching.
                    for (litera in listOf("P", "X")) {
                        MalyPrzycisk(
                            litera,
                            Modifier.weight(1f),
                            (if (naObrazie) GraObraz.wybor else KontrolerFps.wybor) == litera,
                            null,
                        ) {
                            schowaj()
                            if (naObrazie) GraObraz.ustaw(litera) else KontrolerFps.wybierz(litera)
                        }
                    }
                }
                WierszFps(tr("Przyciski", "Buttons")) {
                    // What arranging means is left to the caller's ustaw; this click does nothing
                    // else.
                    MalyPrzycisk(
                        tr("Ustaw przyciski", "Arrange buttons"),
                        Modifier.weight(1f),
                        ikona = null,
                    ) { ustaw() }
                }
                WierszFps(tr("Głośność tel.", "Phone volume")) {
                    MalyPrzycisk("-", Modifier.weight(1f), ikona = null) {
                        KontrolerFps.glosnosc(false)
                    }
                    MalyPrzycisk("+", Modifier.weight(1f), ikona = null) {
                        KontrolerFps.glosnosc(true)
                    }
                }
                // Formatting uses the default locale, so a sensitivity of 1.5 reads 1,5× on a
                // Polish device and 1.5× on an English one.
                WierszFps(tr("Rozglądanie", "Look around") + "  %.1f×".format(Opcje.fpsCzulosc)) {
                    MalyPrzycisk("-", Modifier.weight(1f), ikona = null) { zmienCzulosc(false) }
                    MalyPrzycisk("+", Modifier.weight(1f), ikona = null) { zmienCzulosc(true) }
                }
                // The tilt row appears only in layout 3, the only layout where ZyroskopCelowania
                // turns the gyroscope on.
                if (KontrolerFps.uklad == 3) {
                    WierszFps(tr("Przechył", "Tilt") + "  %.1f×".format(KontrolerFps.przechylCzulosc)) {
                        MalyPrzycisk("-", Modifier.weight(1f), ikona = null) {
                            KontrolerFps.zmienPrzechyl(false)
                        }
                        MalyPrzycisk("+", Modifier.weight(1f), ikona = null) {
                            KontrolerFps.zmienPrzechyl(true)
                        }
                    }
                }
                // Crouch key (C or Ctrl); a press always toggles crouching.
                WierszFps(tr("Kucanie", "Crouch"), KontrolerFpsComposables.kucanieButtons)
            }
            // This fixed-height row stays outside the scroll area. Done only hides the panel,
            // since every choice above was already applied on its own click.
            Row(
                Modifier.fillMaxWidth().height(48.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                MalyPrzycisk(tr("Wyjdź", "Exit"), Modifier.weight(1f), ikona = null) { wyjdz() }
                MalyPrzycisk(tr("Gotowe", "Done"), Modifier.weight(1f), true, null) { schowaj() }
            }
        }
    }
}

/**
 * Each settings row has a 150 dp single-line label followed by its buttons. Passing RowScope lets
 * the buttons use weight(1f) to share the remaining width equally.
 */
@Composable
fun WierszFps(napis: String, przyciski: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(napis, Modifier.width(150.dp), color = Kawa.tekst, fontSize = 14.sp, maxLines = 1)
        przyciski()
    }
}

/** Gałka ruchu: środek tam, gdzie palec dotknął strefy. */
@Composable
fun StrefaGalki(modifier: Modifier, barwy: BarwyFps? = null) {
    // srodek is null while no finger is down. The first touch point sets it, and it stays fixed
    // until release, so the stick centres wherever the thumb lands.
    var srodek by remember { mutableStateOf<Offset?>(null) }
    var palec by remember { mutableStateOf(Offset.Zero) }
    // Offsets are divided by this 64 dp radius, so a finger 32 dp right of centre sends 0.5. The
    // division does not clamp, so 128 dp away sends 2.
    val promien = with(LocalDensity.current) { 64.dp.toPx() }
    val akcent = barwy?.akcent ?: Kawa.akcent
    val linia = barwy?.tekst ?: Kawa.liniaMocna

    // If the zone leaves composition with the thumb down, all keys are released so the character
    // does not keep walking.
    DisposableEffect(Unit) {
        onDispose { KontrolerFps.puscWszystko() }
    }

    Box(
        modifier
            .systemGestureExclusion()
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // Only the first pointer of each event is tracked; events with no changes
                        // are skipped.
                        val dotyk = awaitPointerEvent().changes.firstOrNull() ?: continue
                        if (dotyk.pressed) {
                            // The Elvis with also sets the centre on the first pressed event only;
                            // later moves reuse it.
                            val s = srodek ?: dotyk.position.also { srodek = it }
                            palec = dotyk.position
                            val d = palec - s
                            KontrolerFps.galka(d.x, d.y, promien)
                            dotyk.consume()
                        } else if (srodek != null) {
                            srodek = null
                            palec = Offset.Zero
                            KontrolerFps.galka(0f, 0f, promien)
                        }
                    }
                }
            }
            .drawBehind {
                val s = srodek
                if (s != null) {
                    drawCircle(linia, promien, s, style = Stroke(3.dp.toPx()))
                    drawCircle(linia.copy(alpha = 0.25f), 0.5f * promien, s, style = Stroke(1.5.dp.toPx()))
                    val d = palec - s
                    val dlugosc = d.getDistance()
                    // Kółko palca nie wychodzi poza obwód gałki.
                    val k = if (dlugosc > promien) promien / dlugosc else 1f
                    // Clamping here is visual only. At twice the radius, k is 0.5 and the dot sits
                    // on the rim, while KontrolerFps received the full offset.
                    drawCircle(akcent, 26.dp.toPx(), s + d * k)
                } else if (barwy != null) {
                    val c = Offset(size.width * 0.27f, size.height - 1.5f * promien)
                    drawCircle(linia.copy(alpha = 0.45f), promien, c, style = Stroke(2.dp.toPx()))
                    drawCircle(linia.copy(alpha = 0.4f), 26.dp.toPx(), c)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // While touched, theme-coloured zones list the held keys in upper case, with shift left
        // out and shown as the quiet note instead: w, a and shift read W A plus that note.
        if (barwy == null && srodek != null) {
            val wcisniete = KontrolerFps.galkaWcisniete
            Text(
                wcisniete.filter { it != "shift" }.joinToString(" ").uppercase(Locale.ROOT) +
                    (if (wcisniete.contains("shift")) tr("  cicho", "  quiet") else ""),
                Modifier.align(Alignment.TopCenter).padding(top = 6.dp),
                color = Kawa.tekstCichy,
                fontSize = 13.sp,
            )
        }
    }
}

/** Strefa rozglądania: przeciągnięcie palca obraca widok. */
@Composable
fun StrefaRozgladania(modifier: Modifier, napis: Boolean = true) {
    val luz = with(LocalDensity.current) { 5.dp.toPx() }

    Box(
        modifier
            .systemGestureExclusion()
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // This is the total path of the current touch. It resets on release, so each
                    // new drag must pass the slack again.
                    var droga = 0f
                    while (true) {
                        val dotyk = awaitPointerEvent().changes.firstOrNull() ?: continue
                        if (!dotyk.pressed) {
                            droga = 0f
                            continue
                        }
                        val d = dotyk.positionChange()
                        droga += d.getDistance()
                        // Drobne drgnięcia palca nie ruszają widoku.
                        if (droga > luz) {
                            KontrolerFps.patrz(d.x, d.y)
                            // Moves under the slack stay unconsumed and remain visible to other
                            // pointer handlers.
                            dotyk.consume()
                        }
                    }
                }
            },
    ) {
        // The Menu hint sits at bias -0.6, left of centre, only while KontrolerFps.wMenu is true
        // and the caller allows the label.
        if (napis && KontrolerFps.wMenu) {
            Text(
                tr("Menu", "Menu"),
                Modifier.align(BiasAlignment(-0.6f, 0f)),
                color = Kawa.tekstCichy,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

@Composable
fun PrzyciskStrzalu(modifier: Modifier, sr: Float, barwy: BarwyFps = barwyMotywu()) {
    var wcisniety by remember { mutableStateOf(false) }

    // Releases fire if the button disappears while held, so shooting cannot stay on.
    DisposableEffect(Unit) {
        onDispose {
            if (wcisniety) {
                wcisniety = false
                KontrolerFps.strzal(false)
            }
        }
    }

    // Pressed colours depend on obwodka. Without it, the fill turns Kawa.blad with a naAkcencie
    // ring; with it, the fill takes barwy.tekst and the ring barwy.akcent; the ring is 3 dp wide
    // only while pressed.
    Box(
        modifier
            .background(
                if (wcisniety) (if (barwy.obwodka == null) Kawa.blad else barwy.tekst) else barwy.akcent,
                CircleShape,
            )
            .border(
                (if (wcisniety) 3 else 0).dp,
                if (barwy.obwodka == null) barwy.naAkcencie else barwy.akcent,
                CircleShape,
            )
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val dotyk = awaitPointerEvent().changes.firstOrNull() ?: continue
                        // strzal is called only when the pressed state changes, not on each move.
                        // Every event is consumed, and unlike PrzyciskFps this button never turns
                        // the view.
                        if (dotyk.pressed != wcisniety) {
                            wcisniety = dotyk.pressed
                            KontrolerFps.strzal(wcisniety)
                        }
                        dotyk.consume()
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Label size is 0.2 of sr, so sr 80 gives 16 sp, kept on one line.
        Text(
            tr("STRZAŁ", "FIRE"),
            color = if (wcisniety && barwy.obwodka != null) barwy.akcent else barwy.naAkcencie,
            fontSize = (0.2f * sr).sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Okrągły przycisk pada z napisem albo ikoną; start przy wciśnięciu, koniec przy puszczeniu. */
@Composable
fun PrzyciskFps(
    napis: String?,
    ikona: String?,
    modifier: Modifier,
    skala: Float,
    wl: Boolean = false,
    obraca: Boolean = true,
    barwy: BarwyFps = barwyMotywu(),
    start: () -> Unit,
    koniec: () -> Unit = {},
) {
    var wcisniety by remember { mutableStateOf(false) }
    // The pointer loop restarts only when obraca changes, so these wrappers let it call the newest
    // start and koniec rather than those captured at launch.
    val startTeraz by rememberUpdatedState(start)
    val koniecTeraz by rememberUpdatedState(koniec)

    // Przycisk znikający pod palcem nie może zostać wciśnięty.
    DisposableEffect(Unit) {
        onDispose {
            if (wcisniety) {
                wcisniety = false
                koniecTeraz()
            }
        }
    }

    // Text and icon take the accent contrast colour while pressed or while wl marks the button as
    // on.
    val tekstZ = if (wcisniety || wl) barwy.naAkcencie else barwy.tekst

    Box(
        modifier
            .background(if (wcisniety || wl) barwy.akcent else barwy.tlo, CircleShape)
            .then(barwy.obwodka?.let { Modifier.border(2.dp, it, CircleShape) } ?: Modifier)
            .pointerInput(obraca) {
                awaitPointerEventScope {
                    while (true) {
                        val dotyk = awaitPointerEvent().changes.firstOrNull() ?: continue
                        // First press calls start and release calls koniec. Further events while
                        // held turn the view when obraca is true, and a press already held never
                        // calls start again.
                        if (dotyk.pressed && !wcisniety) {
                            wcisniety = true
                            startTeraz()
                        } else if (!dotyk.pressed && wcisniety) {
                            wcisniety = false
                            koniecTeraz()
                        } else if (dotyk.pressed && obraca) {
                            // Palec trzymany na przycisku dalej obraca widokiem.
                            val d = dotyk.positionChange()
                            KontrolerFps.patrz(d.x, d.y)
                        }
                        dotyk.consume()
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (ikona != null) {
            // When both are given, only ikona is used; its size is 26 dp times skala.
            Ik(ikona, tekstZ, rozmiar = (26 * skala).dp)
        } else if (napis != null) {
            // Labels over two characters get 12 sp and shorter ones 17 sp, both times skala; Esc
            // at skala 1.5 is 18 sp.
            Text(
                napis,
                color = tekstZ,
                fontSize = (if (napis.length > 2) 12 else 17).sp * skala,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * Sterowanie grą na ekranie: w trybie klawiatury i myszy lewa połowa to gałka, prawa rozglądanie,
 * a przyciski stoją tam, gdzie układ z GraObraz (z własnymi zmianami) je kładzie; w trybach pada
 * lewa połowa to lewa gałka pada, a przyciski idą do pada. „Ustawienia” otwierają PanelFps,
 * a z niego edytor przycisków UstawianieFps.
 */
@Composable
fun GraNaObrazie() {
    var panel by remember { mutableStateOf(false) }
    // Pad na ekranie: boczne klawisze telefonu działają jako przyciski gry; po zejściu znów nie.
    SideEffect { KontrolerFps.padWidoczny = true; GraObraz.padWidoczny = true }
    PadWidocznyOffDispose(KontrolerFps)
    var ustawia by remember { mutableStateOf(false) }
    ZyroskopCelowania()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val w = maxWidth.value
        val h = maxHeight.value
        val pad = GraObraz.tryb != "K"
        val uklad = GraObraz.uklad
        val zwykle = if (pad) UkladGry.miejsca(UkladGry.PAD, w, h) else UkladFps.miejsca(uklad, w, h)
        val moje: (Map<String, UkladFps.Zmiana>) -> List<UkladFps.Miejsce> =
            if (pad) { z -> UkladGry.moje(UkladGry.PAD, w, h, z) } else { z -> UkladFps.moje(uklad, w, h, z) }
        if (ustawia) {
            UstawianieFps(w, h, EdytorFps(zwykle, moje, GraObraz.zmiany, { GraObraz.zapisz(it) },
                if (pad) UkladGry.STALE.toSet() else emptySet())) { ustawia = false }
            return@BoxWithConstraints
        }
        if (pad) {
            // Lewa połowa: lewa gałka pada (stan środka, wychylenia i sprintu żyje w tym ekranie).
            val srodek = remember { mutableStateOf<Offset?>(null) }
            val wykyl = remember { mutableStateOf(Offset.Zero) }
            val sprint = remember { mutableStateOf(false) }
            val bieg = remember { SprintGalki() }
            val r = with(LocalDensity.current) { 64.dp.toPx() }
            Box(Modifier.fillMaxSize().pointerInput(Unit) {
                awaitPointerEventScope { lewaGalkaPadaHandler(r, bieg, srodek, wykyl, sprint) }
            })
        } else {
            Row(Modifier.fillMaxSize()) {
                StrefaGalki(Modifier.weight(1f).fillMaxHeight())
                StrefaRozgladania(Modifier.weight(1f).fillMaxHeight())
            }
        }
        for (m in moje(GraObraz.zmiany)) {
            // The left stick is the whole left half (above); "kur" has no action of its own here.
            if (m.ukryty || m.rola in setOf("lg", "kur")) continue
            key(m.rola) {
                val mod = Modifier.offset((m.x - m.sr / 2f).dp, (m.y - m.sr / 2f).dp).size(m.sr.dp).alpha(m.krycie)
                val skala = m.sr / 60f
                when {
                    m.rola == "pg" || m.rola == "krzyz" -> PolePada(m.rola, mod)
                    m.rola == "ust" -> PrzyciskFps(null, "settings", mod, skala, obraca = false, start = { panel = true })
                    m.rola == "mysz" -> PrzyciskFps(null, "mouse-pointer", mod, skala, obraca = false, start = { GraObraz.myszka() })
                    m.rola == "ver" -> PrzyciskFps(napisFps("ver"), null, mod, skala, obraca = false,
                        start = { GraObraz.ustaw(UkladGry.nastepny(GraObraz.wybor)) })
                    m.rola in UkladGry.STALE -> PrzyciskFps(m.rola.removePrefix("t"), null, mod, skala, obraca = false,
                        wl = GraObraz.wybor == m.rola.removePrefix("t"),
                        start = { if (m.rola.startsWith("t")) GraObraz.ustaw(m.rola.removePrefix("t")) })
                    pad -> PrzyciskFps(nazwaPada(m.rola), null, mod, skala, obraca = false,
                        start = { GraObraz.przycisk(m.rola, true) }, koniec = { GraObraz.przycisk(m.rola, false) })
                    m.rola == "strzal" || m.rola == "strzal2" -> PrzyciskStrzalu(mod, m.sr)
                    else -> PrzyciskFps(napisFps(m.rola), ikonaFps(m.rola), mod, skala,
                        wl = (m.rola == "cel" && KontrolerFps.celuje) || (m.rola == "kuc" && KontrolerFps.kucam),
                        start = { KontrolerFps.przycisk(m.rola, true) }, koniec = { KontrolerFps.przycisk(m.rola, false) })
                }
            }
        }
        if (panel) PanelFps(
            schowaj = { panel = false },
            ustaw = { panel = false; ustawia = true },
            wyjdz = { panel = false; GraObraz.myszka() },
            naObrazie = !GraObraz.bezObrazu,
        )
    }
}

/**
 * Prawa gałka ("pg") albo krzyżak ("krzyz") pada na ekranie: wychylenie palca od środka pola idzie
 * do GraObraz.pad (wysyłane tylko przy zmianie), puszczenie wraca do zera.
 */
@Composable
private fun PolePada(rola: String, modifier: Modifier) {
    val srodek = remember { mutableStateOf<Offset?>(null) }
    val wychyl = remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier.background(Kawa.kartaMocna.copy(alpha = 0.6f), CircleShape)
            .pointerInput(rola) {
                awaitPointerEventScope {
                    while (true) {
                        val ev = awaitPointerEvent()
                        val c = ev.changes.firstOrNull() ?: continue
                        val r = size.width / 2f
                        val sr = Offset(r, size.height / 2f)
                        if (c.pressed) {
                            srodek.value = sr
                            val d = c.position - sr
                            wychyl.value = d
                            val zmiana = if (rola == "krzyz") GraObraz.pad.krzyzak(d.x, d.y, r) else GraObraz.pad.galka(false, d.x, d.y, r)
                            if (zmiana) GraObraz.slij()
                        } else if (srodek.value != null) {
                            if (rola == "krzyz") { if (GraObraz.pad.krzyzak(0f, 0f, 1f)) GraObraz.slij(); srodek.value = null; wychyl.value = Offset.Zero }
                            else galkaPadaPusc(false, srodek, wychyl)
                        }
                        c.consume()
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Ik(if (rola == "krzyz") "plus" else "circle", Kawa.tekst, rozmiar = 28.dp)
    }
}
