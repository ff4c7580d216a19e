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
            // Od drugiego testu klasy Robolectric nie zawsze woła przebieg okna po zmianie układu
            // w Compose; układ robi się tak, jak w testach samego Compose.
            korzenie(akt.window.decorView).forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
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
    obudzCompose()
    val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), Glowna::class.java)
        .setAction(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER)
    if (agent != null) intent.putExtra("testKomputer", agent.adres).putExtra("testNazwa", agent.nazwa)
    // Okno z poprzedniego testu klasy dalej by rysowało i słuchało wspólnego stanu appki: zamyka się je.
    poprzednia?.let { runCatching { it.pause().stop().destroy() } }
    poprzednia = org.robolectric.Robolectric.buildActivity(Glowna::class.java, intent).setup()
    val ekran = Ekran(poprzednia!!.get())
    ekran.az { Pilot.gotowy }
    ekran.czekaj()
    return ekran
}

private var poprzednia: org.robolectric.android.controller.ActivityController<Glowna>? = null

/**
 * Robolectric czyści kolejkę głównego wątku między testami klasy, a dyspozytor Compose (jeden na cały
 * proces) dalej myśli, że jego wywołanie czeka w kolejce, i nic już nie przerysowuje. Zdejmuje te znaczniki.
 */
private fun obudzCompose() {
    val d = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]
        as androidx.compose.ui.platform.AndroidUiDispatcher
    for (pole in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
        d.javaClass.getDeclaredField(pole).apply { isAccessible = true }.setBoolean(d, false)
    d.dispatch(kotlin.coroutines.EmptyCoroutineContext, Runnable {})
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
    // Po wcześniejszym teście klasy zalogowany już jest true; czeka się na koniec tego logowania.
    if (!e.az(10_000) { !Pilot.trwa && Pilot.zalogowany }) throw AssertionError("Nie zalogowano: ${Pilot.komunikat}")
    e.czekaj(500)
    return e
}
/**
 * Gest palcami w punktach okna (px): kładzie je po kolei w [od], po [przed] ms przesuwa w [ms] ms
 * do [dokad] (tyle samo punktów), podnosi je od ostatniego. Stuknięcie: same [od].
 */
