/*
 * Two private settings composables: a city field for the weather tile and a media section. Each
 * change sets the in-memory field on Opcje first, then calls Opcje.zapisz with a key matching the
 * field name. The pad-position picker calls MediaStan.zamienPad only when the chosen value differs
 * from MediaStan.padGora, so choosing the current option does nothing.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PoleMiasta() {
    // The remembered state takes Opcje.miastoPogody only on first composition, so later changes to
    // it elsewhere don't refresh the field.
    var miasto by remember { mutableStateOf(Opcje.miastoPogody) }

    // Usuwa znaki sterujące, przycina do 60 znaków; zapisuje tylko niepuste miasto.
    fun zapisz(v: String) {
        val czysty = v.filter { it.code >= 32 }.take(60)
        // The field keeps untrimmed text so a space typed between words survives; "Nowy " stays
        // visible while "Nowy" is stored.
        miasto = czysty

        val nazwa = czysty.trim()
        // Deleting everything leaves the previously stored city in Opcje untouched.
        if (nazwa.isNotEmpty()) {
            Opcje.miastoPogody = nazwa
            Opcje.zapisz("miastoPogody", nazwa)
        }
    }

    TytulZInfo(
        tr("Twoje miasto", "Your city"),
        Info(
            tr(
                "Miasto do kafla „Pogoda” nad padem, np. Kraków.",
                "The city for the “Weather” tile, e.g. London.",
            ),
            ikona = "cloud-sun",
        ),
        Modifier.padding(top = 4.dp),
    )

    // Edits arrive one character at a time and rebuild the whole text from current state: "Kra"
    // plus "k" gives "Krak", and deleting gives "Kra" again.
    PoleUst(
        "miasto",
        miasto,
        "",
        "Warszawa",
        pisz = { zapisz(miasto + it) },
        kasuj = { zapisz(miasto.dropLast(1)) },
    )
}

@Composable
internal fun SekcjaMediow() {
    // True only when Pilot.profil equals "prosty", which hides the advanced block.
    val profilInt = Pilot.profil == "prosty"

    UstSerwisy()

    // Like the city, the toggle updates Opcje and persists under the key "kolorySerwisow".
    OpcjaWl(
        nazwa = tr("Kolory serwisów", "Service colors"),
        wl = Opcje.kolorySerwisow,
        info = Info(
            tr(
                "Włączone: w Media jasne albo ciemne tło i kolor serwisu (YouTube czerwony, Spotify zielony). Wyłączone: zostaje Twój kolor.",
                "On: Media gets a light or dark background and the service color. Off: your color stays.",
            ),
            ikona = "palette",
        ),
        ustaw = {
            Opcje.kolorySerwisow = it
            Opcje.zapisz("kolorySerwisow", it)
        },
    )

    // Gdzie stoją przyciski serwisu: nad padem czy pod nim.
    OpcjaPola(
        nazwa = tr("Przyciski serwisu", "Service buttons"),
        poz = listOf(
            false to tr("Nad padem", "Above"),
            true to tr("Pod padem", "Below"),
        ),
        wartosc = MediaStan.padGora,
        info = Info(
            tr(
                "Płytki serwisu (pauza, przewijanie) stoją nad padem albo pod nim.",
                "Service tiles (pause, seek) sit above or below the pad.",
            ),
            ikona = "layout-grid",
        ),
        ustaw = { daj -> if (daj != MediaStan.padGora) MediaStan.zamienPad() },
    )

    // Zaawansowane opcje tylko poza prostym profilem.
    if (!profilInt) {
        // Shown with an empty content lambda.
        Zaawansowane { }
    }
}
