/*
 * Drives the left movement stick. The first new touch on the left half of the area claims the
 * stick. Later moves of that pointer drag the centre along and set the tilt. Each move passes the
 * tilt to GraObraz.pad, sends only when the pad reports a change, and updates sprint from the
 * stick's force. Lifting the finger hands off to lewaGalkaPadaPusc.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId

import pl.fendavia.lacze.GalkaFps
import pl.fendavia.lacze.SprintGalki

internal suspend fun AwaitPointerEventScope.lewaGalkaPadaHandler(
    r: Float,
    bieg: SprintGalki,
    srodek: MutableState<Offset?>,
    wykyl: MutableState<Offset>,
    sprint: MutableState<Boolean>,
) {
    // This is the pointer that holds the stick. While it is non-null, other new touches cannot
    // claim the stick until it is released.
    var id: PointerId? = null
    while (true) {
        val event = awaitPointerEvent()
        for (change in event.changes) {
            when {
                // nowy dotyk w lewej połowie przejmuje gałkę
                id == null && change.pressed && !change.previousPressed &&
                    change.position.x < size.width / 2f -> {
                    id = change.id
                    srodek.value = change.position
                    wykyl.value = Offset.Zero
                    KontrolerFps.Haptyka.dotykGalki()
                }
                change.id == id -> if (change.pressed) {
                    // If the centre was cleared, this falls back to the current position, so the
                    // tilt starts at zero.
                    val start = srodek.value ?: change.position
                    // The centre is recomputed from the old centre, the finger and radius r, so a
                    // long drag moves the centre instead of growing the tilt.
                    val punkt = GalkaFps.srodek(
                        GalkaFps.Punkt(start.x, start.y),
                        GalkaFps.Punkt(change.position.x, change.position.y),
                        r,
                    )
                    srodek.value = Offset(punkt.x, punkt.y)
                    wykyl.value = Offset(change.position.x - punkt.x, change.position.y - punkt.y)
                    if (GraObraz.pad.galka(true, wykyl.value.x, wykyl.value.y, r)) GraObraz.slij()
                    bieg.ruch(GraObraz.pad.sila(true))
                    sprint.value = bieg.sprint
                } else {
                    lewaGalkaPadaPusc(bieg, srodek, wykyl, sprint)
                    // This frees the stick so the next left-half touch can claim it.
                    id = null
                }
            }
            // Every change is consumed, including touches on the right half that did not claim
            // anything.
            change.consume()
        }
    }
}

/**
 * Puszczenie lewej gałki: środek i wychylenie znikają, oś pada wraca do zera (wysyłana, gdy się
 * zmieniła), a sprint gaśnie.
 */
internal fun lewaGalkaPadaPusc(
    bieg: SprintGalki,
    srodek: MutableState<Offset?>,
    wykyl: MutableState<Offset>,
    sprint: MutableState<Boolean>,
) {
    srodek.value = null
    wykyl.value = Offset.Zero
    if (GraObraz.pad.galka(true, 0f, 0f, 1f)) GraObraz.slij()
    bieg.zeruj()
    sprint.value = false
}
