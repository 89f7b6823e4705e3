/*
 * Stand-in for the GL renderer's frame buffer texture, which is not rebuilt here: it keeps its
 * size, records nothing and draws nothing.
 */
package ly.img.android.opengl.textures

import ly.img.android.pesdk.backend.model.chunk.MultiRect

class GlFrameBufferTexture @JvmOverloads constructor(width: Int = 1, height: Int = 1) : GlTexture() {
    override var width = width
        private set

    override var height = height
        private set

    fun changeSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun startRecord(clear: Boolean, clearColor: Int) {}

    fun stopRecord() {}

    /**
     * Would draw the [rect] of [texture] into this one at [x], [y].
     */
    fun copyChunkOf(texture: GlTexture, rect: MultiRect, x: Int, y: Int, flipY: Boolean, backgroundColor: Int) {}
}
