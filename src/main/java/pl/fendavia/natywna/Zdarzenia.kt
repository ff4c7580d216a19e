/*
 * Long-polls the computer for events on one daemon thread and turns "tekst" and "plik" events into
 * clipboard copies, on-screen messages or notifications, always dispatched to the main thread. The
 * visibility calls share volatile state with that thread: widoczna stores the context and starts
 * the loop, schowana stamps the hide time, and the loop ends once the app has been hidden for
 * longer than PO_SCHOWANIU_MS. The poll carries a session id and a cursor number, so events
 * already handled, or sent before the loop joined a session, are not replayed.
 */
package pl.fendavia.natywna

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import pl.fendavia.lacze.Wynik

// Sluchacz zdarzen z komputera. Dziala, dopoki apke widac, oraz przez
// PO_SCHOWANIU_MS po schowaniu.
object Zdarzenia {
    // Po schowaniu apki nasluch zyje jeszcze tyle, potem konczy sie sam.
    private const val PO_SCHOWANIU_MS = 10 * 60_000L
    private const val KANAL = "z-komputera"
    /**
     * Each kind has one fixed id, so a newer notification of the same kind replaces the earlier
     * one.
     */
    private const val ID_TEKST = 21
    private const val ID_PLIK = 22
    private val glowny = Handler(Looper.getMainLooper())
    /**
     * Accepted session ids are 1 to 16 lowercase hex characters; an empty or any other value is
     * treated as a bad reply.
     */
    private val sesjaWzor = Regex("^[0-9a-f]{1,16}$")

    @Volatile private var widoczna = false
    @Volatile private var schowanaOd = 0L
    @Volatile private var watek: Thread? = null
    /**
     * Application context, not the activity, so this object does not hold an activity; until
     * widoczna runs it is null and events are dropped.
     */
    private var ctx: Context? = null

    fun widoczna(c: Context) {
        ctx = c.applicationContext
        widoczna = true
        uruchom()
        SchowekWspolny.naWierzchu(c)
    }

    fun schowana() {
        widoczna = false
        // elapsedRealtime is monotonic and unaffected by wall-clock changes, which keeps the grace
        // period measurable.
        schowanaOd = SystemClock.elapsedRealtime()
        SchowekWspolny.wTle()
    }

    /**
     * Example: hidden at 1,000,000 ms, the loop keeps running until elapsedRealtime reaches
     * 1,600,000.
     */
    private fun dziala(): Boolean =
        widoczna || SystemClock.elapsedRealtime() - schowanaOd < PO_SCHOWANIU_MS

    /**
     * Synchronized so two quick visibility calls cannot both see no live thread and start two
     * loops; a loop that already ended after the grace period is replaced by a fresh one.
     */
    @Synchronized
    private fun uruchom() {
        if (watek?.isAlive == true) return
        watek = Thread({ petla() }, "pilot-zdarzenia").apply {
            isDaemon = true
            start()
        }
    }

    private fun petla() {
        var sesja = ""
        // An empty session and cursor -1 mean nothing is known yet; they are sent as sesja= and
        // od=-1 on the first pass.
        var kursor = -1
        while (dziala()) {
            if (!Pilot.zalogowany) {
                // While logged out the loop rechecks every 3 s, still ending through dziala() once
                // the grace period runs out.
                Thread.sleep(3000)
                continue
            }
            // Pierwsze zapytanie bez czekania: ustala tylko sesje i numer.
            val q = if (kursor < 0) 0 else 1
            when (val w = Pilot.apiTutaj(
                "GET", "/api/zdarzenia?sesja=$sesja&od=$kursor&czekaj=$q",
                limitMs = 35_000L,
            )) {
                is Wynik.Ok -> {
                    val j = w.json
                    val gdzie = j?.optString("sesja", "") ?: ""
                    val nr = j?.optInt("nr", -1) ?: -1
                    if (!sesjaWzor.matches(gdzie) || nr < 0) {
                        // Zla odpowiedz: nie odpytujemy w ciasnej petli.
                        Thread.sleep(5000)
                        continue
                    }
                    if (gdzie != sesja || kursor < 0) {
                        // Nowa sesja albo pierwsze zapytanie: start od biezacego
                        // numeru, starych zdarzen nie odgrywamy.
                        sesja = gdzie
                        kursor = nr
                        continue
                    }
                    val lista = j?.optJSONArray("zdarzenia")
                    val n = lista?.length() ?: 0
                    for (i in 0 until n) {
                        val z = lista!!.optJSONObject(i) ?: continue
                        // Events at or below the cursor were handled already; with kursor 7,
                        // events numbered 5 to 9 deliver only 8 and 9.
                        if (z.optInt("nr") <= kursor) continue
                        // Empty text or names are skipped, and payloads are cut to 20,000
                        // characters for text and 120 for file names before leaving this thread.
                        when (z.optString("rodzaj")) {
                            "tekst" -> z.optString("tekst").takeIf { it.isNotEmpty() }
                                ?.let { naGlownym { tekst(it.take(20_000)) } }
                            "plik" -> z.optString("nazwa").takeIf { it.isNotEmpty() }
                                ?.let { naGlownym { plik(it.take(120)) } }
                        }
                    }
                    // The cursor never moves backwards, so a reply carrying a lower nr in the same
                    // session cannot make events repeat.
                    kursor = maxOf(kursor, nr)
                }
                is Wynik.Blad ->
                    if (w.kod == 404 || w.kod == 405) Thread.sleep(60_000)
                    else Thread.sleep(5000)
                else -> Thread.sleep(5000)
            }
        }
    }

