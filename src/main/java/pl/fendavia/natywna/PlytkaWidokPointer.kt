/*
 * Builds the tile handler. On the first press it vibrates, may toggle the glow for id and may flip
 * the service's playback flag. It then calls MediaStan.spotify when plytka.sp is set, and
 * Sterowanie.keys otherwise. wcisnieta is shared with the caller and is cleared on release.
 */
package pl.fendavia.natywna

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import pl.fendavia.lacze.Plytka

/**
 * Akcja płytki uruchamia się przy wciśnięciu, tylko raz na ciąg wciśnięcia
 * (pilnuje tego flaga wcisnieta, zerowana przy puszczeniu).
 */
internal fun plytkaWidokPointer(
    plytka: Plytka,
    id: String,
    pauza: Boolean,
    serwis: String,
    wcisnieta: MutableState<Boolean>,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // Po przerwaniu obsługi flaga wciśnięcia zawsze wraca do false.
        try {
            while (true) {
                awaitPointerEvent().changes.forEach { ev ->
                    if (ev.pressed && !ev.previousPressed && !wcisnieta.value) {
                        wcisnieta.value = true
                        Sterowanie.wibruj(10)
                        if (plytka.tog) przelaczSwiecenie(id)
                        if (pauza) {
                            // Od razu odwraca stan odtwarzania serwisu i zapamiętuje czas kliknięcia.
                            MediaStan.leci[serwis] = !(MediaStan.leci[serwis] ?: false)
                            MediaStan.leciKlik[serwis] = SystemClock.uptimeMillis()
                        }
                        val sp = plytka.sp
                        if (sp != null) MediaStan.spotify(sp, id) else Sterowanie.keys(plytka.k, id)
                    }
                    if (!ev.pressed && ev.previousPressed) {
                        wcisnieta.value = false
                    }
                    ev.consume()
                }
            }
        } finally {
            wcisnieta.value = false
        }
    }
}
