/*
 * Draws the game screens: GraBobr runs the beaver game on the phone, and HopSterownik turns the
 * phone into a tapper for the same game shown on the computer. GraBobr owns one GraStan and drives
 * it from a frame loop. Each frame steps the logic, then stores the frame time in a state value
 * that the Canvas reads, so the Canvas redraws. Touches go to gestGraBobr and the view size goes
 * to stan.rozmiar. The remaining composables are shared pieces for game screens: icon and label
 * buttons, the top bar, and the start screen, all styled from Kawa and Wzor.
 */
package pl.fendavia.natywna

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import pl.fendavia.lacze.Wynik

/** Stuknięcie w napis wersji, bez efektu wciśnięcia; liczenie stuknięć robi StukWersji. */
@Composable
fun Modifier.stukWersji(): Modifier {
    // The interaction source is remembered so it survives recomposition, and indication = null
    // removes the press effect.
    val zrod = remember { MutableInteractionSource() }
    return clickable(interactionSource = zrod, indication = null, onClick = { StukWersji.stuk() })
}

/**
 * Gra z bobrem skaczącym po kłodach. Logika i rysowanie siedzą w GraStan, który trzyma
 * rekord w SharedPreferences "gra".
 */
@Composable
fun GraBobr(zamknij: () -> Unit) {
    BackHandler { zamknij() }
    val kontekst = LocalContext.current
    // The GraStan is built once, while GraBobr stays in composition, so the score and game state
    // survive recompositions. Leaving and re-entering the screen creates a fresh one.
    val stan = remember {
        GraStan(kontekst.getSharedPreferences("gra", Context.MODE_PRIVATE))
    }
    // This holds only the last frame timestamp. The Canvas reads it, and that read is what makes
    // each frame's write invalidate the drawing.
    var racha = remember { mutableLongStateOf(0L) }
    // Pętla klatek: krok logiki z czasem klatki ograniczonym do 33 ms; zapis czasu klatki
    // wymusza ponowne rysowanie Canvasu.
    LaunchedEffect(Unit) {
        var ostatnia = 0L
        // The loop runs until LaunchedEffect is cancelled when GraBobr leaves composition;
        // withFrameNanos suspends until the next frame.
        while (true) {
            withFrameNanos { klatka ->
                val deltaS = if (ostatnia == 0L) 0.016f else ((klatka - ostatnia) / 1_000_000_000f).coerceAtMost(0.033f)
                ostatnia = klatka
                stan.krok(deltaS)
                racha.longValue = klatka
            }
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFCFE8F5))
            .onSizeChanged { stan.rozmiar(it.width.toFloat(), it.height.toFloat()) }
            .pointerInput(Unit) {
                // Every gesture, from first touch to release, is handled by gestGraBobr against
                // the same stan.
                awaitEachGesture { gestGraBobr(stan) }
            },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The value is unused, but reading it inside the draw scope subscribes the Canvas to
            // it, so each frame's write triggers a redraw.
            racha.longValue
            stan.rysuj(this)
        }
        // Wynik i rekord u góry ekranu.
        Column(
            Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(top = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(stan.pkt.toString(), color = Color(0xFF0C447C), fontSize = 40.sp, fontWeight = FontWeight.Medium)
            Text(tr("rekord", "best") + " " + stan.best, color = Color(0xFF0C447C), fontSize = 14.sp)
        }
        // Nakładka przed startem i po przegranej.
        if (stan.stan != "gra") {
            Column(
                Modifier.align(Alignment.Center)
                    .padding(start = 28.dp, end = 28.dp, bottom = 120.dp)
                    .background(Color.White.copy(alpha = 0.82f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 22.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // tr takes the Polish text first and the English text second; both branches must
                // stay paired.
                Text(
                    tr(
                        when {
                            stan.stan == "start" -> "Bóbr skacze po kłodach"
                            else -> "Plum! Wynik: ${stan.pkt}"
                        },
                        when {
                            stan.stan == "start" -> "Beaver jumps over logs"
                            else -> "Splash! Score: ${stan.pkt}"
                        }
                    ),
                    color = Color(0xFF0C447C), fontSize = 21.sp, fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
                Text(
                    tr(
                        when {
                            stan.stan == "start" -> "Stuknij, żeby skoczyć. W powietrzu jeszcze raz."
                            else -> "Stuknij, żeby zagrać jeszcze raz"
                        },
                        when {
                            stan.stan == "start" -> "Tap to jump. Tap again in the air."
                            else -> "Tap to play again"
                        }
                    ),
                    color = Color(0xFF0C447C), fontSize = 14.sp, textAlign = TextAlign.Center
                )
            }
        }
        // Przycisk zamknięcia w lewym górnym rogu.
        Box(
            Modifier.align(Alignment.TopStart)
                .safeDrawingPadding()
                .padding(10.dp)
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.35f))
                .clickable { zamknij() },
            contentAlignment = Alignment.Center
        ) { Text("✕", color = Color.White, fontSize = 22.sp) }
    }
}