    /**
     * If the copy throws, a failure message is shown only while visible; on success it vibrates,
     * then shows a message when visible or posts a notification when hidden.
     */
    private fun tekst(t: String) {
        val c = ctx ?: return
        try {
            Sterowanie.naTelefon(t)
        } catch (_: Exception) {
            if (widoczna)
                Sterowanie.pokaz(tr("Nie udało się skopiować tekstu z komputera",
                    "Couldn't copy the text from the computer"), true)
            return
        }
        Sterowanie.wibruj(15)
        if (widoczna)
            Sterowanie.pokaz(tr("Skopiowano tekst z komputera", "Text copied from the computer"),
                false, 2500)
        else powiadom(c, ID_TEKST, tr("Tekst z komputera", "Text from the computer"),
            tr("Jest w schowku telefonu, możesz go wkleić", "It's on the phone's clipboard, ready to paste"))
    }

    /**
     * Visible with Opcje.synchro: the name goes to Pliki.samoJesliMaly and its ok flag picks the
     * message; visible otherwise: message only; hidden: a notification whose text is the file
     * name.
     */
    private fun plik(nazwa: String) {
        val c = ctx ?: return
        Sterowanie.wibruj(15)
        // Z wlaczona synchronizacja probujemy od razu przeniesc plik na telefon.
        if (widoczna && Opcje.synchro) {
            Pliki.samoJesliMaly(nazwa) { ok ->
                Sterowanie.pokaz(
                    if (ok) tr("Plik z komputera → telefon: $nazwa",
                        "File from the computer → phone: $nazwa")
                    else tr("Nowy plik z komputera: $nazwa (Pliki w wachlarzu zrzutu)",
                        "New file from the computer: $nazwa (Files in the screenshot fan)"),
                    false, 4000)
            }
        } else if (widoczna)
            Sterowanie.pokaz(tr("Nowy plik z komputera: $nazwa (Pliki w wachlarzu zrzutu)",
                "New file from the computer: $nazwa (Files in the screenshot fan)"), false, 4000)
        else powiadom(c, ID_PLIK, tr("Nowy plik z komputera", "New file from the computer"), nazwa)
    }

    /**
     * Posting to the main looper keeps clipboard and UI calls off the polling thread.
     */
    private fun naGlownym(co: () -> Unit) { glowny.post { co() } }

    private fun powiadom(c: Context, id: Int, tytul: String, tresc: String) {
        if (!Powiadomienie.mozna(c)) return
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists only updates its name and description, so
        // calling this on every notification keeps the channel present.
        nm.createNotificationChannel(NotificationChannel(KANAL,
            tr("Z komputera", "From the computer"), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = tr("Tekst i pliki wysłane z komputera na telefon",
                "Text and files sent from the computer to the phone")
        })
        // Request code id + 100 gives one PendingIntent per kind (121 for text, 122 for files);
        // UPDATE_CURRENT refreshes it, and SINGLE_TOP reuses Glowna if it is already on top.
        val wejscie = PendingIntent.getActivity(c, id + 100,
            Intent(c, Glowna::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(c, KANAL)
            .setSmallIcon(R.drawable.ic_powiadomienie)
            .setContentTitle(tytul)
            .setContentText(tresc)
            .setContentIntent(wejscie)
            .setAutoCancel(true)
            .setVisibility(0) // prywatne na ekranie blokady
            .build()
        try {
            nm.notify(id, n)
        } catch (_: SecurityException) {
            // Uprawnienie cofniete po sprawdzeniu: powiadomienie przepada.
        }
    }
}
