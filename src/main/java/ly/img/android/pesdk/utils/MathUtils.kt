/*
 * Wraps angles into one turn: -90 gives 270 and 725 gives 5.
 */
package ly.img.android.pesdk.utils

object MathUtils {
    /**
     * The angle in degrees wrapped into [0, 360).
     */
    fun wrapTo360(angle: Float): Float {
        val wrapped = angle % 360f
        return if (wrapped < 0f) wrapped + 360f else wrapped
    }
}
