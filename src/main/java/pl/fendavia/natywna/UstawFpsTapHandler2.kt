/*
 * A pointer input handler that recognizes taps but does nothing when one occurs.
 */
package pl.fendavia.natywna

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

private val UstawFpsTapHandler2: PointerInputEventHandler = PointerInputEventHandler { detectTapGestures(onTap = { }) }
