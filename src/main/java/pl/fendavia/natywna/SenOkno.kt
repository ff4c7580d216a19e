/*
 * Shows a sleep-timer dialog whose content depends on the shared Sen object. When the timer in
 * Sen.stan is off, the dialog lets the user pick a duration, an end action and two options, then
 * sends a "start" request. When the timer is on, it shows a countdown with extend and cancel
 * buttons. Local remembered state holds only the unsent choices, while Sen holds the visibility
 * flag, the last fetched JSON state, its read time and a status message. Wybor draws one option
 * button, which is filled when it is selected.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import org.json.JSONObject
import kotlin.math.min

/**
 * Each pair holds the key sent as "koniec" and its label. As a getter, the list is rebuilt on
 * every access, so the labels follow whatever tr returns at that moment.
 */
private val SEN_KONCE: List<Pair<String, String>>
    get() = listOf("uspij" to tr("Uśpij komputer", "Sleep the computer"),
    "wylacz" to tr("Wyłącz komputer", "Shut down the computer"),
    "nic" to tr("Tylko cisza", "Just quiet"))
/**
 * Duration choices in minutes, laid out three per row, so the six values make two full rows.
 */
private val SEN_MINUTY = listOf(15, 30, 45, 60, 90, 120)

/**
 * Formats seconds as m:ss, or as h:mm:ss from one hour up. For example, 3725 gives m=62 and h=1,
 * so the result is "1:02:05", while 125 gives "2:05".
 */
