/*
 * Reads a colour from a theme attribute, falling back to the state handler's theme.
 */
package ly.img.android.pesdk.utils

import android.content.res.Resources
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

object ResourceUtils {
    /**
     * The colour that [attr] holds in [theme], or in the StateHandler's theme when [theme] is null.
     */
    fun getStyledColor(stateHandler: StateHandler, attr: Int, theme: Resources.Theme?): Int {
        val values = (theme ?: stateHandler.context.theme).obtainStyledAttributes(intArrayOf(attr))
        try {
            // Slot 0 is the one requested attribute, and 0 comes back when the theme leaves it
            // unset; finally recycles the array even if reading throws.
            return values.getColor(0, 0)
        } finally {
            values.recycle()
        }
    }
}
