package pl.fendavia.natywna

// Cubic ease-out: clamps progress to 0..1 and slows towards the end.
internal fun ease(f: Float) = 1f - (1f - f.coerceIn(0f, 1f)).let { it * it * it }
