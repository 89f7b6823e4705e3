package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlFrameBufferTexture

/**
 * Every call builds a new 1x1 texture; nothing is cached or shared.
 */
object RoxResultTextureFactory : () -> GlFrameBufferTexture {

  override fun invoke(): GlFrameBufferTexture {
    return GlFrameBufferTexture(1, 1).apply {
      // 9729 = GL_LINEAR
      setBehave(9729)
    }
  }
}
