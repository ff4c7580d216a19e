/*
 * The app's line icons by name, each a plain drawn shape on a 24-unit grid, stroked 2 units wide
 * with round ends (the same way as the home icon). ik builds an icon once and keeps it; an unknown
 * name gives null, so callers can leave the slot empty or draw a text mark instead.
 */
package pl.fendavia.natywna

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Ikony liniowe według nazwy. */
object Ikony {
    private const val KOLO = "M12 3A9 9 0 1 0 12 21A9 9 0 1 0 12 3Z"
    private const val EKRAN = "M3 4H21V16H3ZM8 20H16M12 16V20"
    private const val GLOSNIK = "M4 9H8L13 5V19L8 15H4Z"
    private const val OBRAZ = "M3 16L8 11L14 17M14 14L16 12L21 17"

    /** Nazwa → ścieżki (dane ścieżki SVG w siatce 24×24). */
    private val SCIEZKI: Map<String, String> = mapOf(
        "x" to "M6 6L18 18M18 6L6 18",
        "check" to "M5 12.5L10 17.5L19 7",
        "plus" to "M12 5V19M5 12H19",
        "minus" to "M5 12H19",
        "square" to "M5 5H19V19H5Z",
        "chevron-left" to "M15 5L8 12L15 19",
        "chevron-right" to "M9 5L16 12L9 19",
        "chevron-up" to "M5 15L12 8L19 15",
        "chevron-down" to "M5 9L12 16L19 9",
        "chevrons-right" to "M6 6L12 12L6 18M12 6L18 12L12 18",
        "arrow-left" to "M19 12H5M11 6L5 12L11 18",
        "arrow-back" to "M19 12H5M11 6L5 12L11 18",
        "arrow-up-down" to "M8 4V20M4 8L8 4L12 8M16 4V20M12 16L16 20L20 16",
        "arrow-left-right" to "M4 8H20M16 4L20 8L16 12M20 16H4M8 12L4 16L8 20",
        "corner-down-left" to "M20 4V11A4 4 0 0 1 16 15H4M9 10L4 15L9 20",
        "undo-2" to "M9 14L4 9L9 4M4 9H15A5 5 0 0 1 15 19H11",
        "redo-2" to "M15 14L20 9L15 4M20 9H9A5 5 0 0 0 9 19H13",
        "rotate-ccw" to "M4 12A8 8 0 1 0 6.5 6.2M4 3V7H8",
        "refresh-cw" to "M20 12A8 8 0 0 1 6 17.5M4 12A8 8 0 0 1 18 6.5M18 2V6.5H13.5M6 22V17.5H10.5",
        "trash-2" to "M4 6H20M9 6V4H15V6M6 6L7 20H17L18 6M10 10V16M14 10V16",
        "download" to "M12 4V15M7 10L12 15L17 10M5 20H19",
        "upload" to "M12 15V4M7 9L12 4L17 9M5 20H19",
        "file-down" to "M6 3H14L19 8V21H6ZM14 3V8H19M12 11V17M9 14L12 17L15 14",
        "file" to "M6 3H14L19 8V21H6ZM14 3V8H19",
        "folder-open" to "M3 19V5H9L11 7H19V10M3 19L6 11H22L19 19Z",
        "hard-drive" to "M3 13H21V19H3ZM5 13L8 5H16L19 13M7 16H7.01M11 16H11.01",
        "copy" to "M8 8H20V20H8ZM4 16V4H16",
        "clipboard" to "M8 4H6V21H18V4H16M9 2H15V6H9Z",
        "clipboard-paste" to "M8 4H6V21H11M16 4H18V10M9 2H15V6H9ZM14 16H21M17 13L14 16L17 19",
        "monitor" to EKRAN,
        "monitor-down" to EKRAN + "M12 6V12M9.5 9.5L12 12L14.5 9.5",
        "tv" to "M3 7H21V20H3ZM8 3L12 7L16 3",
        "tv-minimal" to "M3 5H21V17H3ZM7 21H17",
        "smartphone" to "M7 2H17V22H7ZM11 18H13",
        "tablet-smartphone" to "M3 6H13V20H3ZM15 4H21V16H15Z",
        "projector" to "M2 8H22V17H2ZM6 17V20M18 17V20M16 10A2.5 2.5 0 1 0 16 15A2.5 2.5 0 1 0 16 10ZM5 11H9",
        "cast" to "M2 8V6H22V18H15M2 12A7 7 0 0 1 9 19M2 16A3 3 0 0 1 5 19M2 19H2.01",
        "touchpad" to "M3 4H21V20H3ZM3 15H21M12 15V20",
        "mouse-pointer" to "M5 3L19 12L12 13.5L9 20Z",
        "keyboard" to "M2 6H22V18H2ZM6 10H6.01M10 10H10.01M14 10H14.01M18 10H18.01M7 14H17",
        "type" to "M5 6V4H19V6M12 4V20M9 20H15",
        "text-cursor" to "M9 4H15M9 20H15M12 4V20",
        "text-select" to "M4 4H6M10 4H14M18 4H20V6M20 10V14M20 18V20H18M14 20H10M6 20H4V18M4 14V10M4 6V4M8 12H16",
        "pencil" to "M4 20L5 15L16 4L20 8L9 19ZM14 6L18 10",
        "palette" to "M12 3A9 9 0 1 0 12 21C13.5 21 14 20 13.5 18.5C13 17 14 16 15.5 16H18A3 3 0 0 0 21 13A9 9 0 0 0 12 3ZM7.5 11.5H7.51M10 7.5H10.01M14.5 7.5H14.51M17 11H17.01",
        "blend" to "M9 3A6 6 0 1 0 9 15A6 6 0 1 0 9 3ZM15 9A6 6 0 1 0 15 21A6 6 0 1 0 15 9Z",
        "wand-sparkles" to "M4 20L16 8M14 6L18 10M19 3V7M17 5H21M6 3V5M5 4H7",
        "layout-grid" to "M4 4H10V10H4ZM14 4H20V10H14ZM4 14H10V20H4ZM14 14H20V20H14Z",
        "columns-2" to "M3 4H21V20H3ZM12 4V20",
        "maximize" to "M4 9V4H9M15 4H20V9M20 15V20H15M9 20H4V15",
        "menu" to "M4 6H20M4 12H20M4 18H20",
        "ellipsis" to "M5 12H5.01M12 12H12.01M19 12H19.01",
        "search" to "M10.5 3A7.5 7.5 0 1 0 10.5 18A7.5 7.5 0 1 0 10.5 3ZM16 16L21 21",
        "send" to "M3 11L21 3L13 21L11 13ZM11 13L21 3",
        "link" to "M10 14A4 4 0 0 0 15.7 14.3L18.5 11.5A4 4 0 0 0 12.8 5.8L11.5 7M14 10A4 4 0 0 0 8.3 9.7L5.5 12.5A4 4 0 0 0 11.2 18.2L12.5 17",
        "share" to "M18 3A2.5 2.5 0 1 0 18 8A2.5 2.5 0 1 0 18 3ZM6 9.5A2.5 2.5 0 1 0 6 14.5A2.5 2.5 0 1 0 6 9.5ZM18 16A2.5 2.5 0 1 0 18 21A2.5 2.5 0 1 0 18 16ZM8.2 10.8L15.8 6.7M8.2 13.2L15.8 17.3",
        "globe" to KOLO + "M3 12H21M12 3C9 6 9 18 12 21M12 3C15 6 15 18 12 21",
        "qr-code" to "M3 3H10V10H3ZM14 3H21V10H14ZM3 14H10V21H3ZM14 14H17V17H14ZM20 14V21H14",
        "info" to KOLO + "M12 11V16M12 8H12.01",
        "circle-help" to KOLO + "M9.5 9.5A2.5 2.5 0 1 1 12 12V13.5M12 17H12.01",
        "circle-x" to KOLO + "M9 9L15 15M15 9L9 15",
        "triangle-alert" to "M12 3L22 20H2ZM12 9V14M12 17H12.01",
        "play" to "M7 4L19 12L7 20Z",
        "pause" to "M8 5V19M16 5V19",
        "fast-forward" to "M3 6L11 12L3 18ZM13 6L21 12L13 18Z",
        "rewind" to "M21 6L13 12L21 18ZM11 6L3 12L11 18Z",
        "skip-forward" to "M5 4L15 12L5 20ZM19 5V19",
        "skip-back" to "M19 4L9 12L19 20ZM5 5V19",
        "music" to "M9 18V5L21 3V16M6 15A3 3 0 1 0 6 21A3 3 0 1 0 6 15ZM18 13A3 3 0 1 0 18 19A3 3 0 1 0 18 13Z",
        "audio-lines" to "M3 10V14M7 6V18M11 3V21M15 8V16M19 5V19",
        "captions" to "M3 5H21V19H3ZM7 15H11M14 15H17M7 11H9M12 11H17",
        "volume-2" to GLOSNIK + "M16 9A4 4 0 0 1 16 15M19 6A8 8 0 0 1 19 18",
        "volume-x" to GLOSNIK + "M16 9L22 15M22 9L16 15",
        "mic" to "M12 2A3 3 0 0 0 9 5V11A3 3 0 0 0 15 11V5A3 3 0 0 0 12 2ZM5 11A7 7 0 0 0 19 11M12 18V22",
        "camera" to "M3 7H7L9 4H15L17 7H21V19H3ZM12 9.5A3.5 3.5 0 1 0 12 16.5A3.5 3.5 0 1 0 12 9.5Z",
        "image" to "M3 4H21V20H3Z" + OBRAZ + "M15.5 8H15.51",
        "image-plus" to "M3 4H15M21 10V20H3V4" + OBRAZ + "M19 2V8M16 5H22",
        "image-down" to "M3 4H21V13M3 4V20H13M3 16L8 11L13 16M19 15V21M16 18L19 21L22 18",
        "clapperboard" to "M3 9H21V20H3ZM3 9L4 4L21 6V9M8 5L7 9M13 5.5L12 9",
        "sliders-horizontal" to "M3 6H21M3 12H21M3 18H21M15 4V8M8 10V14M13 16V20",
        "gauge" to "M12 14L16 10M3.3 19A10 10 0 1 1 20.7 19",
        "timer" to "M12 5A8 8 0 1 0 12 21A8 8 0 1 0 12 5ZM10 2H14M12 13L15 10",
        "history" to "M3 12A9 9 0 1 0 6 5.3L3 8M3 3V8H8M12 7V12L15 14",
        "activity" to "M2 12H6L9 4L15 20L18 12H22",
        "sun" to "M12 8A4 4 0 1 0 12 16A4 4 0 1 0 12 8ZM12 2V4M12 20V22M2 12H4M20 12H22M4.9 4.9L6.3 6.3M17.7 17.7L19.1 19.1M4.9 19.1L6.3 17.7M17.7 6.3L19.1 4.9",
        "sun-dim" to "M12 8A4 4 0 1 0 12 16A4 4 0 1 0 12 8ZM12 4H12.01M12 20H12.01M4 12H4.01M20 12H20.01M6.3 6.3H6.31M17.7 17.7H17.71M6.3 17.7H6.31M17.7 6.3H17.71",
        "moon" to "M20 14A8 8 0 1 1 10 4A6.5 6.5 0 0 0 20 14Z",
        "power" to "M12 2V12M6.3 6.3A8 8 0 1 0 17.7 6.3",
        "lock" to "M5 11H19V21H5ZM8 11V7A4 4 0 0 1 16 7V11",
        "log-out" to "M9 21H5V3H9M16 17L21 12L16 7M21 12H9",
        "eye" to "M2 12C5 6 19 6 22 12C19 18 5 18 2 12ZM12 9A3 3 0 1 0 12 15A3 3 0 1 0 12 9Z",
        "eye-off" to "M2 12C5 6 19 6 22 12C19 18 5 18 2 12ZM4 4L20 20",
        "pin" to "M12 17V22M8 3H16M9 3V10L6 14H18L15 10V3",
        "shield" to "M12 3L20 6V12C20 17 16 20 12 21C8 20 4 17 4 12V6Z",
        "settings" to "M12 9A3 3 0 1 0 12 15A3 3 0 1 0 12 9ZM12 5A7 7 0 1 0 12 19A7 7 0 1 0 12 5ZM12 2V5M12 19V22M2 12H5M19 12H22M5 5L7 7M17 17L19 19M5 19L7 17M17 7L19 5",
        "wrench" to "M14.5 4.5A4.5 4.5 0 1 0 19.5 9.5M13 11L4 20",
        "bug" to "M8 9H16V15A4 4 0 0 1 8 15ZM9 9A3 3 0 0 1 15 9M4 12H8M16 12H20M5 18L8 16M19 18L16 16M5 6L8 8M19 6L16 8",
        "flask-conical" to "M9 3H15M10 3V9L4 20H20L14 9V3M7 15H17",
        "radiation" to "M12 10.5A1.5 1.5 0 1 0 12 13.5A1.5 1.5 0 1 0 12 10.5Z" + KOLO + "M9 7L11 10.5M15 7L13 10.5M12 13.5V18",
        "calculator" to "M5 2H19V22H5ZM8 6H16V10H8ZM8 14H8.01M12 14H12.01M16 14H16.01M8 18H8.01M12 18H12.01M16 18H16.01",
        "gamepad-2" to "M6 8H18A4 4 0 0 1 18 16H6A4 4 0 0 1 6 8ZM7 12H11M9 10V14M15 11H15.01M17.5 13H17.51",
        "bomb" to "M11 7A7 7 0 1 0 11 21A7 7 0 1 0 11 7ZM15 8L18 5M18 5L19 3M18 5L20 6",
        "hand" to "M8 13V5A1.5 1.5 0 0 1 11 5V11M11 4A1.5 1.5 0 0 1 14 4V11M14 5A1.5 1.5 0 0 1 17 5V12M17 8A1.5 1.5 0 0 1 20 8V14A8 8 0 0 1 12 22C9 22 7 20.5 5 18L3 14.5A1.5 1.5 0 0 1 5.5 13L8 15",
        "delete" to "M9 5H21V19H9L3 12ZM12 9L18 15M18 9L12 15",
        "home" to "M3 10L12 3L21 10V21H3ZM9 21V14H15V21",
    )

    private val gotowe = HashMap<String, ImageVector>()

    /** Czy ikona o tej nazwie istnieje. */
    fun jest(nazwa: String): Boolean = nazwa in SCIEZKI

    /** Ikona o nazwie [nazwa] albo null, gdy takiej nie ma. */
    fun ik(nazwa: String): ImageVector? {
        gotowe[nazwa]?.let { return it }
        val dane = SCIEZKI[nazwa] ?: return null
        // Czarny pędzel wystarczy: Icon barwi cały wektor kolorem wywołującego.
        val v = ImageVector.Builder(nazwa, 24.dp, 24.dp, 24f, 24f)
            .dodajSciezke(SolidColor(Color.Black), dane, 2f)
            .build()
        gotowe[nazwa] = v
        return v
    }

    /** Znak zamknięcia (x). */
    val zamknij: ImageVector get() = ik("x")!!
}
