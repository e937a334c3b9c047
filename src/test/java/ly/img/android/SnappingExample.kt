/*
 * Drives a SnappingHelper the way an app would, under Robolectric, and prints its snap points. It
 * also prints where a sweep of raw finger values lands on x, y and rotation, and whether each
 * lands on a point. It then maps one sprite position and angle, rebuilds the sprite's rectangle
 * around them and draws the helper's guides into a PNG. The snapped flags are read straight after
 * each mapping, so each printed flag belongs to the value on its own line.
 */
package ly.img.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.ContextThemeWrapper
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedVector
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileOutputStream

/**
 * The example: the host app's part. Run it with `mvn -q test -Dtest=SnappingExample`.
 * A finger drags a 200 x 100 sprite across a 1000 x 800 area; the raw values are where the
 * finger is in the snap system, and each maps back to where the sprite is drawn.
 */
@RunWith(RobolectricTestRunner::class)
class SnappingExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Sets the context that PESDK.getAppResource reads; reading it before init throws.
        PESDK.init(app)
        // Guide colours come from attributes resolved in this theme.
        val stateHandler = StateHandler(ContextThemeWrapper(app, R.style.SnappingTheme))
        // The rotation points are the four quarter turns; the paddings are left at the helper's
        // defaults.
        val helper = SnappingHelper(rotationSnapPoints = floatArrayOf(0f, 90f, 180f, 270f), stateHandler = stateHandler)
        val area = MultiRect(0f, 0f, 1000f, 800f)
        val sprite = MultiRect(0f, 0f, 200f, 100f)

        println("snap points x ${helper.getSnapPointsX(area, sprite).contentToString()}")
        for (raw in 100..900 step 20) {
            // The raw values step by 20 across the area, so some land inside zones and some
            // between them.
            val x = helper.mapXFromSnapSystem(raw.toFloat(), area, sprite)
            println("raw x $raw -> x $x snapped ${helper.isSnappedAtX}")
        }
        println("snap points y ${helper.getSnapPointsY(area, sprite).contentToString()}")
        for (raw in 50..770 step 20) {
            val y = helper.mapYFromSnapSystem(raw.toFloat(), area, sprite)
            println("raw y $raw -> y $y snapped ${helper.isSnappedAtY}")
        }
        // 100 px from the sprite's centre the finger turns it; the 10 px snap range spans 5.7 degrees.
        for (raw in 80..100 step 2) {
            // 100 is the finger's distance from the sprite's centre, which sets the angular width
            // of the snap range.
            val rotation = helper.mapRotationFromSnapSystem(raw.toFloat(), 100f, true)
            println("raw rotation $raw -> rotation $rotation snapped ${helper.isSnappedAtRotation}")
        }

        // A sprite snapped to the centre on x, to the bottom side on y and to 0 degrees.
        helper.reset()
        // Each position goes into the snap system and straight back, so the snapped flags for x
        // and y are set for the drawing.
        val x = helper.mapXFromSnapSystem(helper.mapXToSnapSystem(500f, area, sprite), area, sprite)
        val y = helper.mapYFromSnapSystem(helper.mapYToSnapSystem(710f, area, sprite), area, sprite)
        // 2 degrees is within the 5.7 degree range of 0.
        val rotation = helper.mapRotationFromSnapSystem(2f, 100f, true)
        // Half of 200 and half of 100 around the centre rebuild the 200 x 100 sprite.
        val spriteRect = MultiRect(x - 100f, y - 50f, x + 100f, y + 50f)
        // The bitmap has the area's size, so area coordinates fall directly on pixels.
        val bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.DKGRAY)
        helper.drawSnappingGuides(canvas, TransformedVector(x, y, rotation), spriteRect, spriteRect, area)
        // FileOutputStream throws if the target directory does not exist.
        FileOutputStream("target/snapping-example.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("sprite at x $x, y $y, rotation $rotation: guides written to target/snapping-example.png")
    }
}
