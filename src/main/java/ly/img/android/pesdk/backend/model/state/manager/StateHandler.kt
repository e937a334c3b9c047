package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context

/**
 * A plain stand-in for the editor's state manager, which belongs to the host program: it carries
 * only the context, and with it the theme, that the editor's state is read in.
 */
class StateHandler(val context: Context)
