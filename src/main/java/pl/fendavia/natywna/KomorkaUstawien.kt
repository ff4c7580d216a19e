/*
 * Renders a plus icon with an optional caption, and a settings tile whose home icon shows the
 * connection state. Icon sizes depend on the tile shape in Opcje, the caption setting and
 * LocalMalaKostka, which defaults to false unless a provider sets it.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import pl.fendavia.lacze.Droga

// Plus z opcjonalnym podpisem „Dodaj” pod spodem.
@Composable
internal fun PlusZPodpisem(kolor: Color, napis: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        val mala = LocalMalaKostka.current
        // The small cube overrides the caption: a small cube gets 18dp even with a caption,
        // otherwise it is 20dp with a caption and 24dp without.
        Ik("plus", kolor, rozmiar = if (mala) 18.dp else if (napis) 20.dp else 24.dp)
        if (napis) Napis(tr("Dodaj", "Add"), kolor, 1, 12f)
    }
}

// Kafel ustawień; kolor na ikonie domu pokazuje stan połączenia.
@Composable
internal fun KomorkaUstawien(modifier: Modifier) {
    // Only this exact status string counts as connected; any other value colours the icon with
    // Kawa.blad.
    val dobrze = Pilot.polaczenie == "Połączono"
    // Home icon size follows the shape, e.g. a plain tile with captions on and a normal cube gets
    // 22dp; the boolean marks the TUNEL route.
    Kafel(
        Kawa.kartaMocna,
        Color.Transparent,
        false,
        modifier.pointerInput(Unit, PrzyciskiKomorkaUstawien),
        // podpis tylko dla pasków i zwykłych kafli, gdy napisy są włączone
        if ((Opcje.ksztalt == "pasek" || Opcje.ksztalt == "zwykly") && Opcje.zNapisem)
            tr("Ustawienia", "Settings") else null,
        Kawa.tekst
    ) { kolor ->
        IkonaDomu(
            kolor,
            when (Opcje.ksztalt) {
                "wiersz" -> 21.dp
                "pasek", "kolko" -> 24.dp
                else -> if (LocalMalaKostka.current) 20.dp else if (Opcje.zNapisem) 22.dp else 25.dp
            },
            Pilot.droga == Droga.TUNEL,
            if (dobrze) Kawa.ok else Kawa.blad
        )
    }
}