fun Ekran.gest(od: List<Pair<Float, Float>>, dokad: List<Pair<Float, Float>> = od, ms: Long = 60, przed: Long = 0) {
    val v = akt.window.decorView
    val start = android.os.SystemClock.uptimeMillis()
    fun wyslij(akcja: Int, n: Int, pkt: List<Pair<Float, Float>>) {
        val wl = Array(n) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val wsp = Array(n) { i -> MotionEvent.PointerCoords().apply { x = pkt[i].first; y = pkt[i].second; pressure = 1f; size = 1f } }
        val e = MotionEvent.obtain(start, android.os.SystemClock.uptimeMillis(), akcja, n, wl, wsp, 0, 0, 1f, 1f, 0, 0,
            android.view.InputDevice.SOURCE_TOUCHSCREEN, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
    }
    val n = od.size
    for (i in 0 until n) wyslij(if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_POINTER_DOWN or (i shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), i + 1, od)
    if (przed > 0) czekaj(przed)
    val kroki = maxOf(1L, ms / 20).toInt()
    for (k in 1..kroki) {
        czekaj(20)
        val f = k.toFloat() / kroki
        wyslij(MotionEvent.ACTION_MOVE, n, od.indices.map { i -> (od[i].first + (dokad[i].first - od[i].first) * f) to (od[i].second + (dokad[i].second - od[i].second) * f) })
    }
    for (i in n - 1 downTo 0) wyslij(if (i == 0) MotionEvent.ACTION_UP else MotionEvent.ACTION_POINTER_UP or (i shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), i + 1, dokad)
    czekaj()
}
/** Klawisz telefonu (np. głośność): wciśnięcie i puszczenie przez dispatchKeyEvent aktywności. */
fun Ekran.klawisz(kod: Int) {
    akt.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, kod))
    akt.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, kod))
    czekaj()
}
/** Przytrzymuje węzeł z tym tekstem palcem przez [ms] ms (długie naciśnięcie). */
fun Ekran.przytrzymaj(tekst: String, ms: Long = 800) {
    val s = srodek(tekst)
    gest(listOf(s), ms = 20, przed = ms)
}
/** Stuka palcem w węzeł, który pokazuje dokładnie ten tekst (np. klawisz „a”, nie „Tab”). */
fun Ekran.stuk(tekst: String) {
    gest(listOf(srodek(tekst, dokladnie = true)), ms = 40)
}
/** Środek węzła z tym tekstem (albo opisem; [dokladnie]: równym mu), w pikselach okna. */
fun Ekran.srodek(tekst: String, dokladnie: Boolean = false): Pair<Float, Float> {
    val root = akt.window.decorView
    fun korz(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { korz(v.getChildAt(it)) } else emptyList()
    fun wez(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { wez(it) }
    val n = korz(root).flatMap { wez(it.semanticsOwner.rootSemanticsNode) }.firstOrNull { n ->
        val t = n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text } ?: emptyList()
        val o = n.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null } ?: emptyList()
        (t + o).any { if (dokladnie) it == tekst else it.contains(tekst) }
    } ?: throw AssertionError("Nie ma na ekranie „$tekst”; jest: ${teksty()}")
    return n.boundsInWindow.center.let { it.x to it.y }
}
/** Węzły otwartego okna dialogowego (np. okna wyboru przycisku), które leży nad aktywnością. */
private fun Ekran.wezlyOkna(): List<SemanticsNode> {
    val okno = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: return emptyList()
    fun korz(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { korz(v.getChildAt(it)) } else emptyList()
    fun wez(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { wez(it) }
    return korz(okno).flatMap { wez(it.semanticsOwner.rootSemanticsNode) }
}
/** Teksty otwartego okna dialogowego. */
fun Ekran.tekstyOkna(): List<String> = wezlyOkna()
    .flatMap { n -> (n.config.getOrElseNullable(SemanticsProperties.Text) { null } ?: emptyList()).map { it.text } }
/** Stuka (akcją kliknięcia) w węzeł okna dialogowego z tym tekstem ([dokladnie]: równym). */
fun Ekran.stuknijWOknie(tekst: String, dokladnie: Boolean = false) {
    val n = wezlyOkna().firstOrNull { n ->
        val t = n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text } ?: emptyList()
        val o = n.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null } ?: emptyList()
        n.config.contains(SemanticsActions.OnClick) && (t + o).any { if (dokladnie) it == tekst else it.contains(tekst) }
    } ?: throw AssertionError("Nie ma w oknie „$tekst”; jest: ${tekstyOkna()}")
    n.config[SemanticsActions.OnClick].action!!.invoke()
    czekaj()
}
/** Wpisuje tekst w pole okna dialogowego (pierwsze, a z [etykieta] — z tym tekstem). */
fun Ekran.wpiszWOknie(tekst: String, etykieta: String = "") {
    val n = wezlyOkna().firstOrNull { n ->
        val t = n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text } ?: emptyList()
        n.config.contains(SemanticsActions.SetText) && (etykieta.isEmpty() || t.any { it.contains(etykieta) })
    } ?: throw AssertionError("Nie ma pola w oknie; jest: ${tekstyOkna()}")
    n.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(tekst))
    czekaj()
}
/** Stuka w węzeł, którego akcja kliknięcia ma ten opis (onClickLabel: przyciski z samą ikoną). */
fun Ekran.stuknijAkcje(opis: String) {
    fun korz(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { korz(v.getChildAt(it)) } else emptyList()
    fun wez(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { wez(it) }
    val n = korz(akt.window.decorView).flatMap { wez(it.semanticsOwner.rootSemanticsNode) }
        .firstOrNull { it.config.contains(SemanticsActions.OnClick) && it.config[SemanticsActions.OnClick].label == opis }
        ?: throw AssertionError("Nie ma przycisku „$opis”; jest: ${teksty()}")
    n.config[SemanticsActions.OnClick].action!!.invoke()
    czekaj()
}
/** Palcem z węzła z tekstem [z] do węzła z tekstem [na]: w dół, ruch w krokach, w górę (przeciąganie). */
fun Ekran.przeciagnij(z: String, na: String) {
    val wszystkie = wezlyWidoku(akt.window.decorView)
    fun srodek(t: String) = wszystkie.firstOrNull { n -> tekstyWezla(n).any { it.contains(t) } }?.boundsInWindow?.center
        ?: throw AssertionError("Nie ma na ekranie „$t”; jest: ${teksty()}")
    val a = srodek(z); val b = srodek(na)
    val start = android.os.SystemClock.uptimeMillis()
    fun palcem(akcja: Int, x: Float, y: Float) {
        val e = MotionEvent.obtain(start, android.os.SystemClock.uptimeMillis(), akcja, x, y, 0)
        akt.window.decorView.dispatchTouchEvent(e)
        e.recycle()
    }
    palcem(MotionEvent.ACTION_DOWN, a.x, a.y)
    czekaj(60)
    for (i in 1..12) {
        palcem(MotionEvent.ACTION_MOVE, a.x + (b.x - a.x) * i / 12, a.y + (b.y - a.y) * i / 12)
        czekaj(40)
    }
    palcem(MotionEvent.ACTION_UP, b.x, b.y)
    czekaj()
}
/** Stuka w [nr]-ty przełącznik (węzeł ze stanem wł./wył.) na ekranie. */
fun Ekran.przelacz(nr: Int = 0) {
    val p = wezlyWidoku(akt.window.decorView).filter { it.config.contains(SemanticsProperties.ToggleableState) }
        .getOrNull(nr) ?: throw AssertionError("Nie ma przełącznika nr $nr")
    p.config[SemanticsActions.OnClick].action!!.invoke()
    czekaj()
}
/** Okno dialogowe na wierzchu (Dialog z Compose), albo null. */
private fun oknoNaWierzchu(): View? =
    org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
/** Teksty okna dialogowego na wierzchu. */
/** Stuka w węzeł z tym tekstem w oknie dialogowym na wierzchu (akcją kliknięcia albo palcem). */
private fun wezlyWidoku(v: View): List<SemanticsNode> {
    fun korzenie(v: View): List<ViewRootForTest> =
        if (v is ViewRootForTest) listOf(v)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { korzenie(v.getChildAt(it)) } else emptyList()
    fun wezly(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { wezly(it) }
    return korzenie(v).flatMap { wezly(it.semanticsOwner.rootSemanticsNode) }
}
private fun tekstyWezla(n: SemanticsNode): List<String> =
    (n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text } ?: emptyList()) +
        (n.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null } ?: emptyList())
/** Przewija ekran (akcją przewijania), aż węzeł z tym tekstem będzie w oknie. */
fun Ekran.przewinDo(tekst: String) {
    val wszystkie = wezlyWidoku(akt.window.decorView)
    val n = wszystkie.firstOrNull { w -> tekstyWezla(w).any { it.contains(tekst) } }
        ?: throw AssertionError("Nie ma na ekranie „$tekst”; jest: ${teksty()}")
    val wys = akt.window.decorView.height
    val y = n.boundsInWindow.center.y
    if (y in 0f..wys * 0.85f) return
    var p = n.parent
    while (p != null && !p.config.contains(SemanticsActions.ScrollBy)) p = p.parent
    p?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, y - wys / 2f)
    czekaj()
}
/** Węzły wszystkich okien appki: aktywności i pokazanych okienek (AlertDialog to osobne okno). */
fun Ekran.wezlyOkien(): List<SemanticsNode> {
    fun wezly(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { wezly(it) }
    fun korzenie(v: View): List<ViewRootForTest> =
        if (v is ViewRootForTest) listOf(v)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { korzenie(v.getChildAt(it)) } else emptyList()
    val okna = listOf(akt.window.decorView) + org.robolectric.shadows.ShadowDialog.getShownDialogs()
        .filter { it.isShowing }.mapNotNull { it.window?.decorView }
    return okna.flatMap { korzenie(it) }.flatMap { wezly(it.semanticsOwner.rootSemanticsNode) }
}
private fun SemanticsNode.napisy(): List<String> =
    (config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text } ?: emptyList()) +
        (config.getOrElseNullable(SemanticsProperties.ContentDescription) { null } ?: emptyList())
