/*
 * Keeps the settings screen's composable blocks as fields of one object, so each lambda is created
 * once and reused wherever it is passed. Most fields only call one section composable. The button
 * row and the material and tab sections also connect user choices to the shared state in Ust,
 * Opcje and MediaStan.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsUstawienia {
  /**
   * The two buttons split the row by weight. Cancel gets 1.2 of 2.2 parts, about 55% of the width,
   * and hide gets the rest. Cancel sends "anuluj" through Ust.komputer, and hide sets Ust.wylaczDo
   * to 0.
   */
  internal val rzadPrzyciskow: @Composable (RowScope.() -> Unit) =
    @Composable {
      PrzyciskSzeroki(
        tr("Anuluj", "Cancel"),
        "x",
        Modifier.weight(1.2f),
        wl = true,
      ) { Ust.komputer("anuluj") }
      PrzyciskSzeroki(
        tr("Schowaj", "Hide"),
        "chevron-down",
        Modifier.weight(1f),
      ) { Ust.wylaczDo = 0L }
    }

  internal val sekcjaWygladu: @Composable (() -> Unit) =
    @Composable {
      SekcjaWygladu()
    }

  internal val sekcjaPada: @Composable (() -> Unit) =
    @Composable {
      SekcjaPada()
    }

  internal val sekcjaPisania: @Composable (() -> Unit) =
    @Composable {
      SekcjaPisania()
    }

  internal val sekcjaPrzyciskow: @Composable (() -> Unit) =
    @Composable {
      SekcjaPrzyciskow()
    }

  internal val sekcjaMediow: @Composable (() -> Unit) =
    @Composable {
      SekcjaMediow()
    }

  internal val ustTelewizor: @Composable (() -> Unit) =
    @Composable {
      UstTelewizor()
    }

  internal val ustKomputer: @Composable (() -> Unit) =
    @Composable {
      UstKomputer()
    }

  internal val ustPolaczenie: @Composable (() -> Unit) =
    @Composable {
      UstPolaczenie()
    }

  internal val sekcjaTelefonu: @Composable (() -> Unit) =
    @Composable {
      SekcjaTelefonu()
    }

  internal val ustZglos: @Composable (() -> Unit) =
    @Composable {
      UstZglos()
    }

  internal val sekcjaMaterialu: @Composable (() -> Unit) =
    @Composable {
      SekcjaMaterialu()
      // OpcjaPola shows the translated labels, but the first value of each pair is what comes back
      // in the callback. So a key such as "kwadrat" is stored, not the label the user sees.
      OpcjaPola(
        nazwa = tr("Kształt wysp", "Island shape"),
        poz =
          listOf(
            "okragle" to tr("Okrągłe", "Rounded"),
            "kwadrat" to tr("Kwadratowe", "Square"),
          ),
        wartosc = Opcje.wyspaKsztalt,
        info = Info(tr("Kształt górnej i dolnej wyspy nad padem.", "Shape of the top and bottom islands."), ikona = "square"),
      ) {
        // The in-memory value is set first and then saved under a key matching the field name. The
        // bobrRozmiar option below repeats the same two steps.
        Opcje.wyspaKsztalt = it
        Opcje.zapisz("wyspaKsztalt", it)
      }
      OpcjaPola(
        nazwa = tr("Bóbr na padzie", "Beaver on the pad"),
        poz =
          listOf(
            "maly" to tr("Mały", "Small"),
            "sredni" to tr("Średni", "Medium"),
            "duzy" to tr("Duży", "Large"),
          ),
        wartosc = Opcje.bobrRozmiar,
        info = Info(tr("Wielkość znaku bobra na środku pada.", "Size of the beaver mark on the pad."), ikona = "touchpad"),
      ) {
        Opcje.bobrRozmiar = it
        Opcje.zapisz("bobrRozmiar", it)
      }
    }

  internal val zakladkiSerwisow: @Composable (() -> Unit) =
    @Composable {
      // The tab style is read from MediaStan.zakl and changed only through MediaStan.ustawZakl.
      // There is no direct Opcje.zapisz call here.
      OpcjaPola(
        nazwa = tr("Zakładki serwisów", "Service tabs"),
        poz =
          listOf(
            "karuzela" to tr("Karuzela", "Carousel"),
            "wachlarz" to tr("Wachlarz", "Fan"),
          ),
        wartosc = MediaStan.zakl,
        info = Info(tr("Jak przełączasz serwisy w Media.", "How you switch services in Media."), ikona = "columns-2"),
      ) { MediaStan.ustawZakl(it) }
    }
}
