/*
 * Shared Compose icon helpers for the screens. IkonaSlotu takes a slot's icon name and text mark
 * from Wyglad and passes them to IkonaLubZnak. IkonaLubZnak draws a bordered text mark when the
 * name is null or unknown to Ikony, and otherwise delegates to Ik. Ik handles "bober-logo" itself
 * and draws other names from Ikony in the given colour. IkonaDomu builds a stroked 24-unit vector
 * through dodajSciezke, once per tunel value. It overlays an optional dot that is animated from
 * Pilot.polaczenie unless Opcje.mniejRuchu is set.
 */
package pl.fendavia.natywna

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Slot

// Wspólne ikony używane przez ekrany.

// Ikona slotu albo, gdy jej brak, znak tekstowy w ramce.
@Composable
fun IkonaSlotu(s: Slot, kolor: Color, rozmiar: Dp = Wyglad.IKONA) {
    // Both values are always fetched, because the text mark is needed whenever the name turns out
    // unusable.
    val nazwa = Wyglad.ikonaSlotu(s); val znak = Wyglad.znakSlotu(s)
    IkonaLubZnak(nazwa, znak, kolor, rozmiar)
}

/**
 * Falls back to the text mark when n is null or names nothing in Ikony. "bober-logo" is exempt
 * because Ik draws it without Ikony.
 */
@Composable
fun IkonaLubZnak(n: String?, t: String, kolor: Color, rozmiar: Dp = Wyglad.IKONA) {
    if (n == null || (n != "bober-logo" && Ikony.ik(n) == null)) {
        Box(Modifier.height(rozmiar).widthIn(min = rozmiar).border(1.5.dp, kolor, RoundedCornerShape(rozmiar / 4)).padding(horizontal = 3.dp), contentAlignment = Alignment.Center) {
            // Dłuższy znak dostaje mniejszą czcionkę i zostaje w jednej linii bez zawijania.
            val fz = if (t.length > 2) 9f else 11f
            // The font scales with rozmiar against a 20 dp base. For a 30 dp box, "AB" gets
            // 11*30/20 = 16.5 sp and "ABC" gets 9*30/20 = 13.5 sp.
            Text(t, color = kolor, fontSize = (fz * rozmiar.value / 20f).sp, fontWeight = FontWeight.Bold,
                lineHeight = ((if (t.length > 2) 9f else 11f) * rozmiar.value / 20f).sp,
                softWrap = false, maxLines = 1)
        }
        // This return keeps the fallback box and an icon from both being drawn.
        return
    }
    // Here n is non-null and either "bober-logo" or known to Ikony, so Ik always draws something.
    Ik(n, kolor, rozmiar = rozmiar)
}

// Narysuj nazwaną ikonę z `Ikony` albo znaczek bobra; nieznana nazwa nie rysuje nic.
@Composable
fun Ik(nazwa: String, kolor: Color, modifier: Modifier = Modifier, rozmiar: Dp = Wyglad.IKONA) {
    // "bober-logo" must be checked before the Ikony lookup, since the lookup would miss it and
    // draw nothing.
    if (nazwa == "bober-logo") {
        ZnaczekBobra(modifier, rozmiar); return
    }
    // An unknown name returns here and leaves an empty slot in the layout.
    val v = Ikony.ik(nazwa) ?: return
    Icon(v, null, modifier.size(rozmiar), kolor)
}

// Znaczek bobra: obrazek bobra z zasobów, dopasowany w kwadrat o boku `rozmiar`.
@Composable
fun ZnaczekBobra(modifier: Modifier = Modifier, rozmiar: Dp = Wyglad.IKONA) {
    Image(painterResource(R.drawable.pad_bobr_samob), null, modifier.size(rozmiar), contentScale = ContentScale.Fit)
}