/** Jeden gest w grze na telefonie: każde dotknięcie to skok (albo start i restart gry). */
private suspend fun AwaitPointerEventScope.gestGraBobr(stan: GraStan) {
    awaitFirstDown().consume()
    stan.skocz()
}

/**
 * Jeden gest sterownika: dotknięcie wysyła spację (skok bobra na komputerze) i podświetla
 * kolejny napis „hop!”.
 */
private suspend fun AwaitPointerEventScope.gestHopSterownik(tap: MutableIntState) {
    awaitFirstDown().consume()
    Sterowanie.keys(listOf("space"), "hop")
    Sterowanie.wibruj(10)
    tap.intValue++
}

/**
 * Sterownik gry na komputerze: stuknięcia w ekran skaczą bobrem na komputerze,
 * przytrzymanie dolnego przycisku przełącza grę na telefon.
 */
@Composable
fun HopSterownik(zamknij: () -> Unit, naTelefon: () -> Unit) {
    BackHandler { zamknij() }
    // Starts at -1 so no "hop!" row is highlighted before the first tap. gestHopSterownik receives
    // this state and can change it.
    var tap = remember { mutableIntStateOf(-1) }
    // Przy wejściu otwiera grę na komputerze; błąd pokazuje komunikat.
    LaunchedEffect(Unit) {
        // Runs once on entry and sends {"what":"gra"} to /api/open. Only a result that is not
        // Wynik.Ok shows a message, passed with true as the second argument.
        Pilot.wyslij("/api/open", JSONObject().put("what", "gra")) { wynik ->
            if (wynik !is Wynik.Ok) {
                Sterowanie.pokaz(
                    tr("Nie udało się otworzyć gry na komputerze", "Could not open the game on the computer"),
                    true
                )
            }
        }
    }
    val kawa = Color(0xFF854F0B)
    val popiol = Color(0xFF27500A)
    Box(
        Modifier.fillMaxSize().background(Color(0xFFEAF3DE)),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) {
                awaitEachGesture { gestHopSterownik(tap) }
            },
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                for (w in 0 until 3) {
                    // The highlighted row is tap % 3. For example, tap 4 lights row 1, while -1
                    // lights none because of the >= 0 check.
                    val on = tap.intValue >= 0 && w == tap.intValue % 3
                    Text(
                        "hop!",
                        color = kawa.copy(alpha = if (on) 1f else 0.25f),
                        fontSize = if (on) 78.sp else 68.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Text(
                    tr("Stukaj, bóbr skacze na ekranie komputera", "Tap, the beaver jumps on the computer screen"),
                    modifier = Modifier.padding(top = 24.dp),
                    color = popiol, fontSize = 15.sp
                )
            }
        }
        Box(
            Modifier.align(Alignment.BottomCenter)
                .safeDrawingPadding()
                .padding(bottom = 24.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color.Black.copy(alpha = 0.18f))
                .pointerInput(Unit) {
                    // Only a long press switches to the phone game; a plain tap on this button
                    // does nothing here.
                    detectTapGestures(onLongPress = { naTelefon() })
                }
                .padding(horizontal = 20.dp, vertical = 14.dp)
        ) {
            Text(
                tr("Przytrzymaj: gra na telefonie", "Hold: play on the phone"),
                color = popiol, fontSize = 14.sp, fontWeight = FontWeight.Medium
            )
        }
        Box(
            Modifier.align(Alignment.TopStart)
                .safeDrawingPadding()
                .padding(10.dp)
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.3f))
                .clickable { zamknij() },
            contentAlignment = Alignment.Center
        ) { Text("✕", color = Color.White, fontSize = 22.sp) }
    }
}

/**
 * Przycisk gry z ikoną: wl podświetla go akcentem, czynny = false wycisza go i wyłącza.
 * Klik daje krótką wibrację.
 */
