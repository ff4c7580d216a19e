/*
 * Shows the PC's resource readings (CPU, memory, disk, download, upload and CPU temperature) in a
 * dialog, and drives their periodic refresh through the shared Zasoby state. ZasobyPotrzeba lets
 * other screens keep refreshing alive through a counter. ZasobyOkno tracks whether the activity is
 * resumed and runs a 5-second loop calling Zasoby.odswiez while the app is in the foreground, the
 * user is logged in, and either the dialog is open or the counter is positive. It draws the dialog
 * only when Zasoby.okno is set, turning each reading into a Wiersz row with a clamped fill bar.
 * The temperature row also gets a zone strip whose opacities come from ZasobyLogika.krycieTemp.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay
import pl.fendavia.lacze.ZasobyLogika

/** Zgłasza potrzebę odświeżania zasobów, dopóki jest w kompozycji. */
@Composable
fun ZasobyPotrzeba() {
    // The increment runs each time this enters composition and is paired with the decrement on
    // dispose, so potrzeby equals the number of composed callers; with two on screen it is 2.
    DisposableEffect(Unit) {
        Zasoby.potrzeby = Zasoby.potrzeby + 1
        onDispose { Zasoby.potrzeby = Zasoby.potrzeby - 1 }
    }
}

/** Monitor zdrowia PC-ta ze strony pilota: CPU, RAM, dysk, przepływ sieci i
 *  temperatura CPU. */
@Composable
fun ZasobyOkno() {
    // as? gives null when the context is not a ComponentActivity, so no observer is registered.
    val ctx = androidx.compose.ui.platform.LocalContext.current as? androidx.activity.ComponentActivity
    // Aktywność bierzemy z LocalContext.
    androidx.compose.runtime.DisposableEffect(ctx) {
        val l = ctx?.lifecycle
        // On every event the observer reads the lifecycle's current state rather than the event
        // itself.
        val observer = androidx.lifecycle.LifecycleEventObserver { _, _ ->
            Zasoby.pierwszyPlan =
                l?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
        }
        // The assignment right after this sets the flag without waiting for an event. When l is
        // null, null != false yields true, so the screen counts as visible.
        l?.addObserver(observer)
        // Bez cyklu życia ekran uznajemy za widoczny.
        Zasoby.pierwszyPlan =
            l?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != false
        // Removing the observer when ctx changes or this leaves composition keeps a single
        // observer per activity.
        onDispose {
            l?.removeObserver(observer)
        }
    }

    // Odpytywanie co 5 s tylko na pierwszym planie, po zalogowaniu, gdy okno
    // jest otwarte albo ktoś zgłosił potrzebę.
    val aktywna = Zasoby.pierwszyPlan && (Zasoby.okno || Zasoby.potrzeby > 0) && Pilot.zalogowany
    // Keyed on aktywna: when it turns false the running loop is cancelled at its delay, and when
    // it turns true again a refresh happens immediately. The loop never ends by itself.
    LaunchedEffect(aktywna) {
        if (!aktywna) return@LaunchedEffect
        while (true) {
            Zasoby.odswiez()
            delay(5000)
        }
    }

    // This return comes after the effects, so polling continues with the dialog closed while
    // potrzeby > 0, provided ZasobyOkno stays composed.
    if (!Zasoby.okno) return
    val d = Zasoby.dane

    // Dismissing clears okno. If no one has requested refreshing, aktywna then becomes false and
    // polling stops.
    Dialog(onDismissRequest = { Zasoby.okno = false }) {
        Surface(
            shape = Wyglad.R_DUZY,
            color = Kawa.karta,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    tr("Zasoby komputera", "Computer resources"),
                    color = Kawa.tekst,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Without data, blad picks the error text over the loading text. Once data exists
                // it stays shown, and an error is added beneath it.
                when {
                    d == null -> Text(
                        if (Zasoby.blad) tr("Brak połączenia z komputerem", "No connection to the computer") else tr("Pobieram…", "Loading…"),
                        color = if (Zasoby.blad) Kawa.blad else Kawa.tekstCichy,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                    else -> {
                        // Wiersz: ikona → nazwa → wartość (pogrubiona).
                        Wiersz("gauge", tr("Procesor", "Processor"), "${d.cpu}%", d.cpu / 100f)
                        // Percentages become bar fractions by dividing by 100; memory at 45 gives
                        // 0.45.
                        Wiersz("layout-grid", tr("Pamięć", "Memory"), "${d.ram}%", d.ram / 100f)
                        // Disk and network readings are optional; a null reading omits its row.
                        d.dysk?.let { Wiersz("hard-drive", tr("Dysk (zajęty)", "Disk (used)"), "$it%", it / 100f) }
                        d.siecDol?.let { Wiersz("arrow-down", tr("Pobieranie", "Download"), ZasobyLogika.mbs(it), ZasobyLogika.paskaSieci(it)) }
                        d.siecGora?.let { Wiersz("arrow-up", tr("Wysyłanie", "Upload"), ZasobyLogika.mbs(it), ZasobyLogika.paskaSieci(it)) }
                        // Temperatura: paseczek stref + °C.
                        d.temp?.let {
                            // Zones 1 and 2 mean warm and too hot; any other value is shown as
                            // normal.
                            val strefa = ZasobyLogika.strefaTemp(it)
                            val status = tr(when (strefa) { 1 -> "ciepło"; 2 -> "za gorąco"; else -> "w normie" }, when (strefa) { 1 -> "warm"; 2 -> "too hot"; else -> "normal" })
                            // The bar is scaled as °C / 100, so 72 °C fills 0.72. Its opacity
                            // follows the zone.
                            Wiersz("sun", tr("Temperatura procesora", "Processor temperature"), "$it °C · $status", it / 100f, Kawa.akcent.copy(alpha = ZasobyLogika.krycieTemp(strefa)), zakres = true)
                        }
                        if (Zasoby.blad) {
                            Text(tr("Brak połączenia z komputerem", "No connection to the computer"), color = Kawa.blad, fontSize = 13.sp)
                        }
                    }
                }
                TextButton(
                    onClick = { Zasoby.okno = false },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    Text(tr("Zamknij", "Close"))
                }
            }
        }
    }
}

