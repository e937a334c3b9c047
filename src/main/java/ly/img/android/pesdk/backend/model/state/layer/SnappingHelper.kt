package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import androidx.annotation.UiThread
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils
import kotlin.math.min

/**
 * SnappingHelper acts as state holder and calculation engine for snapping in
 * the Sprite Layer.
 *
 * As we always want to use one snapping style in one moment, this class centralizes all
 * functions for snapping in this layer. This class also renders the snapping lines.
 *
 * @param snapRangeInDP           is the distance from a snapping target in which this hook will snap
 * @param snapPaddingInPercentageLeft       adds a padding to the left border in percent 0.0 to 1.0 to "center" the side snapping
 * @param snapPaddingInPercentageTop        adds a padding to the top border in percent 0.0 to 1.0 to "center" the side snapping
 * @param snapPaddingInPercentageRight      adds a padding to the right border in percent 0.0 to 1.0 to "center" the side snapping
 * @param snapPaddingInPercentageBottom     adds a padding to the bottom border in percent 0.0 to 1.0 to "center" the side snapping
 * @param snapToHorizontalCenter  adds the horizontal center point as snapping point to the x axis
 * @param snapToVerticalCenter    adds the vertical center point as snapping point to the y axis
 * @param rotationSnapPoints      is a list of angles in degree to which this hook will snap.
 * Empty list means no rotation snapping.
 * @param stateHandler            is used to get the color of the snapping lines.
 *
 */
