/*
 * Shared colour constants and one corner shape for the bomb screen, and the screen itself: the
 * phone is one player's pad in BoberBomb on the computer. A drag on the left half steers (eight
 * directions from BombKanal.kierunek), the BUM button drops a bomb, the top row shows hearts,
 * bombs and range from the state frames, and game events shake the phone and flash the pad.
 */
package pl.fendavia.natywna

import android.content.Context
import android.os.Vibrator
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pl.fendavia.lacze.BombKanal
import pl.fendavia.lacze.BombStan

/** Paleta ekranu bomby, w ARGB (0xAARRGGBB). */
internal object Bomb {
    val trawa = Color(0xFF9CD46A)
    val trawaCiemna = Color(0xFF79B84A)
    val tekst = Color(0xFF2F4419)
    /**
     * The quiet variants keep the base RGB with lower alpha: 0xB0 is about 69% opacity and 0x66
     * about 40%.
     */
    val tekstCichy = Color(0xB02F4419)
    val bialy = Color(0xFFFFFFFF)
    val bialyCichy = Color(0x66FFFFFF)
    val bum = Color(0xFFFF7A3D)
    val bumWcis = Color(0xFFE85A22)
    val zielony = Color(0xFF3FAE4A)
    val serce = Color(0xFFE8394D)
    val zloto = Color(0xFFFFC23C)
    val brazObw = Color(0xFF6B3A1E)

    val R = RoundedCornerShape(26.dp)
}

/** Pad gracza BoberBomba: kierunek lewą połową, BUM prawą, stan gracza u góry. */
@Composable
fun BombSterownik(zamknij: () -> Unit) {
    val kontekst = LocalContext.current
    val zakres = rememberCoroutineScope()
    val wibrator = remember { kontekst.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
    val blysk = remember { Animatable(0f) }
    var stan by remember { mutableStateOf<BombStan?>(null) }
    var status by remember { mutableStateOf(tr("Łączę z grą…", "Connecting to the game…")) }
    val wcis = remember { mutableStateOf(false) }
    val kanal = remember {
        Pilot.bombKanal(object : BombKanal.Zdarzenia {
            override fun stan(s: BombStan) { stan = s }
            override fun polaczono(miejsce: Int, host: Boolean, scena: Boolean) {
                status = tr("Grasz jako gracz $miejsce", "You play as player $miejsce")
            }
            override fun zdarzenie(e: String) { zakres.launch(block = zdarzenie(e, zakres, wibrator, blysk)) }
            override fun rozlaczono(powod: String) { status = powod; stan = null }
        })
    }
    DisposableEffect(kanal) {
        kanal?.start()
        if (kanal == null) status = tr("Appka jeszcze się łączy, spróbuj za chwilę", "The app is still connecting, try again in a moment")
        onDispose { kanal?.koniec() }
    }
    fun wyjdz() { kanal?.koniec(); zamknij() }
    BackHandler { wyjdz() }
    val s = stan
    Box(Modifier.fillMaxSize().background(Bomb.trawa)) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PasekGry({ wyjdz() }, tlo = Bomb.trawaCiemna, kolor = Bomb.tekst) {
                Text(
                    if (s == null) status
                    else "♥ ${s.serca}   💣 ${s.bomby}   ✦ ${s.zasieg}   " + tr("runda ${s.runda}", "round ${s.runda}"),
                    Modifier.weight(1f), color = Bomb.tekst, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                )
            }
            if (s != null && s.faza == "menu") {
                // Wybór zwierzaka i gotowość przed rundą.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (n in 1..BombKanal.ZWIERZAKI) {
                        Box(
                            Modifier.weight(1f).clip(Bomb.R).background(if (s.zw == n) Bomb.bum else Bomb.trawaCiemna)
                                .clickable { kanal?.zwierzak(n) }.padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("$n", color = Bomb.bialy, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Kierunek: wychylenie palca od miejsca dotknięcia.
                Box(
                    Modifier.weight(1f).fillMaxHeight().clip(Bomb.R).background(Bomb.trawaCiemna)
                        .pointerInput(kanal) {
                            awaitEachGesture {
                                val start = awaitFirstDown().also { it.consume() }
                                val martwa = 18.dp.toPx()
                                while (true) {
                                    val ev = awaitPointerEvent()
                                    val c = ev.changes.firstOrNull { it.id == start.id } ?: break
                                    if (!c.pressed) break
                                    val d = c.position - start.position
                                    kanal?.kierunek(BombKanal.kierunek(d.x, d.y, martwa))
                                    c.consume()
                                }
                                kanal?.kierunek(0)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(tr("Przesuń palcem", "Drag to move"), color = Bomb.bialyCichy, fontSize = 16.sp) }
                Box(
                    Modifier.weight(1f).fillMaxHeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier.size(170.dp).clip(CircleShape).background(if (wcis.value) Bomb.bumWcis else Bomb.bum)
                            .pointerInput(kanal) { awaitEachGesture { awaitBum({ kanal?.rozkaz("b") }, wcis) } },
                        contentAlignment = Alignment.Center,
                    ) { Text("BUM", color = Bomb.bialy, fontSize = 40.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
        // Błysk całego padu przy trafieniu, wygranej i innych zdarzeniach.
        if (blysk.value > 0f) Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = blysk.value * 0.6f)))
    }
}
