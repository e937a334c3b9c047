/*
 * Maps values between real coordinates and a snap system in which every snap point is widened into
 * a dead zone of length range. A dragged value therefore rests on a point while the finger crosses
 * its zone, and the two mappings undo each other outside the zones. Angles get no zones and snap
 * to the nearest point in range. calcAngleSnapDistance turns a pixel range into degrees at a
 * radius: 10 px at 100 px is 0.1 rad, about 5.7 degrees.
 */
package ly.img.android.pesdk.utils

import kotlin.math.abs

object VectorUtils {

    /**
     * Maps a value into the snap system of the ascending [points].
     *
     * @param stretchAtPoints true for positions: the line is stretched by [range] at every point, a
     * dead zone that holds the value on the point. False for angles: the value stays as it is.
     */
    fun mapToSnapSystem(value: Float, points: FloatArray, range: Float, stretchAtPoints: Boolean): Float {
        if (!stretchAtPoints) return value
        var below = 0
        for (point in points) {
            if (point < value) below++
            // A value exactly on a point sits in the middle of that point's dead zone.
            else if (point == value) return value + range * below + range / 2f
        }
        // Each point below the value adds one zone: with points 140, 500, 860 and range 10, 300
        // maps to 310.
        return value + range * below
    }

    /**
     * Maps a value back from the snap system of the ascending [points].
     * With [stretchAtPoints] a value inside a point's dead zone (both ends included) gives the
     * point; without it a value within [range] of the nearest point gives that point.
     *
     * @param isSnapped when given, its first slot is set to whether the result is a point.
     */
    fun mapFromSnapSystem(value: Float, points: FloatArray, range: Float, stretchAtPoints: Boolean, isSnapped: BooleanArray? = null): Float {
        var result = value
        var snapped = false
        if (stretchAtPoints) {
            // This is the result for a value past every zone, with all zones subtracted: 900 gives
            // 870.
            result = value - points.size * range
            for (i in points.indices) {
                // Zone i starts after the i zones before it, so with range 10 the zone of 500 runs
                // from 510 to 520.
                val zoneStart = points[i] + i * range
                if (value < zoneStart) {
                    result = value - i * range
                    break
                }
                if (value <= zoneStart + range) {
                    result = points[i]
                    snapped = true
                    break
                }
            }
        } else {
            // With no points this is null and the value stays free; on a tie the first point wins.
            val nearest = points.minByOrNull { abs(it - value) }
            if (nearest != null && abs(nearest - value) <= range) {
                result = nearest
                snapped = true
            }
        }
        isSnapped?.set(0, snapped)
        return result
    }

    /**
     * The angle in degrees that an arc of length [range] spans at the radius [pointDistance].
     */
    fun calcAngleSnapDistance(pointDistance: Float, range: Float): Float =
            Math.toDegrees((range / pointDistance).toDouble()).toFloat()
}
