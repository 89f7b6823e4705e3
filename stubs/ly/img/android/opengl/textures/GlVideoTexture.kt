/*
 * Stand-in for the GL renderer's video texture, which is not rebuilt here: it keeps the video
 * source with its format, and decodes and draws nothing.
 */
package ly.img.android.opengl.textures

import ly.img.android.pesdk.backend.decoder.VideoSource

open class GlVideoTexture : GlTexture() {
    private var format: VideoSource.FormatInfo? = null

    val videoIsLoaded: Boolean
        get() = format != null

    override val width: Int
        get() = format?.size?.width ?: 0

    override val height: Int
        get() = format?.size?.height ?: 0

    val rotation: Int
        get() = format?.rotation ?: 0

    fun setSource(source: VideoSource) {
        format = source.fetchFormatInfo()
    }

    fun requestNextFrame(timeInNano: Long, force: Boolean) {}

    /**
     * @return whether the video has a frame after [timeInNano].
     */
    fun waitForNextFame(timeInNano: Long): Boolean = timeInNano + 1 < (format?.durationInNano ?: 0)

    fun decoderRelease() {}

    fun releaseGlContext() {}
}
