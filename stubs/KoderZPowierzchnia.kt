/*
 * Stand-in for the phone's H.264 encoder as WWW on TV uses it: a Robolectric shadow of MediaCodec
 * that gives the encoder an input surface and a name, which the host's codec shadow lacks (native
 * methods there). The encoder still makes no frames from the surface. TrybTvTest names it in
 * @Config(shadows = ...).
 */
package pl.fendavia.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

/** Koder H.264 telefonu: cień Robolectrika nie daje powierzchni wejścia ani nazwy (metody natywne); tu ma je. */
@Implements(MediaCodec::class)
class KoderZPowierzchnia : ShadowMediaCodec() {
    @Implementation protected fun createInputSurface(): Surface = Surface(SurfaceTexture(false))
    @Implementation protected fun getCanonicalName(): String = "c2.robolectric.avc.encoder"
}