private fun czas(s: Long): String {
    val m = s / 60
    val h = m / 60
    return if (h > 0) "$h:${"%02d".format(m % 60)}:${"%02d".format(s % 60)}"
    else "$m:${"%02d".format(s % 60)}"
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SenOkno() {
    if (!Sen.okno) return
    // The defaults are 30 minutes, sleep, TV off and fade on. These values are forgotten whenever
    // the early return above skips them, so every opening starts from the defaults again.
    var minuty by remember { mutableStateOf(30) }
    var koniec by remember { mutableStateOf("uspij") }
    var tvWybrane by remember { mutableStateOf(false) }
    var sciszWybrane by remember { mutableStateOf(true) }
    // tik is never used for its value; it is only read below so that each increment forces a
    // recomposition of the countdown.
    var tik by remember { mutableLongStateOf(0L) }

    // Keyed on Unit, so this runs once per opening and is cancelled when the early return removes
    // it on close. It clears any old message, fetches once, then ticks every second and refetches
    // when Sen.odczyt is more than 15000 ms behind the clock.
    LaunchedEffect(Unit) {
        Sen.komunikat = ""; Sen.zly = false
        Sen.pobierz()
        while (true) {
            delay(1000); tik++
            if (System.currentTimeMillis() - Sen.odczyt > 15000) Sen.pobierz()
        }
    }

    val stan = Sen.stan
    // A null state or a missing key counts as false. Before the first fetch, the setup form
    // therefore shows and the TV checkbox stays disabled.
    val wlaczony = stan?.optBoolean("wlaczony") == true
    val tvDostepny = stan?.optBoolean("tv_dostepny") == true

    // Dismissing only clears Sen.okno, which makes the early return above remove the whole dialog.
    Dialog(onDismissRequest = { Sen.okno = false }) {
        Surface(shape = Wyglad.R_DUZY, color = Kawa.karta) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    tr("Tryb snu", "Sleep mode"), color = Kawa.tekst, fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                if (!wlaczony) {
                    Text(
                        tr("Po tym czasie komputer ucichnie i zrobi, co wybierzesz.",
                            "After this time the computer goes quiet and does what you choose."),
                        color = Kawa.tekstCichy, fontSize = 13.sp
                    )

                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        maxItemsInEachRow = 3
                    ) {
                        SEN_MINUTY.forEach { m ->
                            Wybor(
                                napis = tr("$m min", "$m min"),
                                wl = minuty == m,
                                modifier = Modifier.weight(1f),
                                klik = { minuty = m }
                            )
                        }
                    }

                    Text(tr("Na końcu:", "At the end:"), color = Kawa.tekstCichy, fontSize = 13.sp)

                    // The three end choices go two per row, so with weight(1f) the third one fills
                    // its row alone.
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        maxItemsInEachRow = 2
                    ) {
                        SEN_KONCE.forEach { (k, nap) ->
                            Wybor(
                                napis = nap,
                                wl = koniec == k,
                                modifier = Modifier.weight(1f),
                                klik = { koniec = k }
                            )
                        }
                    }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The box shows as ticked only while the TV option is also available, so
                        // an earlier tick is neither shown nor sent once it becomes unavailable.
                        Checkbox(
                            checked = tvWybrane && tvDostepny,
                            onCheckedChange = { tvWybrane = it },
                            enabled = tvDostepny
                        )
                        Text(
                            tr("Uśpij też Mi Boxa", "Sleep the Mi Box too"),
                            color = if (tvDostepny) Kawa.tekst else Kawa.tekstCichy,
                            fontSize = 14.sp
                        )
                    }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = sciszWybrane,
                            onCheckedChange = { sciszWybrane = it })
                        Text(
                            tr("Ściszaj powoli przez ostatnie 2 min",
                                "Fade the sound out over the last 2 min"),
                            color = Kawa.tekst, fontSize = 14.sp
                        )
                    }

                    // A start that would do nothing is refused with an error message instead of
                    // being sent. That happens when the end is "nic", no available TV is chosen
                    // and fading is off. "nic" with fading on is still accepted.
                    Button(
                        onClick = {
                            if (koniec == "nic" && (!tvWybrane || !tvDostepny) && !sciszWybrane) {
                                Sen.komunikat = tr("Wybierz, co ma się stać na końcu",
                                    "Choose what should happen at the end")
                                Sen.zly = true
                            } else {
                                Sen.wyslij(
                                    JSONObject()
                                        .put("akcja", "start")
                                        .put("minuty", minuty)
                                        .put("koniec", koniec)
                                        .put("tv", tvWybrane && tvDostepny)
                                        .put("scisz", sciszWybrane)
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(tr("Włącz", "Turn on")) }

                } else {
                    // A missing or unknown "koniec" falls through to the "just quiet" wording.
                    val akcja = when (stan?.optString("koniec")) {
                        "uspij" -> tr("uśpi się", "will sleep")
                        "wylacz" -> tr("wyłączy się", "will shut down")
                        else -> tr("tylko ucichnie", "will just go quiet")
                    }
                    // The description is built from three parts, with the end action first. For
                    // "wylacz" with tv true and scisz false, it ends with the TV clause followed
                    // by a single period.
                    val opis = tr("Potem komputer $akcja", "Then the computer $akcja") +
                            (if (stan?.optBoolean("tv") == true)
                                tr(", a Mi Box zaśnie", ", and the Mi Box will sleep") else "") +
                            (if (stan?.optBoolean("scisz") == true)
                                ". " + tr("Dźwięk ścisza się przez ostatnie 2 min.",
                                    "The sound fades out over the last 2 min.") else ".")

                    Text(opis, color = Kawa.tekstCichy, fontSize = 13.sp)

                    // odczyt tik sprawia, że licznik odświeża się co sekundę
                    @Suppress("UNUSED_EXPRESSION") tik
                    // Sen.zostalo() is read again on every one-second recomposition and formatted
                    // by czas as seconds.
                    Text(
                        czas(Sen.zostalo()),
                        modifier = Modifier.fillMaxWidth(),
                        color = Kawa.tekst,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )

                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Extending restarts the timer with the remaining time rounded up to whole
                        // minutes, plus 15 and capped at 240. The end action and flags are copied
                        // from the current state, and nothing is sent if there is no state. For
                        // example, 125 s left gives (125+59)/60 = 3, so 18 minutes. 14000 s left
                        // gives 234 + 15 = 249, which is capped to 240.
                        FilledTonalButton(
                            onClick = {
                                val s = Sen.stan ?: return@FilledTonalButton
                                val min = min(240L, (Sen.zostalo() + 59) / 60 + 15)
                                Sen.wyslij(
                                    JSONObject()
                                        .put("akcja", "start")
                                        .put("minuty", min)
                                        .put("koniec", s.optString("koniec"))
                                        .put("tv", s.optBoolean("tv"))
                                        .put("scisz", s.optBoolean("scisz"))
                                )
                            },
                            modifier = Modifier.weight(1f)
                        ) { Text(tr("Wydłuż", "Extend")) }

                        // Cancelling sends only the action name, with no other fields.
                        FilledTonalButton(
                            onClick = {
                                Sen.wyslij(JSONObject().put("akcja", "anuluj"))
                            },
                            modifier = Modifier.weight(1f)
                        ) { Text(tr("Wyłącz", "Turn off")) }
                    }
                }

                // The message shows under either branch and uses the error colour while Sen.zly is
                // set.
                if (Sen.komunikat.isNotEmpty())
                    Text(
                        Sen.komunikat,
                        fontSize = 13.sp,
                        color = if (Sen.zly) Kawa.blad else Kawa.tekstCichy
                    )

                TextButton(
                    onClick = { Sen.okno = false },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(tr("Zamknij", "Close")) }
            }
        }
    }
}

/**
 * Draws a selected option as a filled Button and the others as tonal buttons. Both use the same
 * padding and single-line text, so switching the selection does not change their size. The
 * caller's modifier carries the row weight.
 */
@Composable
private fun Wybor(
    napis: String,
    wl: Boolean,
    modifier: Modifier,
    klik: () -> Unit
) {
    // Smaller padding than the button default leaves more width for labels that never wrap.
    val padding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)
    if (wl) {
        Button(
            onClick = klik,
            modifier = modifier,
            contentPadding = padding
        ) {
            Text(
                napis,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1
            )
        }
    } else {
        FilledTonalButton(
            onClick = klik,
            modifier = modifier,
            contentPadding = padding
        ) {
            Text(
                napis,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
