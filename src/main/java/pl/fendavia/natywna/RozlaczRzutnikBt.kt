/*
 * Disposal disconnects only when wTrybie returns false, so the connection otherwise outlives the
 * effect.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

/** Rozłącza rzutnik BT przy zejściu ekranu, chyba że jest w trybie. */
class RozlaczRzutnikBt : DisposableEffectResult {
    override fun dispose() { if (!RzutnikBt.wTrybie()) RzutnikBt.rozlacz() }
}
