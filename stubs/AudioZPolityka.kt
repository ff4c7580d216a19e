/*
 * Stand-in for Android's audio service as WWW on TV uses it: a Robolectric shadow of AudioManager
 * that accepts the playback-capture audio policy (registered after the screen-sharing consent),
 * which the host's audio shadow does not know. TrybTvTest names it in @Config(shadows = ...).
 */
package pl.fendavia.stubs

import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

/** Usługa audio Androida przyjmuje politykę przechwytywania (po zgodzie na projekcję); cień Robolectrika jej nie zna. */
@Implements(AudioManager::class)
class AudioZPolityka : ShadowAudioManager() {
    companion object {
        @JvmStatic @Implementation fun registerAudioPolicyStatic(p: AudioPolicy): Int {
            p.setRegistration("przechwyt"); return AudioManager.SUCCESS
        }
    }
}