@Composable
fun PrzyciskGry(ikona: String, opis: String,
                modifier: Modifier = Modifier, wl: Boolean = false, czynny: Boolean = true,
                tlo: Color = Kawa.kartaMocna, kolor: Color = Kawa.tekst, rozmiar: Dp = 48.dp, klik: () -> Unit) {
    val tloKol = if (wl) Kawa.akcent else tlo
    // Disabled buttons are faded to 40 % alpha, and clickable below is also turned off, so they
    // look and act inactive.
    val mod2 = modifier.size(rozmiar).graphicsLayer { alpha = if (czynny) 1f else 0.4f }
    val ksztalt = Wzor.przycisk(rozmiar)
    // The third kosteczka argument is true only when the button is not highlighted and keeps the
    // default kartaMocna background.
    val mod2b = mod2.kosteczka(tloKol, ksztalt, !wl && tlo == Kawa.kartaMocna)
    val mod3 = mod2b.clickable(
        enabled = czynny, onClickLabel = opis,
        onClick = { Sterowanie.wibruj(8L); klik() }
    )
    Box(mod3, contentAlignment = Alignment.Center) {
        // The icon is 46 % of the button size, for example 48 dp gives about 22 dp. The icon
        // colour switches to naAkcencie when highlighted so it contrasts with the accent
        // background.
        Ik(ikona, if (wl) Kawa.naAkcencie else kolor, rozmiar = rozmiar * 0.46f)
    }
}

/** Górny pasek gry: wyjście, wstawki srodek i prawa, a przy podanej szufladzie przycisk myszki. */
@Composable
fun PasekGry(
    wyjdz: () -> Unit,
    modifier: Modifier = Modifier,
    szuflada: (() -> Unit)? = null,
    tlo: Color = Kawa.kartaMocna,
    kolor: Color = Kawa.tekst,
    prawa: @Composable RowScope.() -> Unit = {},
    srodek: @Composable RowScope.() -> Unit = {}
) {
    Row(
        modifier.fillMaxWidth().height(48.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Order in the row: exit, then srodek, then prawa, then the mouse button, which appears
        // only when szuflada is given.
        PrzyciskGry("x", tr("Wyjdź z gry", "Exit game"), tlo = tlo, kolor = kolor, klik = wyjdz)
        srodek()
        prawa()
        if (szuflada != null) {
            PrzyciskGry(
                "mouse-pointer", tr("Myszka i klawisze", "Mouse and keys"),
                tlo = tlo, kolor = kolor, klik = szuflada
            )
        }
    }
}

/** Ekran startu gry: pasek z wyjściem, ikona w kafelku 104 dp, nazwa, opcjonalny napis i treść dol. */
@Composable
fun StartGry(
    ikona: String,
    nazwa: String,
    napis: String,
    wyjdz: () -> Unit,
    zly: Boolean = false,
    dol: @Composable ColumnScope.() -> Unit = {}
) {
    Box(
        Modifier.fillMaxSize()
            .background(Kawa.tlo)
            // Pochłania stuknięcia, żeby nie trafiały w to, co leży pod spodem.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .safeDrawingPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        PasekGry(wyjdz)
        // The 48 dp top padding equals the PasekGry height, so the centred content stays clear of
        // the bar, and the column scrolls when it is taller than the screen.
        Column(
            Modifier.align(Alignment.Center).padding(top = 48.dp).verticalScrollGry(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier.size(104.dp).kosteczka(Kawa.kartaMocna, Wzor.karta),
                contentAlignment = Alignment.Center
            ) {
                Ik(ikona, Kawa.tekst, rozmiar = 50.dp)
            }
            Text(
                nazwa, color = Kawa.tekst, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // An empty napis is skipped entirely. zly only changes the colour to the error tone.
            if (napis.isNotEmpty()) {
                Text(
                    napis,
                    modifier = Modifier.widthIn(max = 420.dp),
                    color = if (zly) Kawa.blad else Kawa.tekstCichy,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            }
            dol()
        }
    }
}

/** Przycisk gry z napisem i opcjonalną ikoną; wl podświetla go akcentem. */
@Composable
fun PrzyciskGryNapis(
    napis: String,
    modifier: Modifier = Modifier,
    ikona: String? = null,
    wl: Boolean = false,
    czynny: Boolean = true,
    wys: Dp = 56.dp,
    klik: () -> Unit
) {
    val tlo = if (wl) Kawa.akcent else Kawa.kartaMocna
    val kolor = if (wl) Kawa.naAkcencie else Kawa.tekst
    Box(
        modifier.height(wys)
            .graphicsLayer { alpha = if (czynny) 1f else 0.4f }
            .kosteczka(tlo, Wzor.przycisk(wys), !wl)
            .clickable(enabled = czynny) { Sterowanie.wibruj(10L); klik() }
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (ikona != null) {
                Ik(ikona, kolor, rozmiar = 20.dp)
            }
            // The label is drawn by NapisBezCiecia at size 17 in the same colour as the icon.
            NapisBezCiecia(napis, kolor, 17f, weight = FontWeight.Bold)
        }
    }
}

/** Pionowe przewijanie treści ekranu startu gry. */
@Composable
private fun Modifier.verticalScrollGry(): Modifier = this.verticalScroll(rememberScrollState())
