/*
 * Each helper is a private one-liner that reads or assigns a single State's value property,
 * turning Compose state holders into plain lambdas, strings, triples or floats.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Triple

// Small state-reading and state-writing helpers for the media composables.

private fun wierszOnClick(state: State<() -> Unit>): () -> Unit = state.value

/**
 * Assigns all three strings in one write, so readers never see a mix of old and new parts.
 */
private fun suwakiSetTriple(state: MutableState<Triple<String, String, String>>, triple: Triple<String, String, String>) {
    state.value = triple
}

/**
 * Returns the lambda held at the moment of the read; later replacements are not picked up.
 */
private fun pastylkaOnClick(state: State<() -> Unit>): () -> Unit = state.value

private fun koleczkoOnClick(state: State<() -> Unit>): () -> Unit = state.value

private fun poleNaZywoSetText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun poleSzukaniaOnClick(state: State<() -> Unit>): () -> Unit = state.value

/**
 * The three level readers behave identically, each returning its own holder's float.
 */
private fun ikonaGlosnikaLevel1(state: State<Float>): Float = state.value

private fun ikonaGlosnikaLevel2(state: State<Float>): Float = state.value

private fun ikonaGlosnikaLevel3(state: State<Float>): Float = state.value
