/*
 * Callback that hands a Wynik back to a suspended coroutine by resuming its continuation
 * successfully.
 */
package pl.fendavia.natywna

import kotlinx.coroutines.CancellableContinuation
import pl.fendavia.lacze.Wynik

// Wznawia zawieszoną korutynę otrzymanym wynikiem, o ile jest jeszcze aktywna.
internal class ResumeWynikLambda(
    private val cancellable: CancellableContinuation<Wynik>
) : Function1<Wynik, Unit> {
    override fun invoke(wynik: Wynik) {
        // Skipped when the continuation was cancelled or already resumed.
        if (cancellable.isActive) cancellable.resumeWith(Result.success(wynik))
    }
}
