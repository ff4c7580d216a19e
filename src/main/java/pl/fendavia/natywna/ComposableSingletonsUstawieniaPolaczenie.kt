/*
 * Fixed composable blocks for the connection settings screen, each built once and kept in a value
 * so every composition reuses the same lambda. The two row blocks place pairs of wide buttons that
 * split the row width equally. The detail block reads the saved address and the program version
 * from Pilot each time it composes.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Stałe lambdy kompozycyjne ekranu ustawień połączenia.
 */
internal object ComposableSingletonsUstawieniaPolaczenie {
  internal val szybkoscDrog: @Composable () -> Unit = {
    SzybkoscDrog()
  }

  /**
   * The first button is marked as the main one, and its handler confirms pairing; the second
   * cancels it.
   */
  internal val przyciskiParowania: @Composable RowScope.() -> Unit = {
    PrzyciskSzeroki(
      napis = tr("To mój", "It's mine"),
      ikona = "check",
      modifier = Modifier.weight(1f),
      wl = true,
      klik = remember { { Pilot.parujPotwierdz() } },
    )
    PrzyciskSzeroki(
      napis = tr("Nie", "No"),
      ikona = "x",
      modifier = Modifier.weight(1f),
      klik = remember { { Pilot.parujAnuluj() } },
    )
  }

  internal val przyciskiZmienRozlacz: @Composable RowScope.() -> Unit = {
    PrzyciskSzeroki(
      napis = tr("Zmień", "Change"),
      ikona = "refresh-cw",
      modifier = Modifier.weight(1f),
      klik = remember { { Startowy.otwarty = true } },
    )
    PrzyciskSzeroki(
      napis = tr("Rozłącz", "Disconnect"),
      ikona = "x",
      modifier = Modifier.weight(1f),
      klik = remember { { Pilot.rozlacz() } },
    )
  }

  internal val szczegoly: @Composable () -> Unit = {
    val dom = Pilot.adresZapisany
    WierszSzczegolu(tr("Adres w domu", "Home address"), dom.ifEmpty { "—" })
    val wer = Pilot.wersja
    WierszSzczegolu(tr("Program na komputerze", "Program on the computer"), wer.ifEmpty { "—" })
  }

  internal val urzadzeniaTunelu: @Composable () -> Unit = {
    UrzadzeniaTunelu()
  }
}