/** Teksty ze wszystkich okien, także z okienek. */
fun Ekran.tekstyOkien(): List<String> = wezlyOkien().flatMap { it.napisy() }
fun Ekran.widacWOknie(tekst: String): Boolean = tekstyOkien().any { it.contains(tekst) }
/** Stuka przez akcję kliknięcia w węzeł z tym tekstem w dowolnym oknie (np. przycisk okienka). */
/** Stuka w klikalny węzeł, którego tekst jest dokładnie taki (klawisz „1”, a nie pole z „1” w środku). */
fun Ekran.stuknijRowne(tekst: String) {
    val n = wezlyOkien().firstOrNull { it.config.contains(SemanticsActions.OnClick) && it.napisy() == listOf(tekst) }
        ?: throw AssertionError("Nie ma klawisza „$tekst”; jest: ${tekstyOkien()}")
    n.config[SemanticsActions.OnClick].action!!.invoke()
    czekaj()
}
/** Palec w oknie aktywności: ACTION_DOWN/MOVE/UP w punkcie (px okna). */
fun Ekran.dotknij(akcja: Int, x: Float, y: Float) {
    val t = android.os.SystemClock.uptimeMillis()
    val e = MotionEvent.obtain(t, t, akcja, x, y, 0)
    akt.window.decorView.dispatchTouchEvent(e)
    e.recycle()
}
/** Przeciąga palcem z (x1, y1) do (x2, y2) w [kroki] ruchach po [ms] ms każdy i puszcza. */
fun Ekran.przeciagnij(x1: Float, y1: Float, x2: Float, y2: Float, kroki: Int = 10, ms: Long = 20) {
    dotknij(MotionEvent.ACTION_DOWN, x1, y1)
    czekaj(ms)
    for (i in 1..kroki) {
        dotknij(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / kroki, y1 + (y2 - y1) * i / kroki)
        czekaj(ms)
    }
    dotknij(MotionEvent.ACTION_UP, x2, y2)
    czekaj()
}
/** Czeka (najwyżej 5 s), aż tekst pojawi się w którymś oknie; inaczej błąd z tym, co widać. */
fun Ekran.widzi(tekst: String) {
    if (!az { widacWOknie(tekst) }) throw AssertionError("Nie widać „$tekst”; jest: ${tekstyOkien()}")
}
/** Ramki (w pikselach okna) węzłów, które pokazują ten tekst, w kolejności drzewa. */
fun Ekran.ramki(tekst: String): List<androidx.compose.ui.geometry.Rect> {
    fun wezly(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { wezly(it) }
    fun korzenie(v: View): List<ViewRootForTest> =
        if (v is ViewRootForTest) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { korzenie(v.getChildAt(it)) } else emptyList()
    return korzenie(akt.window.decorView).flatMap { wezly(it.semanticsOwner.rootSemanticsNode) }.filter { n ->
        (n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text } ?: emptyList()).any { it.contains(tekst) }
    }.map { it.boundsInWindow }
}
/** Stuka palcem w ostatni węzeł z tym tekstem (np. zakładkę paska na dole, gdy ten sam napis jest też wyżej). */
fun Ekran.stuknijOstatni(tekst: String) {
    val r = ramki(tekst).lastOrNull() ?: throw AssertionError("Nie ma na ekranie „$tekst”; jest: ${teksty()}")
    palcem(r.center.x, r.center.y)
}
/**
 * Palec w punkt okna (piksele): przyciska, trzyma [ms] i puszcza, jak na ekranie; dla przycisków
 * z samą ikoną (bez napisu w drzewie) i dla przytrzymań.
 */
