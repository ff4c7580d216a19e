/*
 * Draws a weather tile for the pad and a settings field that picks the tile's city. Stroke icons
 * are built from path strings on first request and kept in a shared map, except the sun code,
 * which comes from Ikony. The tile reads the data, message and loading flag from PogodaStan and
 * starts a refresh whenever the city read from Opcje.miastoPogody changes. The settings field
 * writes that same option and saves it, so the field and the tile are linked only through Opcje.
 * kafelNadPadem supplies the tile's background, shape and the border shown while it is being
 * rearranged.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Kontury ikon pogody (pathData w siatce 24×24), po kodzie ikony. Ikony „slonce” tu nie ma —
 * bierze `sun` z `Ikony`.
 */
private val IKONY_POGODY: Map<String, Array<String>> = mapOf(
    "chmura"  to arrayOf(
        "M17.5 19H9a7 7 0 1 1 6.71-9h1.79a4.5 4.5 0 1 1 0 9Z",
    ),
    "deszcz"  to arrayOf(
        "M4 14.899A7 7 0 1 1 15.71 8h1.79a4.5 4.5 0 0 1 2.5 8.242",
        "M16 14v6",
        "M8 14v6",
        "M12 16v6",
    ),
    "snieg"   to arrayOf(
        "m10 20-1.25-2.5L6 18",
        "M10 4 8.75 6.5 6 6",
        "m14 20 1.25-2.5L18 18",
        "m14 4 1.25 2.5L18 6",
        "m17 21-3-6h-4",
        "m17 3-3 6 1.5 3",
        "M2 12h6.5L10 9",
        "m20 10-1.5 2 1.5 2",
        "M22 12h-6.5L14 15",
        "m4 10 1.5 2L4 14",
        "m7 21 3-6-1.5-3",
        "m7 3 3 6h4",
    ),
    "burza"   to arrayOf(
        "M6 16.326A7 7 0 1 1 15.71 8h1.79a4.5 4.5 0 0 1 .5 8.973",
        "m13 12-3 5h4l-3 5",
    ),
    "mgla"    to arrayOf(
        "M4 14.899A7 7 0 1 1 15.71 8h1.79a4.5 4.5 0 0 1 2.5 8.242",
        "M16 17H7",
        "M17 21H9",
    ),
)

/** Bufor zbudowanych wektorów — każda ikona budowana raz, przy pierwszym użyciu. */
private val WEKTORY_POGODY = HashMap<String, ImageVector>()

