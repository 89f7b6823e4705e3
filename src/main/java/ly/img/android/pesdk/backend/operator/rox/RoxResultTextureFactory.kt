/*
 * Creates a new 1x1 GlFrameBufferTexture on every call, set up with GLES20.GL_LINEAR through
 * setBehave before it is returned.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture

object RoxResultTextureFactory : () -> GlFrameBufferTexture {

  override fun invoke(): GlFrameBufferTexture {
    return GlFrameBufferTexture(1, 1).apply {
      setBehave(GLES20.GL_LINEAR)
    }
  }
}