fun Ekran.palcem(x: Float, y: Float, ms: Long = 60) {
    fun dotyk(akcja: Int) {
        val t = android.os.SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(t, t, akcja, x, y, 0)
        akt.window.decorView.dispatchTouchEvent(e)
        e.recycle()
    }
    dotyk(MotionEvent.ACTION_DOWN)
    czekaj(ms)
    dotyk(MotionEvent.ACTION_UP)
    czekaj()
}
/** Piksele okna na dp. */
val Ekran.dp: Float get() = akt.resources.displayMetrics.density
/** Widoki wszystkich okien appki (główne, dialogi, arkusze, wyskakujące), od najwyższego. */
fun Ekran.okna(): List<View> {
    val wmg = android.view.WindowManagerGlobal.getInstance()
    @Suppress("UNCHECKED_CAST")
    val widoki = org.robolectric.util.ReflectionHelpers.getField<List<View>>(wmg, "mViews")
    return widoki.toList().reversed()
}
/** Teksty ze wszystkich okien, od najwyższego (arkusz nad pilotem, dialog). */
/**
 * Stuka w tekst w najwyższym oknie, które go pokazuje (arkusz, dialog, wyskakujące okienko):
 * przez akcję kliknięcia, a bez niej palcem w środek węzła.
 */
