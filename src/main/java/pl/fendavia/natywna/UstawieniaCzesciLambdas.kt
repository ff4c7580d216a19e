/*
 * Defines a shared composable that renders nothing, for unused content slots.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.Composable

internal val emptyContent: @Composable () -> Unit = {  }