// Ikona domu (albo chmury, gdy `tunel`) z mniejszą wstawką w środku. Opcjonalna
// `kropka` pokazuje stan połączenia: fala po połączeniu, drgnięcie przy innej
// zmianie stanu i oddech, gdy stan jest pusty.
@Composable
fun IkonaDomu(kolor: Color, rozmiar: Dp = 30.dp, tunel: Boolean = false, kropka: Color? = null) {
    val domek = if (tunel)
        "M17.5 19H9a7 7 0 1 1 6.71-9h1.79a4.5 4.5 0 1 1 0 9Z"
    else
        "M3 10a2 2 0 0 1 .709-1.528l7-5.999a2 2 0 0 1 2.582 0l7 5.999A2 2 0 0 1 21 10v9a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2z"
    // dymY and dymSc place and scale the inset differently for each outline. Both depend only on
    // tunel, so remember(tunel) below covers them.
    val dymY = if (tunel) 14f else 13.2f
    val dymSc = if (tunel) 0.52f else 0.46f
    // These paths go inside the scaled group. Their 3f stroke shrinks with the group, so at dymSc
    // 0.46 it renders about 1.38 units wide, close to the outline's 2f.
    val dym = listOf(
        "M9.671 4.136a2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1-2.33 4.033 2.34 2.34 0 0 0-3.319 1.915 2.34 2.34 0 0 1-4.659 0 2.34 2.34 0 0 0-3.32-1.915 2.34 2.34 0 0 1-2.33-4.033 2.34 2.34 0 0 0 0-3.831A2.34 2.34 0 0 1 6.35 6.051a2.34 2.34 0 0 0 3.319-1.915",
        "M9.0,12.0a3.0,3.0 0 1,0 6.0,0a3.0,3.0 0 1,0 -6.0,0",
    )
    // The vector is rebuilt only when tunel changes, not on every recomposition.
    val wektor = remember(tunel) {
        val pedzel = SolidColor(Color.Black)
        // A black brush is fine because Icon tints the whole vector with kolor.
        ImageVector.Builder("dom", 24.dp, 24.dp, 24f, 24f)
            .dodajSciezke(pedzel, domek, 2f)
            // Wstawka skalowana wokół punktu (12, dymY).
            .addGroup(scaleX = dymSc, scaleY = dymSc, translationX = 12f - 12f * dymSc, translationY = dymY - 12f * dymSc)
            .apply { dym.forEach { this.dodajSciezke(pedzel, it, 3f) } }
            .clearGroup().build()
    }
    val polaczenie = Pilot.polaczenie
    val mniejRuchu = Opcje.mniejRuchu
    // It starts at 1f, so no wave shows until a state change snaps it to 0.
    val domS = remember { Animatable(1f) }       // fala po połączeniu: od 0 do 1
    val drgnij = remember { Animatable(0f) }     // przesunięcie w dp przy drgnięciu
    // This one-element array keeps the last seen state across recompositions. Writing to it does
    // not trigger a recomposition.
    val poprzednioStan = remember { arrayOf<String?>(null) }
    // Animuj tylko zmianę stanu względem poprzedniego, nie pierwszy stan.
    LaunchedEffect(polaczenie, kropka != null) {
        val poprzedni = poprzednioStan[0]
        // The state is recorded before the early return, so skipped runs still update the baseline
        // for the next comparison.
        poprzednioStan[0] = polaczenie
        // On the first run poprzedni is null, so the initial state never animates. Toggling the
        // dot also lands here with an unchanged state.
        if (poprzedni == null || poprzedni == polaczenie || kropka == null || mniejRuchu) return@LaunchedEffect
        if (polaczenie == "Połączono") {
            // Snapping to 0f restarts the wave even if a previous wave is still running.
            domS.snapTo(0f)
            domS.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        } else if (polaczenie.isNotEmpty()) {
            drgnij.snapTo(0f)
            // The shake ends at 0f, its target, after passing through -6, 5, -4 and 2 dp every 84
            // ms over 420 ms.
            drgnij.animateTo(0f, keyframes {
                durationMillis = 420
                (-6f) at 84; 5f at 168; (-4f) at 252; 2f at 336
            })
        }
    }
    // Kropka oddycha, gdy stan połączenia jest pusty.
    val oddechKropki = if (mniejRuchu || kropka == null || polaczenie.isNotEmpty())
        // No dot, reduced motion or a non-empty state disables the breathing, and the dot is then
        // drawn at rest.
        null
    else
        rememberInfiniteTransition(label = "oddechKropki").animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "faza",
        )
    // The dp offset from drgnij is converted to pixels inside the layer block, so the whole icon
    // shakes sideways.
    Box(modifier = Modifier.size(rozmiar).graphicsLayer { translationX = drgnij.value.dp.toPx() }, contentAlignment = Alignment.TopStart) {
        Icon(wektor, null, Modifier.size(rozmiar), kolor)
        if (kropka != null) {
            val ciekas = rozmiar * 0.125f // średnica kropki
            val lewo = rozmiar * (12f / 24f)
            // For rozmiar 30 dp with dymY 13.2: ciekas = 3.75 dp, lewo = 15 dp and gora = 16.5 dp.
            // The padding is then 13.125 dp from the start and 14.625 dp from the top.
            val gora = rozmiar * (dymY / 24f)
            // Kropka wyśrodkowana w punkcie (lewo, gora).
            val sloto = Modifier.padding(start = lewo - ciekas / 2, top = gora - ciekas / 2).size(ciekas)
            // The wave copy exists only while domS runs from 0 to 1. At 0.5 it is scaled 2.2 times
            // with alpha 0.35, and at 1 it is removed.
            if (domS.value < 1f) {
                Box(
                    sloto.graphicsLayer {
                        val postep = domS.value
                        scaleX = 1f + postep * 2.4f; scaleY = 1f + postep * 2.4f
                        alpha = (1f - postep) * 0.7f
                    }.background(kropka, CircleShape)
                )
            }
            // The main dot is always drawn on top of the wave. Breathing scales it from 1 down to
            // 0.65 and fades it to alpha 0.5, reversing every 600 ms.
            Box(
                sloto.graphicsLayer {
                    if (oddechKropki != null) {
                        val f = oddechKropki.value
                        scaleX = 1f - 0.35f * f; scaleY = 1f - 0.35f * f
                        alpha = 1f - 0.5f * f
                    }
                }.background(kropka, CircleShape)
            )
        }
    }
}

// Dodaj ścieżkę SVG (siatka 24 jednostek) do `ImageVector.Builder` jako obrys
// z zaokrąglonymi końcami i łączeniami.
internal fun ImageVector.Builder.dodajSciezke(pedzel: SolidColor, dane: String, gruboscLinii: Float): ImageVector.Builder {
    // The path is stroked only, with no fill. The line width is in the 24-unit viewport, so it
    // scales with the drawn size.
    return addPath(pathData = PathParser().parsePathString(dane).toNodes(), stroke = pedzel, strokeLineWidth = gruboscLinii,
        strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
}