/**
 * Stuka palcem w węzeł, którego tekst jest dokładnie taki (bez względu na wielkość liter), np. w klawisz
 * klawiatury appki, gdzie „stuknij” trafiłby w pierwszy napis zawierający tę literę.
 */
fun Ekran.stuknijDokladnie(tekst: String) {
    fun korzenie(v: View): List<ViewRootForTest> =
        if (v is ViewRootForTest) listOf(v)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { korzenie(v.getChildAt(it)) } else emptyList()
    fun wezly(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { wezly(it) }
    val n = korzenie(akt.window.decorView).flatMap { wezly(it.semanticsOwner.rootSemanticsNode) }.lastOrNull { w ->
        (w.config.getOrElseNullable(SemanticsProperties.Text) { null } ?: emptyList()).any { it.text.equals(tekst, ignoreCase = true) }
    } ?: throw AssertionError("Nie ma na ekranie „$tekst”; jest: ${teksty()}")
    val s = n.boundsInWindow.center
    for (akcja in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val t = android.os.SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(t, t, akcja, s.x, s.y, 0)
        akt.window.decorView.dispatchTouchEvent(e)
        e.recycle()
        czekaj(if (akcja == MotionEvent.ACTION_DOWN) 20 else 60)
    }
}
/** Pisze tekst klawiszami klawiatury appki (spacja to klawisz „space”). */
fun Ekran.piszKlawiszami(tekst: String) = tekst.forEach { stuknijDokladnie(if (it == ' ') "space" else it.toString()) }
/** Klawisz z boku telefonu (np. głośność): wciśnięcie i puszczenie, jak palcem. */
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
/** Stuka palcem w środek węzła z tym tekstem w otwartym oknie dialogowym (np. czip bez akcji kliknięcia). */
fun Ekran.stuknijPalcemWOknie(tekst: String) {
    val okno = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window?.decorView
        ?: throw AssertionError("Nie ma okna dialogowego")
    val n = wezlyOkna().lastOrNull { w ->
        (w.config.getOrElseNullable(SemanticsProperties.Text) { null } ?: emptyList()).any { it.text.contains(tekst) }
    } ?: throw AssertionError("Nie ma w oknie „$tekst”; jest: ${tekstyOkna()}")
    val s = n.boundsInWindow.center
    val t = android.os.SystemClock.uptimeMillis()
    for (akcja in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val e = MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), akcja, s.x, s.y, 0)
        okno.dispatchTouchEvent(e)
        e.recycle()
        czekaj(60)
    }
    czekaj()
}
