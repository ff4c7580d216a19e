/*
 * Draws a full-screen, multi-step setup wizard in Compose, driven entirely by state read from
 * PierwszaKonfig and moved forward or back only through its dalej and wstecz calls. Each step
 * shows a title, a description, an animated Canvas picture of the option that is currently
 * selected, option tiles (or the colour picker for the "kolor" step) and a hint of where to change
 * it later. Once nr reaches the number of steps, a summary of the selected values replaces the
 * step content. Tiles call wybierz on an option, and because wybrana() is read again on
 * recomposition, the picture, tiles and summary all follow the new choice. Pictures are DrawScope
 * helpers that receive a phase t in 0..1 and a BarwyKonfig palette built from the theme.
 */
package pl.fendavia.natywna

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin

/**
 * Pierwsza konfiguracja: kilka kroków z obrazkami na jednym ekranie.
 * Na końcu podsumowanie, co wybrano i gdzie to zmienić.
 */

@Composable
fun PierwszaKonfiguracja() {
    // Returns before any state is remembered, so the whole overlay is absent whenever setup is not
    // needed.
    if (!PierwszaKonfig.trzeba) return
    // With nr at 0 the handler is disabled, so a system back press goes to whatever handler lies
    // below this screen.
    val glowny = PierwszaKonfig.nr > 0                 // wstecz obsługujemy dopiero od drugiego kroku
    BackHandler(enabled = glowny) { PierwszaKonfig.wstecz() }

    val kroki = PierwszaKonfig.kroki
    val nr = PierwszaKonfig.nr
    val przewijanie = rememberScrollState()
    // Keyed on nr, so the effect restarts on every step change and scrolls back to the top;
    // otherwise a new step would open at the scroll offset where the previous one ended.
    LaunchedEffect(nr) { przewijanie.scrollTo(0) }

    Box(
        Modifier
            .fillMaxSize()
            .background(Kawa.tlo)
            .clickable(interactionSource = null, indication = null) { },   // pochłania kliknięcia, żeby nie trafiały pod spód
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(przewijanie)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The summary page gets its own dot: 4 steps give 5 dots, and nr 4 lights the last
            // one.
            KropkiKonfig(nr, kroki.size + 1)

            // An index equal to or past the step count is the summary page, so the kroki[nr]
            // lookup in the else branch only runs with nr below kroki.size.
            if (nr >= kroki.size) {
                Text(
                    tr("Gotowe!", "All set!"),
                    Modifier.padding(top = 18.dp),
                    color = Kawa.tekst, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    tr("Tak będzie wyglądać Twój pilot:", "This is how your remote will look:"),
                    Modifier.padding(top = 6.dp),
                    color = Kawa.tekstCichy, fontSize = 16.sp,
                )
                PodsumowanieKonfig(
                    Modifier
                        .padding(top = 18.dp)
                        .widthIn(max = 480.dp)
                        .fillMaxWidth(),
                )
            } else {
                val krok = kroki[nr]
                // Shows nr + 1 so the count starts at one: nr 0 out of 4 steps reads "Step 1 of
                // 4".
                Text(
                    tr("Krok ${nr + 1} z ${kroki.size}", "Step ${nr + 1} of ${kroki.size}"),
                    Modifier.padding(top = 8.dp),
                    color = Kawa.tekstCichy, fontSize = 14.sp,
                )
                Text(
                    krok.tytul(),
                    Modifier.padding(top = 12.dp),
                    color = Kawa.tekst, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center, lineHeight = 34.sp,
                )
                Text(
                    krok.opis(),
                    Modifier
                        .padding(top = 8.dp)
                        .widthIn(max = 420.dp),
                    color = Kawa.tekstCichy, fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )

                // The "kolor" step has its own picker and no picture; every other step gets a
                // picture and option tiles.
                if (krok.id != "kolor") {
                    // rysunek pokazuje aktualnie wybraną opcję
                    val wybor = krok.opcje.firstOrNull { it.wybrana() }?.id
                    // wybor is null when no option reports itself selected, and each drawer then
                    // falls back to its default pose, for example level 0 for "start".
                    ObrazekKroku(
                        krok = krok.id, opcja = wybor,
                        Modifier
                            .padding(top = 20.dp)
                            .size(if (krok.id == "pad") 260.dp else 120.dp,
                                if (krok.id == "pad") 150.dp else 190.dp),
                    )
                    if (krok.opcje.isNotEmpty()) {
                        // Tiles skip their own small pictures because the large picture above
                        // already shows the selected option.
                        OpcjeKroku(krok, Modifier.padding(top = 20.dp).widthIn(max = 480.dp), obrazek = false)
                    }
                } else {
                    KrokKoloru(Modifier.padding(top = 12.dp).widthIn(max = 480.dp).fillMaxWidth())
                }

                // Every step, including "kolor", ends with the hint built from gdzie().
                GdzieZmienic(krok.gdzie(), Modifier.padding(top = 16.dp).widthIn(max = 480.dp))
            }

            // przyciski Wstecz / Dalej
            Row(
                Modifier
                    .padding(top = 26.dp)
                    .widthIn(max = 480.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The Back button uses the same nr > 0 condition as the BackHandler, so the
                // on-screen and system back paths always agree.
                if (nr > 0) {
                    PrzyciskKonfig(
                        tr("Wstecz", "Back"), false, Modifier.weight(1f),
                    ) { PierwszaKonfig.wstecz() }
                }
                // One dalej() call serves both as Next on steps and as the final confirmation on
                // the summary page; only the label changes once nr reaches kroki.size. With weight
                // 1f, a lone button fills the row, while two buttons split it equally.
                PrzyciskKonfig(
                    if (nr < kroki.size)
                        tr("Dalej", "Next")
                    else
                        tr("Zaczynamy", "Let's go"),
                    true, Modifier.weight(1f),
                ) { PierwszaKonfig.dalej() }
            }
        }
    }
}

