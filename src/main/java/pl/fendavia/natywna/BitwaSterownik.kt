/*
 * The Battle controller (narzedzie "bitwa"): the phone, held sideways, commands one army of the
 * battle shown on the computer. The cursor moves with the gyroscope or the touchpad (a tap there
 * sends the selected units to the cursor), the army bar selects units by sliding over them, the
 * order buttons send the simple orders, and the shop row buys new units of 8 or 16. Between
 * battles the menu row starts a new one. Channel events land in Compose state through
 * BitwaSterownikKanalListener; the screen's window setup is undone by BitwaSterownikEkranDispose.
 */
package pl.fendavia.natywna

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.os.Vibrator
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.jvm.internal.Ref
import pl.fendavia.lacze.BitwaKanal
import pl.fendavia.lacze.BitwaStan

/** Sterownik bitwy na komputerze; [zamknij] wraca do pilota. */
@Composable
fun BitwaSterownik(zamknij: () -> Unit) {
    // Each remember below runs once per entry into the screen, so these holders keep their values
    // across recompositions, and the channel listener built at 794 writes into them.
    val kontekst = LocalContext.current
    val widok = LocalView.current
    // The vibrator is handed only to the channel listener; the buttons on this screen vibrate
    // through Sterowanie.wibruj instead.
    val wibrator = remember { kontekst.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
    // The player number starts at 1 and colours every RysunekBitwy call, so the unit pictures use
    // that player's colours until the listener changes it.
    val gracz = remember { mutableIntStateOf(1) }
    // This screen only compares tryb with "gra" and "menu": any other value, including the
    // starting "laczy", shows the menu row with its buttons disabled.
    val tryb = remember { mutableStateOf("laczy") }
    val komunikat = remember { mutableStateOf(tr("Łączę z bitwą…", "Connecting to the battle…")) }
    val komunikatZly = remember { mutableStateOf(false) }
    val komunikatMs = remember { mutableLongStateOf(SystemClock.uptimeMillis()) }
    val stanBitwy = remember { mutableStateOf<BitwaStan?>(null) }
    val ekranZamku = remember { mutableStateOf(false) }
    // lokWyb is a local selection that takes precedence over the server's per-unit wybrany flags;
    // null means the server's selection is shown.
    val lokWyb = remember { mutableStateOf<Set<Int>?>(null) }
    val lokMs = remember { mutableLongStateOf(0L) }
    // migKolor and migNr drive the flash overlay, and each rise of migNr restarts the
    // LaunchedEffect at 934.
    val migKolor = remember { mutableStateOf(Color.Transparent) }
    val migNr = remember { mutableIntStateOf(0) }
    val kanal = remember {
        Pilot.bitwaKanal(BitwaSterownikKanalListener(gracz, tryb, komunikat, komunikatZly, komunikatMs,
            stanBitwy, ekranZamku, lokWyb, lokMs, wibrator, migKolor, migNr))
    }
    // Kursor lokalny [x, y, chwila ruchu] wspólny dla żyroskopu i gładzika.
    val poz = remember { doubleArrayOf(10.0, 5.5, -1.0) }
    // wcis is shared by the touchpad and the gyroscope listener so the gyroscope can stop moving
    // the cursor while a finger is down.
    val wcis = remember { mutableStateOf(false) }
    val palecX = remember { mutableFloatStateOf(0f) }
    val palecY = remember { mutableFloatStateOf(0f) }
    // rememberUpdatedState keeps the latest lambda, so the sensor and touch handlers that live on
    // across recompositions still read the current stanBitwy.
    val stanTeraz = rememberUpdatedState { stanBitwy.value }
    // A tap on the touchpad sends order "i", the same code as the "idz" order button.
    val stukTeraz = rememberUpdatedState { kanal?.rozkaz("i"); Unit }
    // true buys units in batches of 8, false in batches of 16; the toggle tile at 885 flips it.
    var osiem by remember { mutableStateOf(true) }

    // Poziomo, bez pasków, z niegasnącym ekranem; wyjście przywraca poprzedni stan okna.
    DisposableEffect(Unit) {
        // When the context is not an Activity, akt is null and the orientation and system-bar
        // changes are skipped, but keepScreenOn is still set.
        val akt = kontekst as? Activity
        // The old orientation is captured before it is overwritten so the dispose object can
        // restore it.
        val bylo = akt?.requestedOrientation
        akt?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val ster = akt?.window?.let { WindowCompat.getInsetsController(it, widok) }
        // With the bars hidden, a swipe shows them only briefly, so the full landscape area stays
        // available to the controls.
        ster?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ster?.hide(WindowInsetsCompat.Type.systemBars())
        widok.keepScreenOn = true
        BitwaSterownikEkranDispose(widok, ster, akt, bylo)
    }
    // Keyed on kanal, so the channel starts when the screen enters and its dispose runs when the
    // screen leaves.
    DisposableEffect(kanal) {
        kanal?.start()
        // With no channel, the message is flagged as an error, so the top bar shows it in
        // Kawa.blad while no battle state exists.
        if (kanal == null) {
            komunikat.value = tr("Appka jeszcze się łączy, spróbuj za chwilę", "The app is still connecting, try again in a moment")
            komunikatZly.value = true
        }
        BitwaSterownikKanalDispose(kanal)
    }
    // Żyroskop rusza kursorem, dopóki palec nie leży na gładziku.
    DisposableEffect(kanal) {
        val sm = kontekst.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val zyro = sm?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        // Without a sensor manager or a gyroscope no listener is registered, and only the touchpad
        // moves the cursor.
        if (sm == null || zyro == null) return@DisposableEffect BitwaGladzikEmptyDispose()
        // One listener is registered for the gyroscope and again for gravity, or for the
        // accelerometer when the phone has no gravity sensor. Its gravity array starts at (0, 0,
        // 9.8).
        val sluchacz = BitwaGladzikSluchacz(floatArrayOf(0f, 0f, 9.8f), Ref.LongRef(), widok, kanal, poz, wcis, stanTeraz)
        sm.registerListener(sluchacz, zyro, SensorManager.SENSOR_DELAY_GAME)
        (sm.getDefaultSensor(Sensor.TYPE_GRAVITY) ?: sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
            ?.let { sm.registerListener(sluchacz, it, SensorManager.SENSOR_DELAY_GAME) }
        BitwaGladzikSensorDispose(sm, sluchacz)
    }
    // System back leaves the screen the same way as the close button on the top bar.
    BackHandler { zamknij() }

    // s is null until the channel delivers the first battle state; everything from 862 on requires
    // it.
    val s = stanBitwy.value
    Box(Modifier.fillMaxSize().background(Kawa.tlo)) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            PasekGry({ zamknij() }) {
                // Before any state arrives, the bar shows komunikat; after that, gold, castle
                // level and percent, and the seconds left.
                Text(
                    if (s == null) komunikat.value
                    else tr("Złoto ${s.zloto}  ·  zamek ${s.zamek.poziom} (${s.zamek.procent}%)  ·  ${s.zostalo} s",
                        "Gold ${s.zloto}  ·  castle ${s.zamek.poziom} (${s.zamek.procent}%)  ·  ${s.zostalo} s"),
                    Modifier.weight(1f), color = if (s == null && komunikatZly.value) Kawa.blad else Kawa.tekst,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                )
                // The pause button appears only during a game and is highlighted while s.pauza is
                // true.
                if (tryb.value == "gra") PrzyciskGry("pause", tr("Pauza", "Pause"), wl = s?.pauza == true) { kanal?.rozkaz("p") }
            }
            // The message's age is checked only when this code recomposes, against the stamp in
            // komunikatMs.
            if (s != null && komunikat.value.isNotEmpty() && SystemClock.uptimeMillis() - komunikatMs.longValue < 4000)
                Text(komunikat.value, color = if (komunikatZly.value) Kawa.blad else Kawa.tekstCichy, fontSize = 13.sp, maxLines = 1)
            // Outside "gra", or with no state yet, only the menu row is shown; return@Column skips
            // the controls and the army bar.
            if (tryb.value != "gra" || s == null) {
                // Menu bitwy: nowa partia na jednej z trzech map.
                Row(Modifier.fillMaxWidth().height(56.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Maps 0..2 are labelled Battle 1..3, and the buttons are enabled only when
                    // tryb is "menu".
                    for (m in 0..2) PrzyciskGryNapis(tr("Bitwa ${m + 1}", "Battle ${m + 1}"), Modifier.weight(1f), "play",
                        czynny = tryb.value == "menu") { kanal?.nowaPartia(m, 0) }
                }
                return@Column
            }
            // weight(1f) gives this row the height left after the top bar and the 64 dp army bar.
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Gładzik: przeciąganie rusza kursorem, stuknięcie posyła wybrane oddziały.
                Box(
                    Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(18.dp)).background(Kawa.karta)
                        .pointerInput(kanal) {
                            // Without a channel no touch handling is installed; keying
                            // pointerInput on kanal restarts the handler if the channel changes.
                            val k = kanal ?: return@pointerInput
                            with(BitwaGladzikPointerInput(poz, k, stanTeraz, wcis, palecX, palecY, stukTeraz)) { invoke() }
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(tr("Gładzik: ruch kursora, stuknięcie = idź", "Touchpad: move cursor, tap = go"), color = Kawa.tekstCichy, fontSize = 13.sp) }
                // Each pair maps an icon name to the order code sent on tap, for example "gora"
                // sends "wn".
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (rzad in listOf(
                        listOf("atak" to "a", "idz" to "i", "stoj" to "s", "wszyscy" to "wa"),
                        listOf("brama" to "b", "zamek" to "z", "gora" to "wn", "kilof" to "menu"),
                    )) Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for ((ikona, r) in rzad) Box(
                            Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(14.dp)).background(Kawa.kartaMocna)
                                .clickable { Sterowanie.wibruj(10); kanal?.rozkaz(r) },
                            contentAlignment = Alignment.Center,
                        ) { RysunekBitwy(ikona, gracz.intValue, 36) }
                    }
                    // Sklep: rodzaj jednostki z ceną; przełącznik 8/16 ludzi.
                    Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(14.dp)).background(Kawa.akcent)
                            .clickable { osiem = !osiem }, contentAlignment = Alignment.Center) {
                            RysunekBitwy(if (osiem) "osiem" else "szesnascie", gracz.intValue, 30)
                        }
                        // The index j of the unit kind in BitwaKanal.RODZAJE is what kup receives,
                        // together with the batch size 8 or 16.
                        BitwaKanal.RODZAJE.forEachIndexed { j, rodzaj ->
                            Column(
                                Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(14.dp)).background(Kawa.karta)
                                    .clickable { Sterowanie.wibruj(10); kanal?.kup(j, if (osiem) 8 else 16) },
                                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                            ) {
                                RysunekBitwy(rodzaj, gracz.intValue, 26)
                                // A kind missing from s.ceny shows a dash instead of a price.
                                Text("${s.ceny[rodzaj] ?: "–"}", color = Kawa.tekst, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
            // Pasek armii: przesunięcie palca po oddziałach zaznacza je po kolei.
            val wybrane = lokWyb.value ?: s.oddzialy.filter { it.wybrany }.map { it.nr }.toSet()
            // The army bar's pointerInput is keyed only on kanal, so it reads the selection and
            // the units through these updated states.
            val wybraneTeraz = rememberUpdatedState(wybrane)
            val oddzialyTeraz = rememberUpdatedState(s.oddzialy)
            // A single pick replaces the local selection, stamps lokMs and sends wybierz with
            // false.
            val jeden = rememberUpdatedState { nr: Int ->
                lokWyb.value = setOf(nr); lokMs.longValue = SystemClock.uptimeMillis(); kanal?.wybierz(nr, false); Unit
            }
            // Adding starts from an empty set when no local selection exists yet, then sends
            // wybierz with true.
            val dolozyc = rememberUpdatedState { nr: Int ->
                lokWyb.value = (lokWyb.value ?: emptySet()) + nr; lokMs.longValue = SystemClock.uptimeMillis(); kanal?.wybierz(nr, true); Unit
            }
            // Clearing changes only the local selection and sends nothing over the channel.
            val zaden = rememberUpdatedState { lokWyb.value = emptySet(); lokMs.longValue = SystemClock.uptimeMillis() }
            Row(
                Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(14.dp)).background(Kawa.karta)
                    .pointerInput(kanal) { obsluzDotykArmii(wybraneTeraz, oddzialyTeraz, jeden, dolozyc, zaden) },
            ) {
                // The bar always has ten equal slots, numbered 1..10; a slot with no unit of that
                // number stays empty but can still show the selection border.
                for (nr in 1..10) {
                    val o = s.oddzialy.firstOrNull { it.nr == nr }
                    Box(
                        Modifier.weight(1f).fillMaxHeight().padding(2.dp)
                            .border(2.dp, if (nr in wybrane) Kawa.akcent else Color.Transparent, RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (o != null) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            RysunekBitwy(o.rodzaj, gracz.intValue, 28)
                            Text("${o.ludzie}/${o.ludzieMax}", color = Kawa.tekst, fontSize = 10.sp)
                        }
                    }
                }
            }
        }
        // Mignięcie ekranu przy zdarzeniach z pola bitwy (migNr rośnie przy każdym).
        val blysk = remember { Animatable(0f) }
        // migNr starts at 0, so the first run, before any event, draws no flash.
        LaunchedEffect(migNr.intValue) {
            // Each new event cancels a running fade and starts again from alpha 0.5, reaching 0
            // after 400 ms.
            if (migNr.intValue > 0) { blysk.snapTo(0.5f); blysk.animateTo(0f, tween(400)) }
        }
        // As the Box's last child, the overlay covers all the controls while its alpha is above
        // zero.
        if (blysk.value > 0f) Box(Modifier.fillMaxSize().background(migKolor.value.copy(alpha = blysk.value)))
    }
}

/** Rysunek pikselowy z BitwaRysunki w barwach [gracz], [dp] wysokości. */
@Composable
private fun RysunekBitwy(nazwa: String, gracz: Int, dp: Int) {
    // FilterQuality.None scales the pixel drawings without smoothing, so their edges stay sharp at
    // any dp size.
    Image(BitwaRysunki.obraz(nazwa, gracz), nazwa, Modifier.size(dp.dp), filterQuality = FilterQuality.None)
}
