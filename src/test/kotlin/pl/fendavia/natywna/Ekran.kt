package pl.fendavia.natywna

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The host's hands and eyes on a Compose screen under Robolectric (ui-test-junit4 is not served
 * here): lets time pass on the main looper while the app's own threads work, finds a node by the
 * text it shows, taps it through its click action, and writes the window as a PNG.
 */
class Ekran(val akt: ComponentActivity) {

    /** Czas płynie: główny wątek w krokach po 20 ms, wątki tła naprawdę, tyle samo. */
    fun czekaj(ms: Long = 300) {
        var zostalo = ms
        while (zostalo > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            zostalo -= 20
        }
    }

    /** Czeka, aż warunek się spełni (najwyżej ms). */
    fun az(ms: Long = 5000, warunek: () -> Boolean): Boolean {
        var zostalo = ms
        while (zostalo > 0) {
            if (warunek()) return true
            czekaj(100); zostalo -= 100
        }
        return warunek()
    }

    private fun korzenie(v: View): List<ViewRootForTest> =
        if (v is ViewRootForTest) listOf(v)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { korzenie(v.getChildAt(it)) } else emptyList()

    private fun wezly(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { wezly(it) }

    /** Wszystkie teksty widoczne na ekranie (w kolejności drzewa). */
    fun teksty(): List<String> = korzenie(akt.window.decorView).flatMap { wezly(it.semanticsOwner.rootSemanticsNode) }
        .flatMap { n -> (n.config.getOrElseNullable(SemanticsProperties.Text) { null } ?: emptyList()).map { it.text } }

    fun widac(tekst: String): Boolean = teksty().any { it.contains(tekst) }

    private fun pokazuje(n: SemanticsNode, tekst: String): Boolean {
        val t = n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text } ?: emptyList()
        val o = n.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null } ?: emptyList()
        return (t + o).any { it.contains(tekst) }
    }

    /**
     * Stuka w pierwszy węzeł, który pokazuje ten tekst (albo ma go w opisie): przez akcję kliknięcia,
     * a gdy węzeł jej nie ma (własne gesty), palcem w jego środek.
     */
    fun stuknij(tekst: String) {
        val wszystkie = korzenie(akt.window.decorView).flatMap { wezly(it.semanticsOwner.rootSemanticsNode) }
        val wezel = wszystkie.firstOrNull { n -> n.config.contains(SemanticsActions.OnClick) && pokazuje(n, tekst) }
        if (wezel != null) wezel.config[SemanticsActions.OnClick].action!!.invoke()
        else {
            val n = wszystkie.firstOrNull { pokazuje(it, tekst) } ?: throw AssertionError("Nie ma na ekranie „$tekst”; jest: ${teksty()}")
            val srodek = n.boundsInWindow.center
            palec(MotionEvent.ACTION_DOWN, srodek.x, srodek.y)
            czekaj(60)
            palec(MotionEvent.ACTION_UP, srodek.x, srodek.y)
        }
        czekaj()
    }

    private fun palec(akcja: Int, x: Float, y: Float) {
        val t = android.os.SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(t, t, akcja, x, y, 0)
        akt.window.decorView.dispatchTouchEvent(e)
        e.recycle()
    }

    /** Wpisuje tekst w pole z tą etykietą, jak klawiatura telefonu (akcja SetText). */
    fun wpisz(etykieta: String, tekst: String) {
        val pole = korzenie(akt.window.decorView).flatMap { wezly(it.semanticsOwner.rootSemanticsNode) }.firstOrNull { n ->
            val t = n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text } ?: emptyList()
            n.config.contains(SemanticsActions.SetText) && t.any { it.contains(etykieta) }
        } ?: throw AssertionError("Nie ma pola „$etykieta”; jest: ${teksty()}")
        pole.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(tekst))
        czekaj()
    }

    /** Zrzut okna do pliku PNG. */
    fun zrzut(plik: File) {
        val v = akt.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        plik.parentFile?.mkdirs()
        plik.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Start appki, jak z ikony: Glowna z intencją startową; z [agent] — z hakiem testów wskazującym go. */
fun uruchomGlowna(agent: pl.fendavia.stubs.AgentKomputera? = null): Ekran {
    // Klatki tylko wtedy, gdy czas płynie (czekaj), co 16 ms, jak na ekranie; bez tego animacje bez końca
    // same przesuwają zegar i czekanie nie wraca.
    org.robolectric.shadows.ShadowChoreographer.setPaused(true)
    org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), Glowna::class.java)
        .setAction(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER)
    if (agent != null) intent.putExtra("testKomputer", agent.adres).putExtra("testNazwa", agent.nazwa)
    val ekran = Ekran(org.robolectric.Robolectric.buildActivity(Glowna::class.java, intent).setup().get())
    ekran.az { Pilot.gotowy }
    ekran.czekaj()
    return ekran
}

/**
 * Start jak u kogoś, kto już przeszedł konfigurację: Glowna, potem logowanie adresem i PIN-em
 * komputera (to, co robi przycisk „Connect”); wraca, gdy widać pilota.
 */
fun zalogowanaGlowna(agent: pl.fendavia.stubs.AgentKomputera): Ekran {
    org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("opcje", 0).edit()
        .putBoolean("konfigStart2", true).putBoolean("konfigRosnie", true).commit()
    val e = uruchomGlowna(agent)
    Pilot.zaloguj(agent.adres, agent.pin)
    if (!e.az(10_000) { Pilot.zalogowany }) throw AssertionError("Nie zalogowano: ${Pilot.komunikat}")
    e.czekaj(500)
    return e
}

/** Klawisz z boku telefonu (np. głośność): wciśnięcie i puszczenie, jak palcem. */
fun Ekran.klawisz(kod: Int) {
    akt.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, kod))
    akt.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, kod))
    czekaj()
}

/** Stuknięcie palcem w punkt okna podany ułamkiem szerokości i wysokości (miejsce bez napisu). */
fun Ekran.stuknijW(x: Float, y: Float) {
    val v = akt.window.decorView
    val t = android.os.SystemClock.uptimeMillis()
    for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val e = MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), a, v.width * x, v.height * y, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
        czekaj(60)
    }
    czekaj()
}

