package ly.img.android.pesdk.utils

/**
 * A plain stand-in for the host program's transformed vector: it holds only the position and
 * rotation of a sprite on screen.
 */
class TransformedVector(
        val destinationPositionX: Float,
        val destinationPositionY: Float,
        val destinationRotation: Float
)
