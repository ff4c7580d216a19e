/*
 * Serves as Compose's TextToolbar, but only records each menu request in observable state and
 * draws nothing itself; other code shows the menu while prostokat is non-null. showMenu comes from
 * text fields and keeps their cut, paste and select-all callbacks. pokaz is for menus the app
 * opens itself and clears those callbacks. hide clears the rectangle and callbacks, and status is
 * Shown only for a menu a text field asked for: the field hides a shown toolbar whenever its
 * selection changes outside its own gestures, and must leave the app's menus alone.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

object MenuZazn : TextToolbar {
    var prostokat by mutableStateOf<Rect?>(null); private set

    var poleWytnij: (() -> Unit)? = null; private set

    var poleWklej: (() -> Unit)? = null; private set
    var poleWszystko: (() -> Unit)? = null; private set

    var zZaznaczeniem by mutableStateOf(false); private set
    var zWszystko by mutableStateOf(false); private set
    // Czy pokazane menu zgłosiło pole (showMenu), a nie appka (pokaz).
    private var zPola = false

    /**
     * Menu zgłoszone przez pole tekstowe; zapamiętuje jego akcje.
     */
    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        // The copy callback itself is never stored; only its presence marks that there is a
        // selection.
        zZaznaczeniem = onCopyRequested != null
        zWszystko = onSelectAllRequested != null
        poleWytnij = onCutRequested
        poleWklej = onPasteRequested
        poleWszystko = onSelectAllRequested
        zPola = true
        prostokat = rect
    }

    /**
     * Menu wywołane przez appkę, bez akcji pola.
     */
    fun pokaz(rect: Rect, zaznaczenie: Boolean, wszystko: Boolean) {
        zZaznaczeniem = zaznaczenie
        zWszystko = wszystko
        // An app-opened menu also collapses DymekPola.
        DymekPola.rozwiniete = false
        poleWytnij = null
        poleWklej = null
        poleWszystko = null
        zPola = false
        prostokat = rect
    }

    /**
     * zZaznaczeniem and zWszystko keep their last values here; every show call overwrites them.
     */
    override fun hide() {
        prostokat = null
        poleWytnij = null
        poleWklej = null
        poleWszystko = null
    }

    override val status
        get() = if (prostokat != null && zPola) TextToolbarStatus.Shown else TextToolbarStatus.Hidden
}
