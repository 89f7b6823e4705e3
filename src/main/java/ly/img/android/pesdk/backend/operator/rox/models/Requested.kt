package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.RectF

/**
 * A request for a rendered frame: its size, the area of the image it shows, and whether it is for
 * the preview or the export.
 */
class Requested(val width: Int, val height: Int, val region: RectF, val isPreviewMode: Boolean)
