/*
 * Runs one touch gesture on the button: the first down opens a closed wheel, moving past touch
 * slop tracks fields and release picks one, and 400 ms without moving switches to dragging the
 * button. The flags ruszony and dlugi pick the mode, and once either is set the loop waits for
 * events with no timeout. Everything shown to the user goes through stan, and the finally block
 * clears przesuwa however the loop ends.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import pl.fendavia.lacze.KoloGeometria
import pl.fendavia.lacze.KoloGeometria.Cel
import pl.fendavia.lacze.KoloGeometria.Co

/**
 * Gest guzika pilota. Dotyk w zamkniętym kole otwiera je na guziku. Po przesunięciu
 * palca o więcej niż slop koło śledzi pola pod palcem, a puszczenie nad polem je wybiera.
 * Jeśli palec nie drgnie przez 400 ms, koło się zamyka i zaczyna się przesuwanie guzika;
 * puszczenie zapisuje jego nowe miejsce.
 */
suspend fun AwaitPointerEventScope.koloDotyk(
    stan: StanKola,
    uklad: State<KoloGeometria.Uklad>,
    margines: Float,
    zapiszMiejsce: (przyklej: Boolean, t: Float) -> Unit,
    guzikRog: Array<Offset>,
    polaS: State<List<PoleKola>>,
) {
    // requireUnconsumed = false lets the gesture start even if another handler already consumed
    // the down.
    val dw = awaitFirstDown(requireUnconsumed = false)
    dw.consume()
    // Read before opening, so on a plain tap a wheel that was already open closes, while a wheel
    // this tap opened stays open.
    val otwarteNaStart = stan.otwarte
    if (!otwarteNaStart) {
        stan.otwarte = true; stan.pole = -1; stan.pod = Cel(Co.GUZIK); Sterowanie.wibruj(8)
    }
    val slop = viewConfiguration.touchSlop
    // The deadline uses the down event's uptime, so each wait gets only the time left: 150 ms
    // after the down, the timeout is 250 ms, and coerceAtLeast(1) keeps it positive.
    val deadline = dw.uptimeMillis + 400
    var ruszony = false
    var dlugi = false
    try {
        while (true) {
            // Dopóki palec stoi, czekamy na zdarzenie najwyżej do upływu 400 ms od dotknięcia.
            val ev = if (ruszony || dlugi) awaitPointerEvent()
            else withTimeoutOrNull((deadline - SystemClock.uptimeMillis()).coerceAtLeast(1)) { awaitPointerEvent() }
            if (ev == null) {
                // 400 ms bez ruchu: koło się zamyka i zaczyna się przesuwanie guzika od środka koła.
                stan.zamknij()
                stan.przesuwaPkt = Offset(uklad.value.cx, uklad.value.cy); stan.przesuwa = true; dlugi = true
                Sterowanie.wibruj(25); continue
            }
            // The gesture ends once the first pointer no longer appears in an event.
            val zm = ev.changes.firstOrNull { it.id == dw.id } ?: break
            zm.consume()
            // Hit tests and clamping use the position shifted by guzikRog[0].
            val ptr = zm.position + guzikRog[0]
            if (dlugi) {
                val u = uklad.value
                // With szer 1000 and margines 40, x is kept within 40..960, so a finger at 1200
                // puts the button at 960.
                stan.przesuwaPkt = Offset(ptr.x.coerceIn(margines, u.szer - margines), ptr.y.coerceIn(margines, u.wys - margines))
                if (!zm.pressed) {  // puszczenie: przypięcie do krawędzi i zapis miejsca guzika
                    val x = stan.przesuwaPkt.x
                    // The height is stored as a fraction: y 600 with wys 1200 saves 0.5.
                    zapiszMiejsce(KoloGeometria.przyklej(x, u.szer), (stan.przesuwaPkt.y / u.wys).coerceIn(0f, 1f))
                    Sterowanie.wibruj(10); break
                }
            } else {
                // Distance is measured from the first down, and once ruszony is set it stays set.
                if (!ruszony && (zm.position - dw.position).getDistance() > slop) ruszony = true
                if (ruszony) koloNajedz(stan, polaS, uklad, ptr)
                if (!zm.pressed) {
                    // A release that lands back on the button falls through to the tap handling
                    // below.
                    if (ruszony && koloCel(uklad, stan, polaS, ptr).co != Co.GUZIK) { koloPusc(polaS, stan, uklad, ptr, -2); break }
                    if (otwarteNaStart) { stan.zamknij(); break }
                    stan.pod = Cel.NIC; break
                }
            }
        }
    } finally { stan.przesuwa = false }
}
