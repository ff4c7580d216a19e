/*
 * Builds the drawing toolbar's round buttons and loads drawings for thumbnails. Pasek emits seven
 * Guzik buttons: undo and redo act on the given Rysunek, and the rest open or close one option
 * panel through the ustaw callback, with panel naming the open one. Guzik draws each button as an
 * icon, a plain dot or a coloured dot. miniaturaEfekt starts a background load and writes the
 * result into a state holder until its effect is disposed.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.io.File
import kotlin.jvm.internal.Ref

import pl.fendavia.lacze.Rysunek

/**
 * The default button size, 46.dp, applies wherever no provider overrides it.
 */
private val LocalGuzik: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 46.dp }

@Composable
internal fun Pasek(kartka: Rysunek, lezy: Boolean, panel: String?, ustaw: (String?) -> Unit) {
        // Read only for its side effect, the value itself is not used
        RysujStan.wersja
        Guzik("undo-2", czynny = kartka.mozeCofnac) { RysujStan.cofnij(kartka) }
        Guzik("redo-2", czynny = kartka.mozePonowic) { RysujStan.ponow(kartka) }
        // Each panel button toggles: if its panel is already open it passes null to close it,
        // otherwise it passes its own name.
        Guzik(null, wl = panel == "kolor", kropka = 20.dp, kropkaKolor = KOLORY[Opcje.rysKolor]) { ustaw(if (panel == "kolor") null else "kolor") }
        // The dot previews the stroke width, for example rysGrubosc 50 gives 3 + 11 = 14.dp.
        Guzik(null, wl = panel == "grubosc", kropka = (3 + Opcje.rysGrubosc * 0.22f).dp) { ustaw(if (panel == "grubosc") null else "grubosc") }
        Guzik("smartphone", obrot = 90f) { ustaw(null); Sterowanie.rysujPoziom(!lezy) }
        // This stays lit while opacity is below 100, even with the panel closed.
        Guzik("blend", wl = panel == "alfa" || Opcje.rysAlfa < 100) { ustaw(if (panel == "alfa") null else "alfa") }
        // "otworz" counts as part of "wiecej", so either one keeps this button lit and a click
        // closes it.
        Guzik("ellipsis", wl = panel == "wiecej" || panel == "otworz") { ustaw(if (panel == "wiecej" || panel == "otworz") null else "wiecej") }
}

@Composable
internal fun Guzik(ikona: String?, wl: Boolean = false, czynny: Boolean = true, obrot: Float = 0f, kropka: Dp? = null, kropkaKolor: Color? = null, klik: () -> Unit) {
        // A disabled button gets faded muted text at 35% alpha.
        val c = if (wl) Kawa.naAkcencie else if (czynny) Kawa.tekst else Kawa.tekstCichy.copy(alpha = 0.35f)
        // When czynny is false the click is disabled, so undo or redo cannot fire without history.
        Box(Modifier.size(LocalGuzik.current).clip(CircleShape).background(if (wl) Kawa.akcent else Kawa.kartaMocna).clickable(enabled = czynny, onClick = klik), contentAlignment = Alignment.Center) {
            when {
                // The outline keeps light palette entries visible against the button.
                kropka != null && kropkaKolor != null -> Box(Modifier.size(kropka).clip(CircleShape).background(kropkaKolor).border(BorderStroke(1.5.dp, c.copy(alpha = 0.8f)), CircleShape))
                kropka != null -> Box(Modifier.size(kropka).clip(CircleShape).background(c))
                ikona != null -> Ik(ikona, c, Modifier.graphicsLayer { rotationZ = obrot })
            }
        }
}

internal fun miniaturaRysunek(state: MutableState<Rysunek?>) = state.value

private fun miniaturaUstaw(state: MutableState<Rysunek?>, rysunek: Rysunek?) { state.value = rysunek }

/**
 * The flag stops a result that arrives after disposal from being written into the state.
 */
internal fun miniaturaEfekt(file: File, state: MutableState<Rysunek?>, scope: DisposableEffectScope): DisposableEffectResult {
    val aktywny = Ref.BooleanRef().apply { element = true }
    RysujStan.wTle(file) { rysunek -> if (aktywny.element) miniaturaUstaw(state, rysunek) }
    return scope.onDispose { aktywny.element = false }
}