/** Wektor ikony pogody (obrys grubości 2, zaokrąglone końce); null dla nieznanego kodu. */
private fun wektorPogody(ikona: String): ImageVector? {
    // The sun code is answered before the cache lookup, so it is never stored in WEKTORY_POGODY.
    if (ikona == "slonce") return Ikony.ik("sun")
    // On a cache hit the stored vector is returned as is; on a miss the run block builds the
    // vector, stores it and returns it.
    return WEKTORY_POGODY[ikona] ?: run {
        // An unknown code returns null from the whole function and nothing is cached, so it is
        // looked up again on every call.
        val ścieżki = IKONY_POGODY[ikona] ?: return null
        // The 24 dp default size matches the 24×24 viewport, so one path unit maps to one dp
        // before the tile resizes the icon.
        val b = ImageVector.Builder(ikona, 24.dp, 24.dp, 24f, 24f)
        for (pd in ścieżki) {
            // Each string becomes its own path with a stroke and no fill, so the snow icon is
            // drawn as twelve separate open strokes. The black stroke is recoloured later by the
            // tint that Icon applies.
            b.addPath(
                pathData = PathParser().parsePathString(pd).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        // The vector is stored only after it is fully built, so a second request for the same
        // code, such as "deszcz", returns the same instance.
        b.build().also { WEKTORY_POGODY[ikona] = it }
    }
}

/** Stopnie zaokrąglone do całości ("28°"). */
private fun stopnie(x: Double) = "${x.roundToInt()}°"

/**
 * Tło i kształt kafla na padzie; bez podanego tła bierze neutralny kolor karty. Gdy kafel
 * jest przestawiany, dostaje obramowanie w kolorze akcentu.
 */
@Composable
fun Modifier.kafelNadPadem(przestawiany: Boolean, tlo: Color? = null): Modifier {
    // One shape object is shared by the background and the border, so the outline follows the same
    // corners.
    val shape = Wzor.przycisk(56.dp)
    // Kawa.kartaMocna.neutralnie() is used only when tlo is null. That same null test is also
    // passed to kosteczka as its third argument.
    val neutralne = tlo ?: Kawa.kartaMocna.neutralnie()
    return this
        .kosteczka(neutralne, shape, tlo == null)
        .then(if (przestawiany) Modifier.border(2.dp, Kawa.akcent, shape) else Modifier)
}

/**
 * Kafel „Pogoda” na padzie. Odświeża dane przy zmianie miasta pogody. Bez danych pokazuje
 * stan (ładowanie / błąd / nazwa kafla), z danymi — ikonę, temperaturę, miasto z opisem
 * lub komunikatem oraz po prawej min/max i wiatr.
 */
@Composable
fun KafelPogody(modifier: Modifier, przestawiany: Boolean) {
    // The city is read outside the effect so that it can key LaunchedEffect; a new value cancels
    // the running block and starts a new one.
    val miasto = Opcje.miastoPogody
    LaunchedEffect(miasto) {
        // Runs on the first composition and again after each change of city.
        PogodaStan.odswiez(false)
    }
    // The three state values are read once into locals, so both layout branches below work from
    // the same values during this composition.
    val d = PogodaStan.dane
    val msg = PogodaStan.komunikat
    val laduje = PogodaStan.laduje
    Box(
        modifier = modifier.kafelNadPadem(przestawiany),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no data, only a status line is shown, whatever the message says.
        if (d == null) {
            // Bez danych: ikona i stan; przy komunikacie błędu tekst w kolorze błędu.
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ik(
                    "cloud-sun",
                    Kawa.tekstCichy,
                    rozmiar = 20.dp,
                )
                // Loading takes priority over the message. For example, if laduje is true and msg
                // is "timeout", the text is "Pobieram…" in the quiet colour, because the colour
                // test also requires !laduje.
                Text(
                    text = if (laduje) tr("Pobieram…", "Loading…")
                    else if (msg.isNotEmpty()) tr("Brak pogody", "No weather")
                    else tr("Pogoda", "Weather"),
                    color = if (msg.isNotEmpty() && !laduje) Kawa.blad else Kawa.tekstCichy,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        } else {
            // Z danymi: ikona, temperatura, kolumna miasta i opisu (albo komunikatu błędu),
            // po prawej min/max i wiatr.
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For an unknown icon code the icon is left out, and the row then starts with the
                // temperature.
                wektorPogody(d.ikona)?.let {
                    Icon(
                        imageVector = it,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Kawa.akcent,
                    )
                }
                // stopnie rounds half up: 27.5 gives "28°" and -2.6 gives "-3°".
                Text(
                    text = stopnie(d.temp),
                    color = Kawa.tekst,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                    maxLines = 1,
                )
                // weight(1f) gives this column all the width left after the icon, the temperature
                // and the right-hand column. Long city names are therefore cut with an ellipsis
                // instead of pushing min/max out of the tile.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = d.miasto,
                        color = Kawa.tekst,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The message replaces the description only when nothing is loading. During a
                    // refresh the text "Odświeżam…" is shown even if an older message is still
                    // set.
                    if (msg.isNotEmpty() && !laduje) {
                        Text(
                            text = msg,
                            color = Kawa.blad,
                            fontSize = 11.sp,
                            lineHeight = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    } else {
                        // The data stays on screen while a refresh runs; only this line shows that
                        // a refresh is in progress.
                        Text(
                            text = if (laduje) tr("Odświeżam…", "Refreshing…") else d.opis,
                            color = Kawa.tekstCichy,
                            fontSize = 11.sp,
                            lineHeight = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                // This column has no weight, so it is measured to its own content before the
                // weighted column takes what is left.
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {
                    // For example, a min of 12.4 and a max of 19.5 are shown as "12° / 20°".
                    Text(
                        text = "${stopnie(d.min)} / ${stopnie(d.max)}",
                        color = Kawa.tekst,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 13.sp,
                        maxLines = 1,
                    )
                    // The value is shown with a km/h suffix and no unit conversion. For example,
                    // 14.6 is shown as "15 km/h".
                    Text(
                        text = "${d.wiatrKmh.roundToInt()} km/h",
                        color = Kawa.tekstCichy,
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Pole „Miasto pogody” w ustawieniach. Niepusta, przycięta wartość trafia do
 * `Opcje.miastoPogody` i jest zapisywana.
 */
@Composable
fun PoleMiastaPogody() {
    // The typed text is kept across recompositions, including blank input that the option never
    // receives. It is seeded from the option only once, so later outside changes to
    // Opcje.miastoPogody are not shown while this field stays composed.
    val miasto = remember { mutableStateOf(Opcje.miastoPogody) }
    Text(
        text = tr("Miasto pogody (kafel „Pogoda”)", "Weather city (the “Weather” tile)"),
        color = Kawa.tekst,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // Every edit is filtered and then saved straight away. Characters below 0x20, such as newline
    // or tab, are removed before the 60-character cut. For example, "  Kraków\n" stays as "
    // Kraków" in the field, while the option receives "Kraków". Clearing the field leaves the
    // option at its last non-empty value.
    OutlinedTextField(
        value = miasto.value,
        onValueChange = {
            // Bez znaków sterujących, najwyżej 60 znaków.
            val czysty = it.filter { c -> c.code >= 0x20 }.take(60)
            miasto.value = czysty
            czysty.trim().takeIf { t -> t.isNotEmpty() }?.let { t ->
                Opcje.miastoPogody = t; Opcje.zapisz("miastoPogody", t)
            }
        },
        placeholder = { Text(tr("Miasto", "City")) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
