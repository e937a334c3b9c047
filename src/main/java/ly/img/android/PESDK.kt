/*
 * Gives code that has no context of its own a way to reach the app's resources.
 */
package ly.img.android

import android.content.Context
import android.content.res.Resources

/**
 * Holds the app's context, which the app hands over once at start with [init].
 */
object PESDK {
    private lateinit var appContext: Context

    fun init(context: Context) {
        // Keeps the application context rather than the given one, which may be shorter-lived.
        appContext = context.applicationContext
    }

    /**
     * The app's resources.
     */
    fun getAppResource(): Resources = appContext.resources
}
