/*
 * Reads pointer events in an endless loop, one gesture per pass, and matches each new press to the
 * nearest tab rectangle within 48 dp. In edit mode without the lock, dragging a tab over another
 * calls przestawZakladke, and a press without movement sets wymienZ. Otherwise a tap opens the
 * pressed tab, a drag opens the tab under the finger on release, and a 500 ms hold shows the
 * bubble without opening anything. podPalcem, trzymaZ and dymekZ are written for the UI to read,
 * and ruchy counts opens per tab.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max

/**
 * Obsługa dotyku na wyspie.
 * Stukniecie w ikonę = przejście. Trzymanie (poza edycją) przez ~0,5 s
 * zostawia dymek przy zakładce, bez przejścia. W trybie edycji
 * przestawiasz zakładki przez przeciągnięcie nad sąsiada.
 */
internal suspend fun AwaitPointerEventScope.obsluzDotyk(
    ruchy: SnapshotStateMap<String, Int>,
    miejsca: SnapshotStateMap<String, Rect>,
    podPalcem: MutableState<String?>,
    trzymaZ: MutableState<String?>,
    dymekZ: MutableState<String?>
) {
    while (true) {
        val pierwsze = awaitPointerEvent()
        // Only a fresh press starts a gesture, so moves and releases left over from earlier
        // gestures are skipped.
        val p = pierwsze.changes.firstOrNull { it.pressed && !it.previousPressed } ?: continue
        p.consume()
        // The tolerance radius in pixels, used for every hit test in both modes.
        val promienMiss = 48.dp.toPx()
        val trafionyStart = znajdzMiejsce(miejsca, promienMiss, p.position)

        if (Sterowanie.edycja && !Opcje.klodka) {
            // Przeciągnięcie / przestawianie zakładek.
            var ruszono = false
            while (true) {
                val wyd = awaitPointerEvent()
                // If the pressed pointer is missing from an event, the gesture ends.
                val ch = wyd.changes.firstOrNull { it.id == p.id } ?: break
                ch.consume()
                if (abs(ch.position.x - p.position.x) > 8f || abs(ch.position.y - p.position.y) > 8f)
                    ruszono = true
                val trafiowy = znajdzMiejsce(miejsca, promienMiss, ch.position)
                // The pilot tab is never moved and is never a swap target. A swap can fire on
                // every event while the finger stays over another tab.
                if (ruszono && trafionyStart != null && trafionyStart != "pilot" &&
                    trafiowy != null && trafiowy != trafionyStart && trafiowy != "pilot") {
                    przestawZakladke(trafionyStart, trafiowy)
                    Sterowanie.wibruj(8L)
                }
                if (!ch.pressed) break
            }
            // A press that never moved more than 8 px counts as a tap.
            if (!ruszono && trafionyStart != null && trafionyStart != "pilot") {
                wymienZ = trafionyStart
            } else if (!ruszono && trafionyStart == "pilot") {
                Sterowanie.pokaz(tr("Pilot zostaje na środku", "The remote stays in the middle"))
            }
            continue
        }

        // Zwykłe użycie: stukniecie przechodzi, trzymanie pokazuje dymek.
        podPalcem.value = trafionyStart
        trzymaZ.value = trafionyStart
        var koniec = p.position
        var ruszyl = false
        var dlugoTrzymano = false
        val startCzas = p.uptimeMillis

        while (true) {
            // This is the time left until 500 ms after the press. For example, a press at 1000
            // checked at 1300 waits 200 ms. It is kept at least 1 ms.
            val czekaj = (500 + startCzas - SystemClock.uptimeMillis()).coerceAtLeast(1L)
            // The timeout applies only while the gesture can still become a long hold.
            val ev = if (!dlugoTrzymano && !ruszyl) {
                withTimeoutOrNull(czekaj) { awaitPointerEvent() }
            } else {
                awaitPointerEvent()
            }

            // A null event means the wait ended with no input, so the finger has been held still
            // for 500 ms.
            if (ev == null) {
                // Długie trzymanie - dymek przy aktualnym miejscu, bez przejścia.
                dlugoTrzymano = true
                Sterowanie.wibruj(25L)
                // Tabs whose key starts with "@" get no bubble.
                dymekZ.value = trafionyStart?.takeIf { !it.startsWith("@") }
                trzymaZ.value = null
                continue
            }

            val ch = ev.changes.firstOrNull { it.id == p.id }
            if (ch != null) {
                ch.consume()
                koniec = ch.position
                // Movement after a long hold no longer counts as a drag.
                if (!ruszyl && (abs(ch.position.x - p.position.x) > 8f ||
                        abs(ch.position.y - p.position.y) > 8f) && !dlugoTrzymano) {
                    ruszyl = true
                    trzymaZ.value = null
                }
                if (ruszyl) podPalcem.value = znajdzMiejsce(miejsca, promienMiss, ch.position)
                if (ch.pressed) continue
            }
            break
        }

        podPalcem.value = null
        trzymaZ.value = null
        if (!dlugoTrzymano) {
            // After a drag, the target is the tab under the final position. Otherwise it is the
            // tab that was first pressed.
            val cel = if (ruszyl) znajdzMiejsce(miejsca, promienMiss, koniec) else trafionyStart
            if (cel != null) {
                Sterowanie.wibruj(10L)
                // The "wiecej" tab is not counted.
                if (cel != "wiecej") ruchy[cel] = (ruchy[cel] ?: 0) + 1
                // Stuknięcie w pilota na ekranie pilota przełącza tryb.
                if (cel == "pilot" && Sterowanie.ekran == "pilot" && !ruszyl)
                    Sterowanie.nastepnyTryb()
                else if (cel == "tv") Tv.wlacz()
                else if (cel == "power") Sterowanie.narzedzie = "power"
                else if (cel.startsWith("@")) Reszta.wykonaj(cel)
                else Sterowanie.ekran = cel
            }
        }
    }
}

/**
 * Offsets are made absolute by adding wyspaKorzen, and only tabs listed by zakladki() are
 * considered. The result is null when even the nearest one lies outside the radius.
 */
private fun znajdzMiejsce(
    miejsca: SnapshotStateMap<String, Rect>,
    promienMiss: Float,
    pozycja: Offset
): String? {
    val absolutnie = pozycja + wyspaKorzen
    val lista = zakladki()
    val wPokryciu = miejsca.entries
        .filter { it.key in lista }
    val najblizszy = wPokryciu.minByOrNull { odlegloscKwadrat(absolutnie, it.value) } ?: return null
    return if (odlegloscKwadrat(absolutnie, najblizszy.value) <= promienMiss * promienMiss)
        najblizszy.key else null
}

private fun odlegloscKwadrat(punkt: Offset, prostokat: Rect): Float {
    // Each axis gap is zero when the point is inside the rect's span. With left 100 and right 200,
    // x 250 gives 50, and x 150 gives 0.
    val dx = max(prostokat.left - punkt.x, max(0f, punkt.x - prostokat.right))
    val dy = max(prostokat.top - punkt.y, max(0f, punkt.y - prostokat.bottom))
    return dx * dx + dy * dy
}