// kropki postępu, bieżący krok jest wydłużony
@Composable fun KropkiKonfig(nr: Int, ile: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Draws one dot per index from 0 until ile; the dot at nr is 22 dp wide and in the accent
        // colour, the others are 8 dp. An nr outside that range lights no dot.
        repeat(ile) { i ->
            Box(
                Modifier
                    .size(width = if (i == nr) 22.dp else 8.dp, height = 8.dp)
                    .background(if (i == nr) Kawa.akcent else Kawa.linia, Wyglad.R_PELNY),
            )
        }
    }
}

/**
 * A primary button is filled with the accent colour and bordered in that same colour, so no
 * separate edge shows; a secondary one is card-coloured with a line border. The text colour comes
 * from Kawa.na for whichever fill was chosen. Clip comes before background and clickable, so the
 * fill and the press feedback follow the rounded shape.
 */
@Composable fun PrzyciskKonfig(
    napis: String, glowny: Boolean, modifier: Modifier, klik: () -> Unit,
) {
    val kolor = if (glowny) Kawa.akcent else Kawa.karta
    Box(
        modifier
            .heightIn(min = 56.dp)
            .clip(Wyglad.R_PELNY)
            .background(kolor)
            .border(1.dp, if (glowny) kolor else Kawa.linia, Wyglad.R_PELNY)
            .clickable(role = Role.Button, onClick = klik),
        contentAlignment = Alignment.Center,
    ) {
        Text(napis, color = Kawa.na(kolor), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable fun GdzieZmienic(gdzie: String, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The icon is drawn only when Ikony.ik returns a value; the text keeps its 6 dp start
        // padding either way.
        Ikony.ik("settings")?.let {
            Icon(it, null, Modifier.size(16.dp), tint = Kawa.tekstCichy)
        }
        Text(
            tr("Zmienisz to później: ", "Change it later: ") + gdzie,
            Modifier.padding(start = 6.dp),
            color = Kawa.tekstCichy, fontSize = 13.sp,
        )
    }
}

/**
 * Builds one card per step with a known value, then always adds the hint about running setup
 * again.
 */
@Composable fun PodsumowanieKonfig(modifier: Modifier = Modifier) {
    Column(
        modifier, verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (krok in PierwszaKonfig.kroki) {
            // For "kolor", finds the pair in Motywy.DO_WYBORU whose first equals Motywy.wybrany
            // and shows its second. For other steps, shows the name of the first selected option.
            val opis = if (krok.id == "kolor")
                Motywy.DO_WYBORU.firstOrNull { it.first == Motywy.wybrany }?.second
            else
                krok.opcje.firstOrNull { it.wybrana() }?.nazwa()
            // A step with no match is skipped, so the summary can list fewer cards than there are
            // steps.
            if (opis == null) continue
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Kawa.karta, Wyglad.R_MALY)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Weight 1f on the title pushes the value to the right edge of the card.
                    Text(krok.tytul(), Modifier.weight(1f), color = Kawa.tekstCichy, fontSize = 15.sp)
                    Text(opis, color = Kawa.tekst, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
                Text(krok.gdzie(), Modifier.padding(top = 2.dp), color = Kawa.tekstCichy, fontSize = 13.sp)
            }
        }
        Text(
            tr("Konfigurator uruchomisz jeszcze raz w Ustawienia → Przyciski.", "You can run the setup again in Settings → Buttons."),
            Modifier.fillMaxWidth(),
            color = Kawa.tekstCichy, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
    }
}

/**
 * Kafel jednej opcji kroku.
 *
 * Wybrana opcja ma grubszą ramkę w kolorze akcentu i pogrubioną nazwę.
 */
@Composable fun KafelOpcji(
    krok: String, o: PierwszaKonfig.Opcja, modifier: Modifier,
    obrazek: Boolean = true,
) {
    // Read once per composition, this drives the border width (3 or 1 dp), the accent border, the
    // bold name and whether the picture animates.
    val wybrana = o.wybrana()
    Column(
        modifier
            .clip(Wyglad.R_DUZY)
            .background(Kawa.karta)
            .border(
                if (wybrana) 3.dp else 1.dp,
                if (wybrana) Kawa.akcent else Kawa.linia, Wyglad.R_DUZY,
            )
            .clickable(onClickLabel = o.nazwa(), role = Role.RadioButton) {
                // The option is selected before Sterowanie.wibruj(8) is called. The click is
                // announced as a radio button, using the option name as its label.
                o.wybierz()
                Sterowanie.wibruj(8)
            }
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // rysunek animuje się tylko na wybranej opcji
        if (obrazek) ObrazekKroku(krok, o.id, Modifier.size(72.dp, 112.dp), ruch = wybrana)
        // Without a picture, the top padding drops to 0 so the name sits at the top of the tile.
        Text(
            o.nazwa(),
            Modifier.padding(top = if (obrazek) 8.dp else 0.dp),
            color = Kawa.tekst, fontSize = 18.sp,
            fontWeight = if (wybrana) FontWeight.Bold else FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Text(
            o.opis(), Modifier.padding(top = 2.dp),
            color = Kawa.tekstCichy, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
    }
}

@Composable fun OpcjeKroku(k: PierwszaKonfig.Krok, modifier: Modifier = Modifier, obrazek: Boolean = true) {
    // IntrinsicSize.Min height combined with fillMaxHeight on each tile makes every tile as tall
    // as the tallest one, so the borders line up even when descriptions wrap differently.
    Row(
        modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (opcja in k.opcje) {
            // Equal weights split the width evenly: three options across 480 dp with two 10 dp
            // gaps get (480 − 20) / 3 ≈ 153 dp each.
            KafelOpcji(k.id, opcja, Modifier.weight(1f).fillMaxHeight(), obrazek)
        }
    }
}

// ===============================================================================
//  RYSUNKI
//
//  Małe animowane rysunki do kroków konfiguracji, rysowane na Canvasie.
// ===============================================================================

@Composable fun ObrazekKroku(
    krok: String, opcja: String?, modifier: Modifier, ruch: Boolean = true,
) {
    // Przy mniejszym ruchu nie pętlimy animacji w nieskończoność, tylko rysunek w pozie,
    // gdzie coś jest widać.
    val t = if (ruch && !Opcje.mniejRuchu) {
        // Runs linearly from 0 to 1 over 2600 ms, then jumps back to 0, so the drawers treat t as
        // a looping phase and should look the same at 0 and 1.
        val t by rememberInfiniteTransition("konfig").animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
            label = "konfigT",
        )
        t
    } else 0.45f
    /**
     * The screen colour is forced to alpha 1, so the phone face is opaque. znaczek is the Kawa.na
     * colour for marks drawn on wyspa shapes.
     */
    val b = BarwyKonfig(
        ekran = Kawa.padTlo.copy(alpha = 1f),
        obrys = Kawa.liniaMocna, wyspa = Kawa.wyspa, znaczek = Kawa.na(Kawa.wyspa),
        karta = Kawa.karta, guzik = Kawa.kartaMocna, linia = Kawa.linia,
        akcent = Kawa.akcent, tekst = Kawa.tekst,
    )
    /**
     * Read during composition, outside the Canvas lambda, and passed to rysujStart as a plain
     * value.
     */
    val gora = PierwszaKonfig.kartaUGory
    Canvas(modifier) {
        // An unmatched krok id draws nothing. For "napisy" only "nie" hides labels, null included;
        // "glosnosc" shows the computer only for "komputer"; "start" maps "rzad" to 1, "wszystko"
        // to 2 and anything else to 0.
        when (krok) {
            "napisy" -> rysujNapisy(b, t, zOpisem = opcja != "nie")
            "glosnosc" -> rysujGlosnosc(b, t, komputer = opcja == "komputer")
            "dol" -> rysujDol(b, t, zakladki = opcja == "zakladki")
            "pad" -> rysujPad(b, t)
            "start" -> rysujStart(
                b, t,
                poziom = when (opcja) { "rzad" -> 1; "wszystko" -> 2; else -> 0 },
                gora = gora,
            )
        }
    }
}

/** Rysuje telefon: tło ekranu i obrys. Zwraca pole ekranu pomniejszone o margines. */
fun DrawScope.telefon(k: BarwyKonfig, x: Float = 0f, y: Float = 0f, w: Float = size.width, h: Float = size.height): Rect {
    // The fill and the 1.5 dp stroke share the same rectangle. The returned Rect is inset 5 dp on
    // every side, and callers use it as the drawable screen area. The defaults cover the whole
    // canvas.
    val r = 10.dp.toPx()
    drawRoundRect(k.ekran, Offset(x, y), Size(w, h), CornerRadius(r))
    drawRoundRect(k.obrys, Offset(x, y), Size(w, h), CornerRadius(r), style = Stroke(1.5.dp.toPx()))
    val margines = 5.dp.toPx()
    return Rect(x + margines, y + margines, x + w - margines, y + h - margines)
}

/** Kółko zamiast palca. */
fun DrawScope.palec(k: BarwyKonfig, p: Offset, wcisk: Float = 1f) {
    // A stronger press gives a smaller, darker circle: wcisk 1 gives radius 0.9 × 8 dp = 7.2 dp
    // and fill alpha 0.40, while wcisk 0.2 gives 8.48 dp and alpha 0.224.
    val r = (1.1f - 0.2f * wcisk) * 8.dp.toPx()
    drawCircle(k.tekst.copy(alpha = 0.22f * wcisk + 0.18f), r, p)
    drawCircle(k.tekst.copy(alpha = 0.7f), r, p, style = Stroke(1.5.dp.toPx()))
}

private fun DrawScope.pill(x: Float, y: Float, w: Float, h: Float, kolor: Color) {
    // A corner radius of half the height makes both ends fully round.
    drawRoundRect(kolor, Offset(x, y), Size(w, h), CornerRadius(h / 2))
}

/** Gładka fala: od 0 do 1 i z powrotem w ciągu jednego okresu t. */
private fun fala(t: Float): Float = (sin(t * 2 * PI - PI / 2).toFloat() + 1f) / 2f

// --- telefon jako gładzik --------------------------------------------------

private fun DrawScope.rysujPad(b: BarwyKonfig, t: Float) {
    val w = size.width; val h = size.height
    // Wide canvases put the phone on the left at 42% of the width and full height. Narrow ones put
    // it at the bottom, full width and 62% of the height, with the monitor above.
    val szeroki = w > h * 0.9f
    val fw = if (szeroki) w * 0.42f else w
    val fh = if (szeroki) h else h * 0.62f
    val ekran = telefon(b, 0f, if (szeroki) 0f else h - fh, fw, fh)

    // wskaźnik krąży po krzywej z dwóch fal o różnych częstotliwościach
    val faza = (t * 2 * PI).toFloat()
    // px stays within 0.18..0.82 and py within 0.28..0.72. py has double frequency, so the path is
    // a figure eight, and both sines finish whole periods by t = 1, so the loop restarts without a
    // jump.
    val px = sin(faza) * 0.32f + 0.5f
    val py = sin(faza * 2) * 0.22f + 0.5f

    val x0 = if (szeroki) fw + w * 0.08f else w * 0.10f
    val y0 = if (szeroki) h * 0.18f else 0f
    val bw = if (szeroki) w - x0 else w * 0.80f
    val bh = if (szeroki) h * 0.50f else h * 0.30f
    drawRoundRect(b.karta, Offset(x0, y0), Size(bw, bh), CornerRadius(4.dp.toPx()))
    drawRoundRect(b.obrys, Offset(x0, y0), Size(bw, bh), CornerRadius(4.dp.toPx()), style = Stroke(1.5.dp.toPx()))
    // nóżka monitora i kursor
    drawLine(b.obrys, Offset(x0 + bw / 2, y0 + bh), Offset(x0 + bw / 2, y0 + bh + 6.dp.toPx()), 2.dp.toPx())
    // Maps the pointer into the middle 70% of the monitor: px 0.18..0.82 lands at 0.276..0.724 of
    // its width.
    val kx = x0 + bw * (0.7f * px + 0.15f)
    val ky = y0 + bh * (0.7f * py + 0.15f)
    // An arrow outline whose tip is at (kx, ky) and whose body extends down and to the right.
    val wsk = Path().apply {
        moveTo(kx, ky)
        lineTo(kx, 9.dp.toPx() + ky)
        lineTo(2.5.dp.toPx() + kx, 6.5.dp.toPx() + ky)
        lineTo(kx + 6.5.dp.toPx(), ky + 6.5.dp.toPx())
        close()
    }
    drawPath(wsk, b.akcent)

    // palec na ekranie telefonu w tym samym miejscu co kursor
    val ku = ekran.left + (ekran.right - ekran.left) * px
    val kv = ekran.top + (ekran.bottom - ekran.top) * py
    palec(b, Offset(ku, kv))
}

// --- dolny pasek ------------------------------------------------------------

private fun DrawScope.rysujDol(b: BarwyKonfig, t: Float, zakladki: Boolean) {
    val ekran = telefon(b)
    val margines = 12.dp.toPx()
    val obszar = ekran.right - ekran.left

    if (zakladki) {
        // cztery zakładki, a palec po kolei stuka w każdą
        val y = ekran.bottom - margines
        // The tab bar spans the full screen width, margines tall, at the bottom edge.
        pill(ekran.left, y, obszar, margines, b.wyspa)
        val faza = t * 4f
        // faza runs from 0 to 4, and skok is its whole part; the clamp keeps t = 1 from giving a
        // fifth tab. For example, t 0.6 gives faza 2.4 and lights tab 2.
        val skok = faza.toInt().coerceIn(0, 3)
        // Centre of tab i at (i + 0.5) / 4 of the width, so the four tabs share the bar equally.
        val cx = ekran.left + obszar * (skok + 0.5f) / 4f
        val cy = y + margines / 2
        drawCircle(b.akcent, 4.dp.toPx(), Offset(cx, cy))
        for (i in 0 until 4) {
            if (i != skok) drawCircle(b.znaczek, 1.8.dp.toPx(), Offset(ekran.left + obszar * (i + 0.5f) / 4f, cy))
        }
        // pasek treści przesuwa się razem z wybraną zakładką
        val gy = ekran.top + 6.dp.toPx() + skok * 10.dp.toPx()
        drawRoundRect(b.guzik, Offset(ekran.left + 4.dp.toPx(), gy), Size(obszar - 8.dp.toPx(), 8.dp.toPx()), CornerRadius(4.dp.toPx()))
        // The finger presses during the first 40% of each quarter; at faza 2.4 the remainder is
        // 0.4, so it is already light (0.2).
        palec(b, Offset(cx, cy + 2.dp.toPx()), wcisk = if (faza % 1f < 0.4f) 1f else 0.2f)
        return
    }

    // wyspa na dole, nad nią rozwija się pasek z kropkami
    val bw = obszar * 0.42f
    val bh = 8.dp.toPx()
    val y = ekran.bottom - bh - 2.dp.toPx()
    // fala rises from 0 at t 0 to 1 at t 0.5 and falls back. dir is −1 in the first half and +1 in
    // the second.
    val q = fala(t); val dir = if (t < 0.5f) -1f else 1f        // kierunek przesunięcia palca
    // Scaling by 1.2 and capping at 1 makes the bar reach full width at q ≈ 0.83 and hold there
    // around the peak.
    val s = (q * 1.2f).coerceAtMost(1f)
    // Below 5% of the width nothing is drawn, so no sliver flickers at the start and end of the
    // cycle.
    if (s > 0.05f) {
        val sw = obszar * s
        pill(ekran.left + (obszar - sw) / 2, y - 14.dp.toPx(), sw, 11.dp.toPx(), b.wyspa)
        for (i in 0 until 5) {
            // Five dots centred on the screen, spaced sw / 5 apart, so they spread out as the bar
            // widens.
            val ix = ekran.left + obszar / 2 + (i - 2) * (sw / 5)
            // Index 2 + dir lights the dot left of centre (1) while dir is −1 and right of centre
            // (3) while it is +1.
            val kol = if (i == 2 + dir.toInt()) b.akcent else b.znaczek
            drawCircle(kol, 1.8.dp.toPx(), Offset(ix, y - 8.5.dp.toPx()))
        }
    }
    pill(ekran.left + (obszar - bw) / 2, y, bw, bh, b.wyspa)
    // palec przesuwa się po wyspie w lewo i w prawo
    palec(b, Offset(ekran.left + obszar / 2 + dir * q * obszar * 0.32f, y + bh / 2), wcisk = 0.8f)
}

// --- karta z rzędami przycisków ---------------------------------------------

private fun DrawScope.rysujStart(b: BarwyKonfig, t: Float, poziom: Int, gora: Boolean) {
    val ekran = telefon(b)
    val mw = 7.dp.toPx()
    // górny pasek i dolna wyspa
    pill(ekran.left, ekran.top, ekran.right - ekran.left, mw, b.wyspa)
    val dol = ekran.bottom - 7.dp.toPx()
    // A 0.29 left offset with 0.42 width centres the bottom pill, since (1 − 0.42) / 2 = 0.29.
    pill(ekran.left + (ekran.right - ekran.left) * 0.29f, dol, (ekran.right - ekran.left) * 0.42f, 7.dp.toPx(), b.wyspa)

    // karta wysuwa się, stoi i chowa z powrotem
    val faza = when {
        // The card rises over t 0..0.35, holds until 0.8, then closes by 1.0; t 0.9 gives 1 − 0.1
        // / 0.2 = 0.5.
        t < 0.35f -> t / 0.35f; t < 0.8f -> 1f; else -> 1f - (t - 0.8f) / 0.2f
    }.coerceIn(0f, 1f)
    val rzędy = when (poziom) { 1 -> 1; 2 -> 5; else -> 0 }
    // Full height is the rows, plus 2.5 dp gaps between rows, plus 2.5 dp padding at top and
    // bottom: 5 rows give 35 + 10 + 5 = 50 dp, and 1 row gives 12 dp.
    val pełny = if (rzędy != 0) mw * rzędy + 2.5.dp.toPx() * (rzędy - 1) + 2 * 2.5.dp.toPx() else 0f
    val wys = pełny * faza
    // With gora the card hangs under the top bar; otherwise it grows upward from 2 dp above the
    // bottom pill.
    val y = if (gora) ekran.top + mw + 2.dp.toPx() else dol - 2.dp.toPx() - wys
    // Nothing is drawn under one pixel, which also covers level 0, whose full height is 0.
    if (wys > 1f) {
        drawRoundRect(b.karta, Offset(ekran.left, y), Size(ekran.right - ekran.left, wys), CornerRadius(5.dp.toPx()))
        drawRoundRect(b.linia, Offset(ekran.left, y), Size(ekran.right - ekran.left, wys), CornerRadius(5.dp.toPx()), style = Stroke(1.dp.toPx()))
        // Three columns share the width left after four 2.5 dp gaps.
        val szer = (ekran.right - ekran.left - 4 * 2.5.dp.toPx()) / 3
        repeat(rzędy) { r ->
            repeat(3) { c ->
                val ry = if (gora) y + 2.5.dp.toPx() + r * (mw + 2.5.dp.toPx())
                         else y + wys - 2.5.dp.toPx() - mw - r * (mw + 2.5.dp.toPx())
                // Rows are stacked from the anchored edge, and only rows fully inside the current
                // card height are drawn, so they appear one by one as the card grows. && binds
                // tighter than ||, which keeps the two anchor cases apart.
                if (gora && ry + mw <= y + wys || !gora && ry >= y)
                    pill(ekran.left + 2.5.dp.toPx() + c * (szer + 2.5.dp.toPx()), ry, szer, mw, b.guzik)
            }
        }
    }
    // strzałka w stronę, z której wysuwa się karta
    val strzałka = if (gora) y + wys + 6.dp.toPx() else y - 6.dp.toPx()
    val grot = 3.dp.toPx()
    drawPath(Path().apply {
        // The middle point is offset opposite to the ends, so the chevron points down when gora
        // and up otherwise.
        moveTo(ekran.center.x - grot, strzałka - (if (gora) 1 else -1) * grot / 2)
        lineTo(ekran.center.x, strzałka + (if (gora) 1 else -1) * grot / 2)
        lineTo(ekran.center.x + grot, strzałka - (if (gora) 1 else -1) * grot / 2)
    }, b.obrys, style = Stroke(1.5.dp.toPx(), cap = StrokeCap.Round))
    // The finger appears only when a card level is chosen, during the first 0.4 of the cycle while
    // the card is sliding out, 6 dp past the chevron.
    if (poziom > 0 && t < 0.4f) {
        val py = strzałka + (if (gora) 1f else -1f) * 6.dp.toPx()
        palec(b, Offset(ekran.center.x, py), 1f)
    }
}

// --- siatka przycisków -----------------------------------------------------

private fun DrawScope.rysujNapisy(b: BarwyKonfig, t: Float, zOpisem: Boolean) {
    val ekran = telefon(b)
    val rn = 4.dp.toPx()
    // Three columns with four rn gaps; each tile is 1.05 times as tall as it is wide.
    val szer = (ekran.right - ekran.left - rn * 4) / 3
    val wys = szer * 1.05f
    val y = ekran.top + 10.dp.toPx()
    // Lights each of the six tiles for 1/6 of the cycle: t 0.5 gives 3, the first tile of the
    // second row. The modulo turns t = 1 back into tile 0.
    val aktywny = (t * 6f).toInt() % 6
    for (w in 0 until 2) for (k in 0 until 3) {
        val x = ekran.left + rn + k * (szer + rn)
        val py = y + w * (wys + rn)
        // Tiles are numbered row by row, so w × 3 + k runs from 0 to 5.
        val akt = w * 3 + k == aktywny
        drawRoundRect(if (akt) b.akcent else b.guzik, Offset(x, py), Size(szer, wys), CornerRadius(szer * 0.30f))
        // The active tile draws its icon in the screen colour so it stands out against the accent
        // fill.
        val ic = if (akt) b.ekran else b.tekst
        // With labels, the icon is smaller (0.14 of the width) and higher, with a short line below
        // it for the text. Without labels, it is larger (0.19) and centred.
        if (zOpisem) {
            // ikona z podpisem pod spodem
            drawCircle(ic, szer * 0.14f, Offset(x + szer / 2, py + wys * 0.38f))
            drawRoundRect(ic.copy(alpha = 0.8f), Offset(x + szer / 2 - szer * 0.28f, py + wys * 0.68f), Size(szer * 0.56f, 2.dp.toPx()), CornerRadius(1.dp.toPx()))
        } else {
            drawCircle(ic, szer * 0.19f, Offset(x + szer / 2, py + wys / 2))
        }
    }
    // karta pod siatką przycisków
    val py = y + (wys + rn) * 2 + rn
    drawRoundRect(b.karta, Offset(ekran.left + rn, py), Size(ekran.right - ekran.left - 2 * rn, ekran.bottom - py - rn), CornerRadius(6.dp.toPx()))
}

private fun DrawScope.rysujGlosnosc(b: BarwyKonfig, t: Float, komputer: Boolean) {
    val w = size.width; val h = size.height
    // The phone is 58% of the width and 62% of the height, aligned to the bottom and 3 dp from the
    // left, so the 3 dp side buttons start at x 0.
    val szer = w * 0.58f
    val wys = h * 0.62f
    val mx = 3.dp.toPx()
    val y = h - wys
    telefon(b, mx, y, szer, wys)
    // przyciski głośności z boku telefonu, górny miga w rytm fal
    val faza = t * 3f
    // faza runs from 0 to 3, giving three pulses per cycle; the upper button is in the accent
    // colour during the first 30% of each pulse.
    val puls = faza % 1f
    drawRoundRect(if (puls < 0.3f) b.akcent else b.obrys, Offset(mx - 3.dp.toPx(), y + wys * 0.2f), Size(3.dp.toPx(), wys * 0.16f), CornerRadius(1.5.dp.toPx()))
    drawRoundRect(b.obrys, Offset(mx - 3.dp.toPx(), y + wys * 0.4f), Size(3.dp.toPx(), wys * 0.16f), CornerRadius(1.5.dp.toPx()))
    // Set in both branches; it is the centre the sound waves spread from.
    val zrodlo: Offset
    if (komputer) {
        // monitor z paskiem głośności, który rośnie z każdą falą
        val bw2 = w * 0.62f; val bh2 = h * 0.28f
        // The monitor is aligned to the right edge at the top of the canvas.
        val bx = w - bw2
        drawRoundRect(b.karta, Offset(bx, 0f), Size(bw2, bh2), CornerRadius(4.dp.toPx()))
        drawRoundRect(b.obrys, Offset(bx, 0f), Size(bw2, bh2), CornerRadius(4.dp.toPx()), style = Stroke(1.5.dp.toPx()))
        zrodlo = Offset(bx + bw2 * 0.5f, bh2 * 0.5f + 0f)
        val px = bx + bw2 * 0.15f
        val py = bh2 * 0.7f + 0f
        drawRoundRect(b.guzik, Offset(px, py), Size(bw2 * 0.7f, 3.dp.toPx()), CornerRadius(1.5.dp.toPx()))
        // The bar fills by thirds, one per pulse: faza 0.5 gives 1/3, 1.5 gives 2/3 and 2.5 gives
        // full.
        drawRoundRect(b.akcent, Offset(px, py),
            Size(bw2 * 0.7f * ((faza.toInt() + 1) / 3f), 3.dp.toPx()), CornerRadius(1.5.dp.toPx()))
    } else {
        zrodlo = Offset(mx + szer * 0.5f, y + wys * 0.35f)
    }
    // fale dźwięku rozchodzą się od źródła
    for (i in 0 until 3) {
        // Three arcs with base radii of 6, 12 and 18 dp grow to full size as puls goes from 0 to
        // 1, fade as it nears 1, and each outer arc is 25% dimmer. Starting at −50° with a 100°
        // sweep makes them open to the right.
        val r = (6 + i * 6).dp.toPx() * (0.7f + 0.3f * puls)
        drawArc(b.akcent.copy(alpha = (1f - puls) * (1f - i * 0.25f)), -50f, 100f, false,
            topLeft = Offset(zrodlo.x - r, zrodlo.y - r), size = Size(2 * r, 2 * r),
            style = Stroke(1.5.dp.toPx(), cap = StrokeCap.Round))
    }
}
