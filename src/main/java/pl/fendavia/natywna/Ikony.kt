/*
 * The app's line icons by name. Lucide names come from the Lucide package
 * (com.composables:icons-lucide-jvm: class <Name>Kt, getter get<Name>); the app's own names
 * (arrow-back, home) are plain drawn shapes on a 24-unit grid, stroked 2 units wide. ik builds an
 * icon once and keeps it; an unknown name gives null, so callers can leave the slot empty or draw
 * a text mark instead.
 */
package pl.fendavia.natywna

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide

/** Ikony liniowe według nazwy. */
object Ikony {
    /** Własne nazwy → ścieżki (dane ścieżki SVG w siatce 24×24). */
    private val SCIEZKI: Map<String, String> = mapOf(
        "arrow-back" to "M19 12H5M11 6L5 12L11 18",
        "home" to "M3 10L12 3L21 10V21H3ZM9 21V14H15V21",
    )

    private val gotowe = HashMap<String, ImageVector>()
    private val brak = HashSet<String>()

    /** Czy ikona o tej nazwie istnieje. */
    fun jest(nazwa: String): Boolean = ik(nazwa) != null

    /** Ikona o nazwie [nazwa] albo null, gdy takiej nie ma. */
    fun ik(nazwa: String): ImageVector? {
        gotowe[nazwa]?.let { return it }
        if (nazwa in brak) return null
        zLucide(nazwa)?.let { gotowe[nazwa] = it; return it }
        val dane = SCIEZKI[nazwa] ?: run { brak += nazwa; return null }
        // Czarny pędzel wystarczy: Icon barwi cały wektor kolorem wywołującego.
        val v = ImageVector.Builder(nazwa, 24.dp, 24.dp, 24f, 24f)
            .dodajSciezke(SolidColor(Color.Black), dane, 2f)
            .build()
        gotowe[nazwa] = v
        return v
    }

    /** Ikona Lucide: "arrow-down" → ArrowDownKt.getArrowDown(Lucide); null, gdy pakiet jej nie ma. */
    private fun zLucide(nazwa: String): ImageVector? = try {
        val n = nazwa.split('-').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
        Class.forName("com.composables.icons.lucide.${n}Kt").getMethod("get$n", Lucide::class.java)
            .invoke(null, Lucide) as ImageVector
    } catch (_: ReflectiveOperationException) {
        null
    }

    /** Znak zamknięcia (x). */
    val zamknij: ImageVector get() = ik("x")!!
}
