/*
 * Lets a rectangle's size be read as properties, computed from its edges on each read.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

/**
 * A [RectF] whose width and height can also be read as properties.
 */
class MultiRect(left: Float, top: Float, right: Float, bottom: Float) : RectF(left, top, right, bottom) {
    val width: Float
        get() = width()

    val height: Float
        get() = height()
}