class SnappingHelper(
        snapRangeInDP: Float = 10f,
        private val snapPaddingInPercentageLeft: Float = 0.05f,
        private val snapPaddingInPercentageTop: Float = 0.05f,
        private val snapPaddingInPercentageRight: Float = 0.05f,
        private val snapPaddingInPercentageBottom: Float = 0.05f,
        private val snapToHorizontalCenter: Boolean = true,
        private val snapToVerticalCenter: Boolean = true,
        rotationSnapPoints: FloatArray,
        stateHandler: StateHandler
) {

    /**
     * The density is read once at construction. Later density changes do not affect the snap range
     * or stroke widths.
     */
    private val uiDensity: Float = PESDK.getAppResource().displayMetrics.density
    /**
     * The snap range is given in dp and converted to pixels, so it feels the same on every screen
     * density.
     */
    private val snapRangeInPixel: Float = snapRangeInDP * uiDensity
    /**
     *  True if the top padding is a finite number.
     */
    private val snapToTop: Boolean =
            !snapPaddingInPercentageTop.isInfinite() &&
                    !snapPaddingInPercentageTop.isNaN()
    /**
     *  True if the left padding is a finite number.
     */
    private val snapToLeft: Boolean =
            !snapPaddingInPercentageLeft.isInfinite() &&
                    !snapPaddingInPercentageLeft.isNaN()
    /**
     *  True if the right padding is a finite number.
     */
    private val snapToRight: Boolean =
            !snapPaddingInPercentageRight.isInfinite() &&
                    !snapPaddingInPercentageRight.isNaN()
    /**
     *  True if the bottom padding is a finite number.
     */
    private val snapToBottom: Boolean =
            !snapPaddingInPercentageBottom.isInfinite() &&
                    !snapPaddingInPercentageBottom.isNaN()

    /**
     * Number of snapping points on the x axis.
     */
    private val horizontalSnapPointCount: Int =
            booleanArrayOf(
                    snapToHorizontalCenter,
                    snapToLeft,
                    snapToRight
            ).count { it }
    /**
     * Number of snapping points on the y axis.
     */
    private val verticalSnapPointCount: Int =
            booleanArrayOf(
                    snapToVerticalCenter,
                    snapToTop,
                    snapToBottom
            ).count { it }

    /**
     * Defines the Magnet-Points the rotation of the sprite will snap to.
     * These points are in degree 0° to 360°.
     * You can set up the points by setting an array of points to the attribute [rotationSnapPoints].
     */
    private val sortedRotationSnappingPoints: FloatArray = rotationSnapPoints.let {
        val firstValue = it.minOrNull() ?: 0f
        val lastValue = it.maxOrNull() ?: 360f
        // When the largest point already lies within 0.1° of the smallest point plus 360 (for
        // example both 0 and 360 are given), the list covers the wrap already and is only copied
        // and sorted. Otherwise the smallest point plus 360 is appended, so that angles close to
        // 360 can snap forward to it. With [0, 90, 180, 270], 0 + 360 - 270 = 90, so the result is
        // [0, 90, 180, 270, 360]. An empty input falls back to 0 and 360, passes this check and
        // stays empty, which turns rotation snapping off.
        if (firstValue + 360f - lastValue < 0.1) {
            // The copy keeps the caller's array from being sorted in place.
            it.copyOf().also {
                it.sort()
            }
        } else {
            it.copyOf(it.size + 1).also {
                it[it.size - 1] = firstValue + 360
                it.sort()
            }
        }
    }

    /**
     * Is true if the rotation should be snapped to any snapping point
     */
    private val rotationSnapEnabled: Boolean = sortedRotationSnappingPoints.isNotEmpty()
    /**
     * Is true if the x position should be snapped to the snapping points
     */
    private val positionXSnapEnabled: Boolean = horizontalSnapPointCount > 0
    /**
     * Is true if the y position should be snapped to the snapping points
     */
    private val positionYSnapEnabled: Boolean = verticalSnapPointCount > 0
    /**
     * Paint to draw the snapping lines
     */
    private val posSnapLinePaint: Paint =
            Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
                style = Paint.Style.STROKE
                color = ResourceUtils.getStyledColor(stateHandler, SnappingStyle.posSnapLineColorAttr, null)
                // The stroke is 1 dp wide.
                strokeWidth = uiDensity
            }
    /**
     * Paint to draw the snapping lines
     */
    private val rotationSnapLinePaint: Paint =
            Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
                style = Paint.Style.STROKE
                color = ResourceUtils.getStyledColor(stateHandler, SnappingStyle.rotationSnapLineColorAttr, null)
                strokeWidth = uiDensity
                strokeCap = Paint.Cap.ROUND
                // Dashes and gaps are each 3 dp long.
                pathEffect = DashPathEffect(floatArrayOf(
                        3 * uiDensity,
                        3 * uiDensity
                ), 0f)
            }
    /**
     * Paint to draw the snapping lines
     */
    private val boundingBoxSnapLinePaint: Paint =
            Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
                style = Paint.Style.STROKE
                color = ResourceUtils.getStyledColor(stateHandler, SnappingStyle.boundingBoxSnapLineColorAttr, null)
                strokeWidth = uiDensity
                strokeCap = Paint.Cap.ROUND
                pathEffect = DashPathEffect(floatArrayOf(
                        3 * uiDensity,
                        3 * uiDensity
                ), 0f)
            }

    /**
     * This single-slot out-parameter is shared by the x and y mapping. Its value must be read
     * right after each call, before the next mapping overwrites it.
     */
    private val isSnappedResult = booleanArrayOf(false)

    /**
     * This is a field to preallocate the snapping points for the x axis
     * Right now can be [horizontalSnapPointCount] points.
     */
    private val snapPointsXPreAllocation: FloatArray = FloatArray(horizontalSnapPointCount)
    /**
     * This is a field to preallocate the snapping points for the y axis
     * Right now can be [verticalSnapPointCount] points.
     */
    private val snapPointsYPreAllocation: FloatArray = FloatArray(verticalSnapPointCount)

    /**
     * Is true if sprite is snapped at the x position
     */
    var isSnappedAtX = false
        private set

    /**
     * Is true if sprite is snapped at the y position
     */
    var isSnappedAtY = false
        private set

    /**
     * Is true if sprite is snapped at the rotation
     */
    var isSnappedAtRotation = false
        private set

    /**
     * Describes the current applied x offset because of the snapping
     */
    var appliedOffsetX: Float = 0f
        private set
    /**
     * Describes the current applied y offset because of the snapping
     */
    var appliedOffsetY: Float = 0f
        private set

    /**
     * Resets all calculated offsets and modes, which gets stored after mapping the values.
     * You should call this method before you do changes on a sprite and after all changes were made.
     */
    fun reset() {
        // This clears only the snapped flags and offsets. The snap points and paints are left
        // unchanged.
        isSnappedAtX = false
        isSnappedAtY = false
        isSnappedAtRotation = false
        appliedOffsetX = 0f
        appliedOffsetY = 0f
    }

    /**
     * Returns a sorted array of all snapping points that the x position will snap to.
     * NOTE: You should not change the returning array.
     *
     * @param area            the area, where the sprite can move.
     * @param spriteRect      this is used to find where the center of the sprite is.
     *                        Right now only this width is used.
     *
     * @return a FloatArray sorted ascending.
     */
    @UiThread
    fun getSnapPointsX(area: MultiRect, spriteRect: MultiRect): FloatArray {
        // This is the one preallocated array, and every call overwrites it. A result kept from an
        // earlier call changes when the method runs again.
        val array = snapPointsXPreAllocation

        // Padding is scaled by the shorter side, so each inset is the same number of pixels on
        // both axes.
        val minSide = min(area.width, area.height)

        var i = 0
        if (snapToLeft)
            // The point is where the sprite's center sits when its left edge touches the padded
            // border. With left 0, width 1000, height 800, padding 0.05 and sprite width 200, it
            // is 0 + 40 + 100 = 140.
            array[i++] =
                    area.left + minSide * snapPaddingInPercentageLeft + spriteRect.width / 2f
        if (snapToHorizontalCenter)
            array[i++] =
                    area.centerX()
        if (snapToRight)
            // Right is always the last slot filled, so the index is not advanced. The array is
            // sized by horizontalSnapPointCount and cannot overflow.
            array[i] =
                    area.left + area.width() - minSide * snapPaddingInPercentageRight - spriteRect.width / 2f

        // A sprite wider than the padded area puts the left point past the right point. Sorting
        // keeps the ascending order that the return contract promises.
        array.sort()

        return array
    }

    /**
     * Returns a sorted array of all snapping points that the y position will snap to.
     * NOTE: You should not change the returning array.
     *
     * @param area            the area, where the sprite can move.
     * @param spriteRect      this is used to find where the center of the sprite is.
     *                        Right now only the height is used.
     *
     * @return a FloatArray sorted ascending.
     */
    @UiThread
    fun getSnapPointsY(area: MultiRect, spriteRect: MultiRect): FloatArray {
        val array = snapPointsYPreAllocation

        val minSide = min(area.width, area.height)

        var i = 0
        if (snapToTop)
            // Same layout as the x axis: the center of a sprite whose top edge touches the padded
            // top border.
            array[i++] =
                    area.top + minSide * snapPaddingInPercentageTop + spriteRect.height / 2f
        if (snapToVerticalCenter)
            array[i++] =
                    area.centerY()
        if (snapToBottom)
            // Bottom is always the last slot filled, so the index is not advanced.
            array[i] =
                    area.top + area.height() - minSide * snapPaddingInPercentageBottom - spriteRect.height / 2f

        // A tall sprite can put the top point below the bottom point, so the array is sorted again
        // here.
        array.sort()

        return array
    }

    /**
     * Maps the x value to the internal snapping system (without actual offset)
     *
     * @param x            the x position
     * @param area         the area, where the sprite can move. Important: Mapping is only correct with a correct area.
     * @param spriteRect      this is used to find where the center of the sprite is.
     *                        Right now only this width is used.
     * @return             the mapped x position
     */
    fun mapXToSnapSystem(x: Float, area: MultiRect, spriteRect: MultiRect): Float {
        return if (positionXSnapEnabled) {
            VectorUtils.mapToSnapSystem(x, getSnapPointsX(area, spriteRect), snapRangeInPixel, true)
        } else x
    }

    /**
     * Maps the y value to the internal snapping system (without actual offset)
     *
     * @param y            the y position
     * @param area         the area, where the sprite can move. Important: Mapping is only correct with a correct area.
     * @param spriteRect      this is used to find where the center of the sprite is.
     *                        Right now only the height is used.
     * @return             the mapped y position
     */
    fun mapYToSnapSystem(y: Float, area: MultiRect, spriteRect: MultiRect): Float {
        return if (positionYSnapEnabled) {
            VectorUtils.mapToSnapSystem(y, getSnapPointsY(area, spriteRect), snapRangeInPixel, true)
        } else y
    }

    /**
     * Returns true if [appliedOffsetX] or [appliedOffsetY] is not 0.
     *
     * @return true if an offset is stored
     */
    fun hasOffset(): Boolean {
        // Exact comparison with zero: any offset that is not exactly zero, however small, counts
        // as an offset.
        return appliedOffsetX != 0F || appliedOffsetY != 0F
    }

    fun mapRotationToSnapSystem(rotation: Float, pointDistance: Float): Float {
        // To make sure the SnapRange in pixel is equal to the range in degree we calculate it by the distance to the center.
        return if (rotationSnapEnabled) {
            // The rotation is wrapped before mapping so that it lines up with the sorted 0..360
            // point list. The degree range grows or shrinks with pointDistance and is capped at
            // 20.
            VectorUtils.mapToSnapSystem(MathUtils.wrapTo360(rotation),
                    sortedRotationSnappingPoints,
                    VectorUtils.calcAngleSnapDistance(pointDistance, snapRangeInPixel).butMax(20f), false)
        } else rotation
    }

    fun mapRotationFromSnapSystem(rotation: Float, pointDistance: Float, keepState: Boolean): Float {

        if (rotationSnapEnabled) {
            // To make sure the SnapRange in pixel is equal to the range in degree we calculate it by the distance to the center.
            val mappedValue = VectorUtils.mapFromSnapSystem(MathUtils.wrapTo360(rotation),
                    sortedRotationSnappingPoints,
                    VectorUtils.calcAngleSnapDistance(pointDistance, snapRangeInPixel).butMax(20f), false)
            // A snap counts only on an exact float match with one of the points, including the
            // appended wrap point. If keepState is false, the flag is always cleared.
            isSnappedAtRotation = keepState && sortedRotationSnappingPoints.any { it == mappedValue }
            return mappedValue
        }
        return rotation
    }

    /**
     * Maps the x value back from the internal snapping system.
     * This will set [isSnappedAtX] to the snapping state.
     *
     * @param x            the x position
     * @param area         the area, where the sprite can move. Important: Mapping is only correct with a correct area.
     * @param spriteRect      this is used to find where the center of the sprite is.
     *                        Right now only this width is used.
     * @return             the mapped x position
     */
    fun mapXFromSnapSystem(x: Float, area: MultiRect, spriteRect: MultiRect): Float {
        if (positionXSnapEnabled) {
            val mappedX = VectorUtils.mapFromSnapSystem(x,
                    getSnapPointsX(area, spriteRect),
                    snapRangeInPixel, true, isSnappedResult)
            // The shared result is copied out at once, because mapYFromSnapSystem reuses the same
            // slot.
            isSnappedAtX = isSnappedResult[0]
            appliedOffsetX = mappedX - x
            return mappedX
        }
        return x
    }

    /**
     * Maps the y value back from the internal snapping system.
     * This will set [isSnappedAtY] to the snapping state.
     *
     * @param y            the y position
     * @param area         the area, where the sprite can move. Important: Mapping is only correct with a correct area.
     * @param spriteRect      this is used to find where the center of the sprite is.
     *                        Right now only the height is used.
     * @return             the mapped y position
     */
    fun mapYFromSnapSystem(y: Float, area: MultiRect, spriteRect: MultiRect): Float {
        if (positionYSnapEnabled) {
            val mappedY = VectorUtils.mapFromSnapSystem(y,
                    getSnapPointsY(area, spriteRect),
                    snapRangeInPixel, true, isSnappedResult)
            isSnappedAtY = isSnappedResult[0]
            appliedOffsetY = mappedY - y
            return mappedY
        }
        return y
    }

    /**
     * Draws the snapping lines if needed
     *
     * @param canvas           the canvas to draw on.
     * @param spriteVector     the vector of the sprite.
     * @param spriteRect       the bounds of the sprite
     * @param spriteRectBounds the rect which stores the sprite bounds including offset (snapping, limits)
     * @param visibleArea      the rect to clip the lines to.
     */
    fun drawSnappingGuides(canvas: Canvas, spriteVector: TransformedVector, spriteRect: MultiRect, spriteRectBounds: MultiRect, visibleArea: MultiRect) {
        var isSnappedToSide = false
        // Saving before clipping lets the restore at the end remove the clip for the caller.
        canvas.save()
        canvas.clipRect(visibleArea)
        if (isSnappedAtX) {
            val distanceToLimits = spriteRectBounds.width - visibleArea.width
            val centerX = visibleArea.centerX()
            val posCenterX = spriteRectBounds.centerX()
            val positionTo = posCenterX - centerX

            val snapToX: Float
            // Within 1 px of the visible center, the guide goes through the sprite center.
            // Otherwise the edge is chosen by comparing the side of the center with the sign of
            // distanceToLimits. A negative value puts the line on the near edge, and a
            // non-negative one puts it on the far edge.
            if (Math.abs(positionTo) <= 1) {
                snapToX = spriteRectBounds.centerX()
            } else if (posCenterX < centerX == distanceToLimits < 0) {
                isSnappedToSide = true
                snapToX = spriteRectBounds.left
            } else if (posCenterX > centerX == distanceToLimits < 0) {
                isSnappedToSide = true
                snapToX = spriteRectBounds.right
            } else {
                snapToX = 0f
            }

            canvas.drawLine(snapToX, visibleArea.top, snapToX, visibleArea.bottom, posSnapLinePaint)
        }
        if (isSnappedAtY) {
            val distanceToLimits = spriteRectBounds.height - visibleArea.height
            val centerY = visibleArea.centerY()
            val posCenterY = spriteRectBounds.centerY()
            val positionTo = posCenterY - centerY

            val snapToY: Float

            // Same edge choice as the x axis, using top and bottom.
            if (Math.abs(positionTo) <= 1) {
                snapToY = spriteRectBounds.centerY()
            } else if (posCenterY < centerY == distanceToLimits < 0) {
                isSnappedToSide = true
                snapToY = spriteRectBounds.top
            } else if (posCenterY > centerY == distanceToLimits < 0) {
                isSnappedToSide = true
                snapToY = spriteRectBounds.bottom
            } else {
                snapToY = 0f
            }

            canvas.drawLine(visibleArea.left, snapToY, visibleArea.right, snapToY, posSnapLinePaint)
        }
        // The bounding box is drawn once, even when both axes snapped to a side.
        if (isSnappedToSide) {
            canvas.save()
            // spriteRect is not rotated, so the canvas is turned about the rect's center by the
            // sprite's rotation before the outline is drawn.
            canvas.rotate(spriteVector.destinationRotation, spriteRect.centerX(), spriteRect.centerY())
            canvas.drawRect(spriteRect, boundingBoxSnapLinePaint)
            canvas.restore()
        }
        if (isSnappedAtRotation) {
            // A horizontal segment 20000 px long in sprite space. After mapping it reaches past
            // any visible area, and the clip trims it.
            val line = floatArrayOf(-10000f, 0f, 10000f, 0f)
            val transformation = Transformation.obtain()
            // The rotation comes before the translation, so the line turns about the sprite origin
            // and then moves to the sprite position.
            transformation.postRotate(spriteVector.destinationRotation)
            transformation.postTranslate(spriteVector.destinationPositionX, spriteVector.destinationPositionY)
            transformation.mapPoints(line)
            // The mapped points are already stored in line, so the transformation can be recycled
            // before drawing.
            transformation.recycle()

            canvas.drawLine(line[0], line[1], line[2], line[3], rotationSnapLinePaint)
        }
        canvas.restore()
    }

}
