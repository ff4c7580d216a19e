package pl.fendavia.natywna

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

// Pyta Odtwarzacz o to, co teraz graje, i czeka na odpowiedz;
// po anulowaniu odpowiedz jest pomijana.
suspend fun graja(): List<String> = suspendCancellableCoroutine { k ->
    Odtwarzacz.sprawdzGrajace { lista -> if (k.isActive) k.resume(lista.orEmpty()) }
}
