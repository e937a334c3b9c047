/*
 * Checks SnappingHelper under Robolectric: its snap points, the round trip of positions through
 * its snap system, the dead zones that hold a dragged value on a point, rotation snapping with its
 * cap, reset, and the guides it draws. Every test builds a fresh helper over the same area, sprite
 * and themed context. The drawing tests first map a value so the helper's snapped state is set,
 * then draw into a bitmap and search narrow pixel bands for a theme colour. A check that a colour
 * is absent only proves something while the three attributes resolve to different RGB values.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.TypedValue
import android.view.ContextThemeWrapper
import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedVector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Area 1000 x 800, padding 5 % of 800 = 40 px, snap range 10 px (density 1), sprite 200 x 100:
 * x snap points 140, 500, 860 and y snap points 90, 400, 710.
 */
@RunWith(RobolectricTestRunner::class)
class SnappingHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The helper gets this context through StateHandler, and color resolves attributes in the same
     * theme, so expected and drawn colours match.
     */
    private val context = ContextThemeWrapper(app, R.style.SnappingTheme)
    private val area = MultiRect(0f, 0f, 1000f, 800f)
    private val sprite = MultiRect(0f, 0f, 200f, 100f)

    /**
     * By default both paddings are 5 % and the four quarter turns are the rotation points; init
     * runs before every construction because each test builds its own helper.
     */
    private fun helper(left: Float = 0.05f, top: Float = 0.05f, rotationPoints: FloatArray = floatArrayOf(0f, 90f, 180f, 270f)): SnappingHelper {
        PESDK.init(app)
        return SnappingHelper(snapPaddingInPercentageLeft = left, snapPaddingInPercentageTop = top,
                rotationSnapPoints = rotationPoints, stateHandler = StateHandler(context))
    }

    /**
     * Besides returning the position, the round trip sets the snapped flag, which the drawing
     * tests rely on when they discard the result.
     */
    private fun SnappingHelper.x(x: Float) = mapXFromSnapSystem(mapXToSnapSystem(x, area, sprite), area, sprite)
    private fun SnappingHelper.y(y: Float) = mapYFromSnapSystem(mapYToSnapSystem(y, area, sprite), area, sprite)

    /** Each point snaps onto itself; [free], between points, stays free. */
    private fun assertSnaps(expected: FloatArray, points: FloatArray, free: Float, map: (Float) -> Float, snapped: () -> Boolean) {
        // A tolerance of 0 demands exact points in ascending order.
        assertArrayEquals(expected, points, 0f)
        for (point in expected) {
            assertEquals(point, map(point), 0f)
            // The flag is read right after each mapping, so it reports that mapping.
            assertTrue(snapped())
        }
        // The free value must come back unchanged and unsnapped.
        assertEquals(free, map(free), 0f)
        assertFalse(snapped())
    }

    @Test
    fun snapsXToThePaddedSidesAndTheCentre() {
        val helper = helper()
        // 140 is the 40 px padding plus half the 200 px width, and 860 is 1000 minus 140. 300 lies
        // between zones and stays free.
        assertSnaps(floatArrayOf(140f, 500f, 860f), helper.getSnapPointsX(area, sprite), 300f, { helper.x(it) }, { helper.isSnappedAtX })
    }

    @Test
    fun snapsYToThePaddedSidesAndTheCentre() {
        val helper = helper()
        // 90 is 40 plus half of 100, and 710 is 800 minus 90. 600 stays free.
        assertSnaps(floatArrayOf(90f, 400f, 710f), helper.getSnapPointsY(area, sprite), 600f, { helper.y(it) }, { helper.isSnappedAtY })
    }

    @Test
    fun holdsThePointAcrossItsZoneAndIsFreeOutside() {
        // The zone of 140 runs from 140 to 150 in the snap system, the zone of 500 from 510 to 520.
        val helper = helper()
        // 139.5 is below the first zone, so nothing is subtracted.
        assertEquals(139.5f, helper.mapXFromSnapSystem(139.5f, area, sprite), 0f)
        assertFalse(helper.isSnappedAtX)
        // Both ends of the zone hold the point.
        for (edge in floatArrayOf(140f, 150f)) {
            assertEquals(140f, helper.mapXFromSnapSystem(edge, area, sprite), 0f)
            assertTrue(helper.isSnappedAtX)
        }
        // Past the zone of 140 one range is subtracted: 150.5 gives 140.5.
        assertEquals(140.5f, helper.mapXFromSnapSystem(150.5f, area, sprite), 0f)
        // 520 is the upper end of the zone of 500.
        assertEquals(500f, helper.mapXFromSnapSystem(520f, area, sprite), 0f)
        // 900 lies past all three zones, so 30 is subtracted: 870, free.
        assertEquals(870f, helper.mapXFromSnapSystem(900f, area, sprite), 0f)
        assertFalse(helper.isSnappedAtX)
    }

    @Test
    fun snapsRotation() {
        val helper = helper()
        // At 100 px from the centre the 10 px range spans 5.7 degrees.
        assertEquals(45f, helper.mapRotationToSnapSystem(45f, 100f), 0f)
        // 88 is 2 degrees from 90, inside the 5.7 degree range.
        assertEquals(90f, helper.mapRotationFromSnapSystem(88f, 100f, true), 0f)
        assertTrue(helper.isSnappedAtRotation)
        // -88 is the same angle as 272, 2 degrees from 270, and the result comes back as 270
        // rather than -90.
        assertEquals(270f, helper.mapRotationFromSnapSystem(-88f, 100f, true), 0f)
        // 355 is 5 degrees from a full turn, and the full turn comes back as 360, not 0.
        assertEquals(360f, helper.mapRotationFromSnapSystem(355f, 100f, true), 0f)
        assertTrue(helper.isSnappedAtRotation)
        // 45 is 45 degrees from both 0 and 90, far outside the range.
        assertEquals(45f, helper.mapRotationFromSnapSystem(45f, 100f, true), 0f)
        assertFalse(helper.isSnappedAtRotation)
        // With false the angle still snaps, but the flag stays false.
        assertEquals(90f, helper.mapRotationFromSnapSystem(88f, 100f, false), 0f)
        assertFalse(helper.isSnappedAtRotation)

        // With no rotation points every angle stays free.
        val free = helper(rotationPoints = floatArrayOf())
        assertEquals(88f, free.mapRotationFromSnapSystem(88f, 100f, true), 0f)
        assertFalse(free.isSnappedAtRotation)
    }

    @Test
    fun rotationRangeIsCappedAt20Degrees() {
        val helper = helper()
        // At 1 px the 10 px range would span about 573 degrees; the cap of 20 makes 70 snap to 90,
        // while 69, 21 degrees away, stays free.
        assertEquals(90f, helper.mapRotationFromSnapSystem(70f, 1f, true), 0f)
        assertEquals(69f, helper.mapRotationFromSnapSystem(69f, 1f, true), 0f)
    }

    @Test
    fun resetClearsTheOffsetsAndFlags() {
        val helper = helper()
        // 143 lies in the zone from 140 to 150, and the offset is snapped minus raw, 140 - 143 =
        // -3.
        assertEquals(140f, helper.mapXFromSnapSystem(143f, area, sprite), 0f)
        // The zone of 400 runs from 410 to 420, so 416 snaps and the offset is 400 - 416 = -16.
        assertEquals(400f, helper.mapYFromSnapSystem(416f, area, sprite), 0f)
        assertEquals(-3f, helper.appliedOffsetX, 0f)
        assertEquals(-16f, helper.appliedOffsetY, 0f)
        assertTrue(helper.hasOffset())
        // Sets the rotation flag too, so reset has all three flags to clear.
        helper.mapRotationFromSnapSystem(90f, 100f, true)
        helper.reset()
        assertFalse(helper.hasOffset())
        assertFalse(helper.isSnappedAtX || helper.isSnappedAtY || helper.isSnappedAtRotation)
    }

    @Test
    fun nonFinitePaddingTurnsThatSideOff() {
        // NaN and infinity drop the left and top points, while the centre and far sides remain.
        val helper = helper(left = Float.NaN, top = Float.POSITIVE_INFINITY)
        assertArrayEquals(floatArrayOf(500f, 860f), helper.getSnapPointsX(area, sprite), 0f)
        assertArrayEquals(floatArrayOf(400f, 710f), helper.getSnapPointsY(area, sprite), 0f)
    }

    @Test
    fun spriteWiderThanThePaddedAreaGivesAscendingPoints() {
        val wide = MultiRect(0f, 0f, 1200f, 900f)
        // 40 plus half of 1200 is 640 and 1000 - 640 is 360, so the side points trade places and
        // are still returned sorted.
        assertArrayEquals(floatArrayOf(360f, 500f, 640f), helper().getSnapPointsX(area, wide), 0f)
        // 40 plus half of 900 is 490 and 800 - 490 is 310.
        assertArrayEquals(floatArrayOf(310f, 400f, 490f), helper().getSnapPointsY(area, wide), 0f)
    }

    // Drawing: the guides are drawn into a 1000 x 800 bitmap, the visible area.

    private fun color(attr: Int) = TypedValue().also { context.theme.resolveAttribute(attr, it, true) }.data

    /**
     * The vector's position is the rectangle's centre, and the same rectangle fills both rectangle
     * arguments.
     */
    private fun draw(helper: SnappingHelper, spriteRect: MultiRect, rotation: Float = 0f) =
            Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).also {
                val vector = TransformedVector(spriteRect.centerX(), spriteRect.centerY(), rotation)
                helper.drawSnappingGuides(Canvas(it), vector, spriteRect, spriteRect, area)
            }

    /** Whether a pixel within x0..x1, y0..y1 shows the colour of [attr]; anti-aliased edges keep their colour. */
    private fun Bitmap.shows(attr: Int, x0: Int, x1: Int, y0: Int, y1: Int): Boolean {
        // Alpha is dropped so that pixels are compared by RGB only.
        val rgb = color(attr) and 0xFFFFFF
        // Fully transparent pixels never count, whatever their RGB bits.
        return (x0..x1).any { x -> (y0..y1).any { y -> getPixel(x, y).let { it ushr 24 != 0 && it and 0xFFFFFF == rgb } } }
    }

    private val position = R.attr.imgly_editor_position_snap_indicator_color
    private val rotation = R.attr.imgly_editor_rotation_snap_indicator_color
    private val box = R.attr.imgly_editor_bounding_snap_indicator_color

    @Test
    fun centreGuidesCrossTheSpriteCentre() {
        val helper = helper()
        helper.x(500f)
        helper.y(400f)
        val bitmap = draw(helper, MultiRect(400f, 350f, 600f, 450f))
        // The vertical centre guide is sampled at y 10, well away from the sprite.
        assertTrue(bitmap.shows(position, 499, 500, 10, 10))
        assertTrue(bitmap.shows(position, 10, 10, 399, 400))
        // A centre snap draws no bounding-box line around the sprite.
        assertFalse(bitmap.shows(box, 350, 650, 300, 500))
    }

    @Test
    fun sideGuidesRunAlongTheTouchingEdgeWithTheBoundingBox() {
        val helper = helper()
        helper.x(140f)
        helper.y(710f)
        // This is the sprite centred on 140, 710, so its edges are 40, 240, 660 and 760.
        val bitmap = draw(helper, MultiRect(40f, 660f, 240f, 760f))
        // The x guide runs along the sprite's left edge at 40, not through its centre at 140.
        assertTrue(bitmap.shows(position, 39, 40, 10, 10))
        // The y guide runs along the bottom edge at 760.
        assertTrue(bitmap.shows(position, 500, 500, 759, 760))
        // The bounding line lies on the top edge at 660.
        assertTrue(bitmap.shows(box, 60, 220, 659, 660))
        // The opposite edge at 240 gets no guide.
        assertFalse(bitmap.shows(position, 239, 240, 10, 10))
    }

    @Test
    fun wideSpriteGuideStaysOnTheLeftEdge() {
        val helper = helper()
        val wide = MultiRect(0f, 0f, 1200f, 200f)
        // 640 is the left-side point of a 1200 wide sprite, and the round trip holds it there.
        assertEquals(640f, helper.mapXFromSnapSystem(helper.mapXToSnapSystem(640f, area, wide), area, wide), 0f)
        // The rectangle runs past the area's right side, from 40 to 1240.
        val bitmap = draw(helper, MultiRect(40f, 300f, 1240f, 500f))
        assertTrue(bitmap.shows(position, 39, 40, 10, 10))
        assertTrue(bitmap.shows(box, 100, 900, 299, 300))
    }

    @Test
    fun rotationGuideIsDashedAlongTheSpriteRotation() {
        val helper = helper()
        // Snaps the rotation to 90 so the rotation guide is drawn.
        helper.mapRotationFromSnapSystem(88f, 100f, true)
        val bitmap = draw(helper, MultiRect(400f, 350f, 600f, 450f), 90f)
        // At 90 degrees the rotation guide runs vertically through the centre at x 500.
        assertTrue(bitmap.shows(rotation, 499, 500, 0, 20))
        // A solid line through rows 0 to 20 would also cross row 100, so an empty row there shows
        // the dashes.
        assertFalse(bitmap.shows(rotation, 0, 999, 100, 100))
        // No position mapping ran, so no position guides are drawn.
        assertFalse(bitmap.shows(position, 0, 999, 0, 799))
    }

    @Test
    fun styleAttributePointedElsewhereChangesTheColour() {
        // The style attribute is global and mutable, so finally restores it and later tests are
        // unaffected.
        val before = SnappingStyle.posSnapLineColorAttr
        SnappingStyle.posSnapLineColorAttr = rotation
        try {
            val helper = helper()
            helper.x(500f)
            // The x centre guide now takes the rotation colour.
            assertTrue(draw(helper, MultiRect(400f, 350f, 600f, 450f)).shows(rotation, 499, 500, 10, 10))
        } finally {
            SnappingStyle.posSnapLineColorAttr = before
        }
    }
}
