/*
 * Callable singleton that releases whatever AudioSourcePlayer it is given, so it can be passed as
 * a player cleanup callback.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer

internal object RoxAudioSourcePlayerReleaser : (AudioSourcePlayer) -> Unit {
  override fun invoke(player: AudioSourcePlayer) {
    player.release()
  }
}
