/*
 * This disposal closes UstPole only while the field with this id is still the active one.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.DisposableEffectResult

private class PoleUstDispose(private val id: String) : DisposableEffectResult {
    override fun dispose() {
        if (UstPole.aktywne == id) UstPole.zamknij()
    }
}
