/*
 * Builds the device-selection screen and a few small pieces of composable content used elsewhere.
 * The main lambda fills a height-aware scrolling column with three parts: an empty spacer, a
 * header, and a set of device tiles. Each tile's callback either calls a `Startowy` method or sets
 * its `gry` flag. A `Dymek` overlay is drawn on top of everything. The other lambdas draw a flow
 * of game badges taken from `GRY_GOSCIA` and a back-arrow icon.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsEkranWyboru {

    /**
     * Reads `maxHeight` from the constraints scope. Applying `heightIn(min = maxHeight)` after
     * `verticalScroll` makes the column at least one screen tall, so `SpaceBetween` can spread its
     * children over the screen while taller content still scrolls. For example, a 600dp-high area
     * is under 640dp, so `kompaktowy` is true.
     */
    internal val trescEkranu: @Composable BoxWithConstraintsScope.() -> Unit = {
        val wysokosc = maxHeight
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Low screens hide the logo and tighten the spacing
            val kompaktowy = wysokosc < 640.dp
            // This zero-size box is the first of three children. With `SpaceBetween` it takes the
            // top slot, which leaves the header in the middle and the tiles at the bottom.
            Box(Modifier.size(0.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The logo appears only when the available height is 640dp or more, and the
                // title's top padding drops to zero when it is hidden.
                if (!kompaktowy) {
                    Image(
                        painterResource(R.drawable.logo_kafel),
                        "BoberRemote",
                        Modifier.size(88.dp)
                    )
                }
                Text(
                    tr("Czym sterujesz?", "What do you want to control?"),
                    modifier = Modifier.padding(top = if (kompaktowy) 0.dp else 18.dp),
                    color = Kawa.tekst,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            Column(
                modifier = Modifier
                    .padding(top = if (kompaktowy) 16.dp else 28.dp)
                    .widthIn(max = 480.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The tiles take an icon key, a title, a description, a flag, and a position index
                // from 0 to 4. Only the computer tile passes true. Wrapping each callback in
                // `remember` keeps the same lambda instance across recompositions.
                KafelUrzadzenia(
                    "monitor",
                    tr("Komputer", "Computer"),
                    opisKomputera(),
                    true,
                    0,
                    remember { { Startowy.komputer() } }
                )
                KafelUrzadzenia(
                    "tv",
                    tr("Telewizor", "TV"),
                    opisTelewizora(),
                    false,
                    1,
                    remember { { Startowy.telewizor() } }
                )
                KafelUrzadzenia(
                    "projector",
                    tr("Rzutnik", "Projector"),
                    opisRzutnika(),
                    false,
                    2,
                    remember { { Startowy.rzutnik() } }
                )
                // Unlike the other tiles, this callback sets the `Startowy.gry` flag rather than
                // calling a method.
                KafelUrzadzenia(
                    "gamepad-2",
                    tr("Gry", "Games"),
                    tr("Zagraj w gry na ekranie swojego komputera", "Play games on your computer screen"),
                    false,
                    3,
                    remember { { Startowy.gry = true } }
                )
                val context = LocalContext.current
                // The Skoda tile is added only when `Skoda.jest` returns true. Its callback is
                // keyed on `context`, so it is rebuilt if the context changes.
                if (Skoda.jest(context)) {
                    KafelUrzadzenia(
                        "audio-lines",
                        "Skoda",
                        tr("Pogadaj w aucie", "Talk in the car"),
                        false,
                        4,
                        remember(context) { { Skoda.otworz(context) } }
                    )
                }
                // An empty `Tv.samInfo` shows nothing, and any other value appears as centred
                // warning text below the tiles.
                if (Tv.samInfo.isNotEmpty()) {
                    Text(
                        Tv.samInfo,
                        modifier = Modifier.fillMaxWidth(),
                        color = Kawa.ostrzezenie,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        Dymek(Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
    }

    internal val znaczkiGier: @Composable FlowRowScope.() -> Unit = {
        for ((klucz, nazwa) in GRY_GOSCIA) {
            // `nazwa` is called here, so each entry of `GRY_GOSCIA` holds a function, and the name
            // is produced on every composition.
            ZnaczekGry(klucz, nazwa())
        }
    }

    internal val ikonaWroc: @Composable () -> Unit = {
        Ikony.ik("chevron-left")?.let {
            Icon(it, tr("Wr\u00f3\u0107", "Back"), Modifier.size(28.dp), tint = Kawa.tekst)
        }
    }

    internal val ikonaWrocDruga: @Composable () -> Unit = {
        Ikony.ik("chevron-left")?.let {
            Icon(it, tr("Wr\u00f3\u0107", "Back"), Modifier.size(28.dp), tint = Kawa.tekst)
        }
    }
}
