/*
 * Stand-in for the GL renderer's texture, which is not rebuilt here: it keeps its size and its
 * filter and draws nothing.
 */
package ly.img.android.opengl.textures

abstract class GlTexture {
    open val width: Int
        get() = 0

    open val height: Int
        get() = 0

    var filter = 0
        private set

    fun setBehave(filter: Int) {
        this.filter = filter
    }
}
