package ly.img.android.pesdk.kotlin_extension

/**
 * The value, but at most [max].
 */
fun Float.butMax(max: Float): Float = if (this > max) max else this