/** Jeden wiersz zasobów: ikona → nazwa → wartość pogrubiona.
 *  Pod spodem: pasek zajętości. */
@Composable
private fun Wiersz(ikona: String, nazwa: String, wartosc: String, udzial: Float, kolor: Color = Kawa.akcent, zakres: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ik(ikona, Kawa.tekst, Modifier, 22.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(nazwa, color = Kawa.tekst, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
                Text(wartosc, color = Kawa.tekst, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            Box(
                modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(Kawa.kartaMocna),
            ) {
                // coerceIn keeps out-of-range fractions inside the track; 1.3 draws a full bar and
                // -0.2 draws none.
                Box(
                    modifier = Modifier.fillMaxWidth(udzial.coerceIn(0f, 1f)).fillMaxHeight().background(kolor),
                )
            }
            // Trójstrefowy paseczek pod paskiem; krycie stref z ZasobyLogika.krycieTemp.
            if (zakres) {
                // The weights sum to 100 across the same width as the bar, which uses °C / 100. So
                // the strip leaves 0–30 °C blank and marks 30–70, 70–85 and 85–100 as zones 0, 1
                // and 2.
                Row(modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)), verticalAlignment = Alignment.Top) {
                    Box(modifier = Modifier.weight(30f).fillMaxHeight())
                    Box(modifier = Modifier.weight(40f).fillMaxHeight().background(Kawa.akcent.copy(alpha = ZasobyLogika.krycieTemp(0))))
                    Box(modifier = Modifier.weight(15f).fillMaxHeight().background(Kawa.akcent.copy(alpha = ZasobyLogika.krycieTemp(1))))
                    Box(modifier = Modifier.weight(15f).fillMaxHeight().background(Kawa.akcent.copy(alpha = ZasobyLogika.krycieTemp(2))))
                }
            }
        }
    }
}
