/*
 * Moves text between the phone and computer clipboards through the /api/clipboard endpoint, and
 * draws one zone card for the clipboard screen. Both transfer functions cap text at 20,000
 * characters and report the outcome with Sterowanie.pokaz. obsluzAkcje passes an action chosen for
 * a token to wykonajAkcje. StrefaKarta writes its root-layout bounds into a map shared by all
 * cards, keyed by zone.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import pl.fendavia.lacze.StrefySchowka
import pl.fendavia.lacze.Wynik

// Reakcja na akcje wybrana dla zetonu: USUN idzie osobna sciezka, reszta jest wykonywana.
internal fun obsluzAkcje(zeton: Zeton, stan: MutableState<Zeton?>, str: MutableState<String?>, akcja: StrefySchowka.Akcja) {
    // Only USUN goes to usun. Every other action first clears str to null, then runs through
    // wykonajAkcje.
    if (akcja === StrefySchowka.Akcja.USUN) wykonajAkcje(stan, zeton, akcja) else {
        str.value = null
        wykonajAkcje(stan, zeton, akcja)
    }
}

/** Schowek komputera → schowek telefonu. */
internal fun schowekNaTelefon() {
    // The callback gets a Wynik. Only a Wynik.Ok result yields text; any other result leaves t
    // null.
    Pilot.obok("GET", "/api/clipboard", null) { w: Wynik ->
        var t: String? = null
        if (w is Wynik.Ok) {
            val o = w.json?.opt("text")
            // A missing or non-string "text" becomes an empty string. So an Ok response without
            // text reports an empty clipboard, not an unavailable one.
            t = (if (o is String) o else null) ?: ""
            // Long text is cut to its first 20,000 characters; a 25,000-character clipboard sends
            // only its first 20,000.
            t = t.take(20_000)
        }
        when {
            t == null -> Sterowanie.pokaz(tr("Schowek niedostępny", "Clipboard unavailable"), zly = true)
            t.isEmpty() -> Sterowanie.pokaz(tr("Schowek pusty", "Clipboard empty"), zly = true)
            else -> {
                Sterowanie.naTelefon(t)
                Sterowanie.pokaz(tr("Skopiowane na telefon", "Copied to phone"))
            }
        }
    }
}

/** Schowek telefonu → schowek komputera. */
internal fun schowekNaKomputer() {
    // The text is truncated before the check. isBlank rejects whitespace-only text here, unlike
    // the isEmpty check in the other direction.
    val t = Sterowanie.zTelefonu().take(20_000)
    if (t.isBlank()) {
        Sterowanie.pokaz(tr("Schowek pusty", "Clipboard empty"), zly = true); return
    }
    // No request is sent for blank text. Any non-Ok result is reported as a send failure.
    Pilot.obok("POST", "/api/clipboard", JSONObject().put("text", t)) { w: Wynik ->
        if (w is Wynik.Ok) Sterowanie.pokaz(tr("W schowku komputera", "On computer clipboard"))
        else Sterowanie.pokaz(tr("Nie udało się wysłać", "Couldn't send"), zly = true)
    }
}

// ---------------- jedna karta strefy ----------------------------------------

// Krawedz przewijanej tresci gasnie (16 dp), gdy za nia jest jeszcze cos do przewiniecia.
// Applied before verticalScroll, so it draws in the visible window, not in the whole content.
internal fun gasnieNaKrawedzi(modifier: Modifier, s: ScrollState): Modifier =
    modifier
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            val k = 16.dp.toPx().coerceAtMost(size.height / 2)
            if (s.value > 0) drawRect(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Black), 0f, k),
                size = Size(size.width, k), blendMode = BlendMode.DstIn,
            )
            if (s.value < s.maxValue) drawRect(
                Brush.verticalGradient(listOf(Color.Black, Color.Transparent), size.height - k, size.height),
                topLeft = Offset(0f, size.height - k), size = Size(size.width, k), blendMode = BlendMode.DstIn,
            )
        }

@Composable
internal fun StrefaKarta(
    strefa: StrefySchowka.Strefa,
    tytul: String,
    ikona: String,
    cel: Boolean,
    modifier: Modifier,
    pola: MutableMap<StrefySchowka.Strefa, StrefySchowka.Pole>,
    info: () -> Unit,
    prawa: @Composable () -> Unit,
    tresc: @Composable ColumnScope.() -> Unit,
) {
    // The target card gets a 2 dp accent border; its icon is tinted with the accent as well.
    val obrys = if (cel) Modifier.border(2.dp, Kawa.akcent, Wzor.karta) else Modifier
    // Naglowek nad przewijana trescia; krawedzie tresci gasna.
    Column(
        modifier
            // Granice karty w ukladzie korzenia trafiaja do pola.
            .onGloballyPositioned { wsp ->
                val r = wsp.boundsInRoot()
                // The entry is overwritten on every positioning pass, so the map holds the latest
                // bounds. A zone has no entry until its card has been laid out once.
                pola[strefa] = StrefySchowka.Pole(r.left, r.top, r.right, r.bottom)
            }
            .background(Kawa.karta, Wzor.karta)
            .kosteczka(Kawa.karta, Wzor.karta)
            .then(obrys).padding(start = 10.dp, top = 4.dp, end = 8.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Ik(ikona, if (cel) Kawa.akcent else Kawa.tekst, rozmiar = 20.dp)
            Text(tytul, color = Kawa.tekst, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            IkonaInfo { info() }
            // The weighted Box takes the free width, pushing prawa to the right end of the header.
            Box(Modifier.weight(1f))
            prawa()
        }
        val s = rememberScrollState()
        // weight(1f) gives the content the height left below the header. The same scroll state
        // drives both the fading edges and the scrolling.
        Column(
            gasnieNaKrawedzi(Modifier.fillMaxWidth().weight(1f), s).verticalScroll(s),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = tresc,
        )
    }
}
