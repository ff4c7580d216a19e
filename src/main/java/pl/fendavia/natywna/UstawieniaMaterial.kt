/*
 * Builds the material settings section from option rows and sliders. Each control reads its
 * current value from a field on Mat, and on change writes that field and stores it with
 * Opcje.zapisz under a fixed key. Sliders are the exception: they update Mat on every move and
 * store the value only when released. Settings with more choices than fit on one row are split
 * across several Opcja calls. The calls after the first have an empty title and share the same
 * current value and handler, so together they act as one choice.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SekcjaMaterialu() {
    // The "oled" entry is added to the ids from Mat.STYLE. This shared list feeds both the surface
    // texture choices and the pad texture choices.
    val style = Mat.STYLE.map { it.id to it.nazwa } + listOf("oled" to "OLED")

    // Tekstura (odcień zawsze bierze z motywu)
    TytulZInfo(tr("Tekstura", "Texture"),
        Info(tr("Wzór powierzchni. Kolor zawsze jest z motywu.",
            "Surface pattern. The color always comes from the theme."), ikona = "palette"))
    val opcjeStyl = listOf("auto" to tr("Jak motyw", "As theme")) + style
    // chunked(3) breaks the list into rows of at most three. For example, five entries give rows
    // of 3 and 2. Only the first row gets a title, and every row's handler writes the same
    // Mat.styl.
    opcjeStyl.chunked(3).forEach { r ->
        Opcja("", r, Mat.styl) { Mat.styl = it; Opcje.zapisz("matTekstura", it) }
    }

    // Tekstura padu
    TytulZInfo(tr("Tekstura pada", "Touchpad texture"),
        Info(tr("Pad może mieć inną teksturę niż wyspy i przyciski albo być gładki.",
            "The touchpad can have its own texture or be plain."), ikona = "touchpad"))
    // Besides the shared styles, the pad has "reszta" (follow the rest of the surface) and
    // "gladki" (plain).
    val opcjePad = listOf("auto" to tr("Jak motyw", "As theme"),
                          "reszta" to tr("Jak reszta", "As the rest"),
                          "gladki" to tr("Gładki", "Plain")) + style
    // Pad changes go through Mat.ustawPad rather than a direct write plus Opcje.zapisz like the
    // other controls.
    opcjePad.chunked(3).forEach { r ->
        Opcja("", r, Mat.padStyl) { Mat.ustawPad(it) }
    }

    // Dragging the slider sets Mat.glebia on every move. The value is converted to Double and
    // stored only on release.
    SuwakMat(tr("Głębia i tekstura (1D → 3D)", "Depth and texture (1D → 3D)"),
             Mat.glebia, 0f..1f, { Mat.glebia = it },
             onKoniec = { Opcje.zapisz("matGlebia", Mat.glebia.toDouble()) })
    SuwakMat(tr("Sprężystość animacji", "Animation springiness"), Mat.sprezystosc, 0f..1f,
             { Mat.sprezystosc = it },
             onKoniec = { Opcje.zapisz("matSprezystosc", Mat.sprezystosc.toDouble()) })
    Opcja(tr("Wibracja pastylki", "Pill haptics"), WLWYL, Mat.haptyka) {
        Mat.haptyka = it; Opcje.zapisz("matHaptyka", it)
    }

    Opcja(tr("Logo na padzie", "Logo on the pad"),
          listOf("debossed" to tr("Grawer", "Engraved"), "satin" to tr("Satyna", "Satin")),
          Mat.logoStyl) { Mat.logoStyl = it; Opcje.zapisz("matLogoStyl", it) }
    Opcja("", listOf("floating" to tr("Lewitacja", "Floating"), "oled" to tr("Kontur OLED", "OLED rim")),
          Mat.logoStyl) { Mat.logoStyl = it; Opcje.zapisz("matLogoStyl", it) }
    SuwakMat(tr("Subtelność znaku wodnego", "Watermark strength"), Mat.logoAlfa, 0.05f..0.45f,
             { Mat.logoAlfa = it },
             onKoniec = { Opcje.zapisz("matLogoAlfa", Mat.logoAlfa.toDouble()) })

    // One lambda is shared by both light rows, so picking any of the five kinds sets and stores
    // the same field and key.
    val swiRod = { v: String -> Mat.swiatloRodzaj = v; Opcje.zapisz("matSwiatloRodzaj", v) }
    Opcja(tr("Światło pod palcem", "Light under the finger"),
        listOf("wyl" to tr("Wył.", "Off"), "poswiata" to tr("Poświata", "Glow"), "pierscien" to tr("Pierścień", "Ring")),
        Mat.swiatloRodzaj, ustaw = swiRod)
    Opcja("",
        listOf("smuga" to tr("Smuga", "Trail"), "kropki" to tr("Kropki", "Dots")),
        Mat.swiatloRodzaj, ustaw = swiRod)

    // Bóbr pod palcem
    Opcja(tr("Bóbr pod palcem", "Beaver under the finger"),
        listOf("wyl" to tr("Wył.", "Off"), "zaplon" to tr("ver 1 Zapłon", "v1 Ignite")),
        Mat.bobrPalec) { Mat.bobrPalec = it; Opcje.zapisz("matBobrPalec", it) }
    Opcja("",
        listOf("odblask" to tr("ver 2 Odblask", "v2 Sheen"), "rozlanie" to tr("ver 3 Rozlanie", "v3 Spread")),
        Mat.bobrPalec) { Mat.bobrPalec = it; Opcje.zapisz("matBobrPalec", it) }

    NaglowekGrupy(tr("Próby wyglądu", "Look trials"), Modifier.padding(top = 8.dp), ikona = "palette")
    // Wariant przycisków nad padem.
    Opcja(tr("Przyciski nad padem", "Buttons above the pad"),
          listOf("auto" to tr("Jak motyw", "As theme"), "tekstura" to tr("Tekstura", "Texture")),
          Mat.probaPrz) { Mat.probaPrz = it; Opcje.zapisz("probaPrz", it) }
    Opcja("",
          listOf("gladkie" to tr("Gładkie", "Plain"), "srebro" to tr("Srebro", "Silver")),
          Mat.probaPrz) { Mat.probaPrz = it; Opcje.zapisz("probaPrz", it) }
    // Wariant wysp i pastylek.
    Opcja(tr("Wyspy i pastylki", "Islands and pills"),
          listOf("auto" to tr("Jak motyw", "As theme"), "tekstura" to tr("Tekstura", "Texture"), "gladkie" to tr("Gładkie", "Plain")),
          Mat.probaWyspy) { Mat.probaWyspy = it; Opcje.zapisz("probaWyspy", it) }
    // Wliczanie koloru motywu w teksturę: -1 jak motyw, 0 zwykły, 1 mocniej, 2 najmocniej.
    Opcja(tr("Kolor motywu w teksturze", "Theme color in the texture"),
          listOf(-1 to tr("Jak motyw", "As theme"), 0 to tr("Zwykły", "Normal")),
          Mat.probaKolor) { Mat.probaKolor = it; Opcje.zapisz("probaKolor", it.toString()) }
    // probaKolor is an Int (-1 through 2), but it is stored as its string form.
    Opcja("", listOf(1 to tr("Mocniej", "More"), 2 to tr("Najmocniej", "Most")),
          Mat.probaKolor) { Mat.probaKolor = it; Opcje.zapisz("probaKolor", it.toString()) }

}
