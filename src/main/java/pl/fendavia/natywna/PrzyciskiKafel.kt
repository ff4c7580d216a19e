/*
 * Draws one button tile in one of several styles, chosen at composition time by the string in
 * Opcje.ksztalt. Each branch works out its fill, its content color and how icon and label are laid
 * out from three things: an active flag, the pressed flag, and which of ikona and napis are
 * present. The icon is a composable lambda that receives the color to draw with, so each style
 * picks that color. Styles that paint their own background wrap the drawing in remembered lambdas,
 * so a lambda is rebuilt only when its keys change.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf

/**
 * Barwa kafla pod LocalNeutralne (zestawy TV, rosnąca karta): bez odcienia, przy tej samej
 * jasności i przezroczystości. Poza nim barwa bez zmian.
 */
@Composable
internal fun Color.neutralnie(): Color {
    if (!LocalNeutralne.current) return this
    // Luma weights: a pure red 0xFF0000 becomes a grey of 0.299.
    val j = 0.299f * red + 0.587f * green + 0.114f * blue
    return Color(j, j, j, alpha)
}

/**
 * Kafel przycisku w kształcie wybranym w opcjach (Opcje.ksztalt);
 * nieznany kształt rysuje zwykłą Komorkę.
 */
@Composable
internal fun Kafel(
    tlo: Color, ramka: Color, wcisniety: Boolean, modifier: Modifier,
    napis: String?, kolor: Color, ikona: (@Composable ((Color) -> Unit))?,
) {
    // Active state is not passed in as a flag. It is inferred by comparing the background color
    // with Kawa.kartaMocna, so any other background counts as inactive.
    val aktywny = tlo == Kawa.kartaMocna
    val idle = tlo.neutralnie()
    val idleKarta = Kawa.karta.neutralnie()

    // The string is read on every composition, so changing the option switches the style on the
    // next recomposition.
    when (Opcje.ksztalt) {
        "czysty" -> {
            // Ostatni kolor nieaktywnego stanu; zostaje, gdy przycisk staje się aktywny.
            var ostatniKolor by remember { mutableStateOf(Kawa.akcent) }
            // The color is updated only while inactive, so an active tile keeps drawing the last
            // inactive color. Kawa.akcent is used only if the very first composition is already
            // active.
            if (!aktywny) {
                ostatniKolor = idle
            }
            // The target is 0 when active and 1 when inactive. The spring has a damping ratio of
            // 0.5, so it overshoots before it settles.
            val t = if (aktywny) 0f else 1f
            // tInt is kept as the State object rather than delegated with "by". This passes the
            // animated value itself to rysujCzysty instead of a one-time snapshot.
            val tInt = animateFloatAsState(
                targetValue = t,
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
                label = "czysty",
            )
            val kolorRysunku = ostatniKolor
            // A pressed tile shrinks its content to 86 percent. The 0.4 damping ratio makes the
            // scale bounce on release.
            val zoom = if (wcisniety) 0.86f else 1f
            val skala by animateFloatAsState(
                targetValue = zoom,
                animationSpec = spring(dampingRatio = 0.4f),
                label = "czystyIk",
            )
            // The lambda is keyed on the State object and the color, so animation frames do not
            // rebuild it while the color stays the same.
            val rysuj = remember(tInt, kolorRysunku) { { s: DrawScope -> s.rysujCzysty(kolorRysunku, tInt) } }
            val mod = modifier.drawBehind(rysuj).ramka(ramka, RoundedCornerShape(16.dp))
            Box(modifier = mod, contentAlignment = Alignment.Center) {
                val tresc = if (aktywny) Kawa.tekst else kolor
                Column(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .graphicsLayer { scaleX = skala; scaleY = skala },
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ikona?.invoke(tresc)
                    // A label gets two lines when there is no icon and one line when an icon takes
                    // up space.
                    napis?.let { Napis(it, tresc, linie = if (ikona != null) 1 else 2, rozmiar = 12f) }
                }
            }
        }
        "wiersz" -> {
            val ksztalt = RoundedCornerShape(12.dp)
            // An active tile switches from the idle fill to the card-derived fill, while its
            // border still comes from ramka.
            val tloIdle = if (aktywny) idleKarta else idle
            val tresc = if (aktywny) Kawa.tekst else kolor
            val widok = modifier
                .background(tloIdle, ksztalt)
                .ramka(ramka, ksztalt)
                .padding(horizontal = 4.dp)
            Row(
                modifier = widok,
                horizontalArrangement = if (napis == null) Arrangement.Center else Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ikona?.let {
                    // In this style the icon always sits on an accent-colored square and is drawn
                    // in Kawa.naAkcencie, whether the tile is active or not.
                    Box(modifier = Modifier.size(26.dp).background(Kawa.akcent, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                        it(Kawa.naAkcencie)
                    }
                }
                napis?.let {
                    // weight(1f) lets the label take the width left after the icon. The text is
                    // centered only when there is no icon.
                    Napis(it, tresc, linie = if (ikona != null) 1 else 2, rozmiar = 10.5f,
                        modifier = Modifier.weight(1f), srodek = ikona == null)
                }
            }
        }
        "klawisz" -> {
            val ksztalt = RoundedCornerShape(14.dp)
            val extra = if (aktywny) idleKarta else idle
            val wysokosc = if (aktywny) Kawa.liniaMocna else Kawa.wyspa
            val tresc = if (aktywny) Kawa.tekst else kolor
            // Keying on all three values rebuilds the drawing whenever the height color, the fill
            // or the pressed state changes.
            val rysuj = remember(wysokosc, extra, wcisniety) {
                { s: DrawScope -> s.rysujKlawisz(wysokosc, extra, wcisniety) }
            }
            // Wciśnięty klawisz przesuwa treść w dół o 4dp.
            val mod = modifier
                .drawBehind(rysuj)
                .ramka(ramka, ksztalt)
                .padding(
                    top = if (wcisniety) 4.dp else 0.dp,
                    bottom = if (wcisniety) 0.dp else 4.dp,
                )
            Box(modifier = mod, contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier.padding(horizontal = 3.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ikona?.invoke(tresc)
                    napis?.let { Napis(it, tresc, linie = if (ikona != null) 1 else 2, rozmiar = 12f) }
                }
            }
        }
        "kolko" -> {
            // This style ignores the active flag: the fill stays idle and the icon stays in kolor.
            BoxWithConstraints(modifier.ramka(ramka, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                // Miejsce na napis pod kołem jest rezerwowane, gdy napis jest albo opcja go włącza.
                val pisac = napis != null || Opcje.zNapisem
                // A tile with a label and no icon shows a full-width pill instead of a circle,
                // capped at 44dp tall.
                if (ikona == null && napis != null) {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(minOf(maxHeight, 44.dp)).background(idle, Wyglad.R_PELNY),
                        contentAlignment = Alignment.Center,
                    ) { Napis(napis, kolor, linie = 2, rozmiar = 12f) }
                } else {
                    val strefa = if (pisac) 15.dp else 0.dp
                    // The circle fits the height left after the label strip, the width minus 4dp,
                    // and 64dp. For example, with maxHeight 80dp, maxWidth 70dp and a label, the
                    // result is min(63, 66, 64) = 63dp. Without a label, and with the option off,
                    // it is min(78, 66, 64) = 64dp.
                    val rozmiar = minOf(maxHeight - strefa - 2.dp, maxWidth - 4.dp, 64.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(modifier = Modifier.size(rozmiar).background(idle, CircleShape), contentAlignment = Alignment.Center) {
                            ikona?.invoke(kolor)
                        }
                        // When there is no label but the option reserves space, a 13dp empty box
                        // is placed. With the 2dp spacing it fills the 15dp strip subtracted
                        // above.
                        napis?.let { Napis(it, Kawa.tekst, linie = 1, rozmiar = 11f) }
                            ?: if (pisac) Box(modifier = Modifier.height(13.dp)) else Unit
                    }
                }
            }
        }
        "panel" -> {
            val linia = Kawa.linia
            // An active panel has no fill, so whatever lies behind it shows through.
            val tloPanel = if (aktywny) Color.Transparent else idle
            var mod = modifier.background(tloPanel)
            val rysuj = remember(linia) {
                { s: DrawScope ->
                    with(s) {
                        // g is half a dp in pixels, computed at draw time so it follows the
                        // current density.
                        val g = 1.dp.toPx() / 2
                        // Cienkie linie wzdłuż czterech krawędzi.
                        drawRect(linia, Offset(size.width - g, 0f), Size(g, size.height))
                        drawRect(linia, Offset(0f, size.height - g), Size(size.width, g))
                        drawRect(linia, Offset.Zero, Size(g, size.height))
                        drawRect(linia, Offset.Zero, Size(size.width, g))
                    }
                }
            }
            mod = mod.drawBehind(rysuj)
            val ksztaltPanel = RoundedCornerShape(0.dp)
            mod = mod.ramka(ramka, ksztaltPanel)
            Box(modifier = mod, contentAlignment = Alignment.Center) {
                val tresc = if (aktywny) Kawa.tekst else kolor
                Column(
                    modifier = Modifier.padding(horizontal = 3.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ikona?.invoke(tresc)
                    napis?.let { Napis(it, tresc, linie = if (ikona != null) 1 else 2, rozmiar = 12f) }
                }
            }
        }
        "pasek" -> {
            // Ikona i podpis dostają osobne pasy: górny na ikonę, dolny na podpis.
            val ksztalt = RoundedCornerShape(12.dp)
            // Clipping first makes the colored bands below follow the rounded corners.
            var mod = modifier.clip(ksztalt)
            mod = mod.ramka(ramka, ksztalt)
            Column(modifier = mod, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // weight(1f) gives the top band all the height the optional 18dp strip does not
                // use.
                Box(modifier = Modifier.weight(1f).fillMaxWidth().background(idle), contentAlignment = Alignment.Center) {
                    when {
                        ikona != null -> ikona.invoke(kolor)
                        // A tile with only a label shows it in the top band, and the bottom strip
                        // is skipped.
                        napis != null -> Napis(napis, kolor, linie = 2, rozmiar = 12f, modifier = Modifier.padding(horizontal = 3.dp))
                    }
                }
                if (ikona != null && napis != null) {
                    Box(modifier = Modifier.fillMaxWidth().height(18.dp).background(Kawa.wyspa), contentAlignment = Alignment.Center) {
                        Napis(napis, Kawa.wyspaTekst, linie = 1, rozmiar = 10.5f, modifier = Modifier.padding(horizontal = 2.dp))
                    }
                }
            }
        }
        else -> {
            // Komorka receives the active flag as its spoczynek argument. The pressed state of
            // this tile is not passed to it.
            Komorka(idle, ramka, modifier, spoczynek = aktywny) {
                // When active, the content color comes from Mat.naKostce(kolor) rather than from
                // Kawa.tekst as in the other styles.
                val tresc = if (aktywny) Mat.naKostce(kolor) else kolor
                Column(
                    modifier = Modifier.padding(horizontal = 3.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ikona?.invoke(tresc)
                    napis?.let { Napis(it, tresc, linie = if (ikona != null) 1 else 2) }
                }
            }
        }
    }
}
