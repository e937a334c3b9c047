package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.R

/**
 * Setup your own style of Position Snapping.
 * This object is based on Color Attributes.
 *
 * Use this object to set your own SnappingLine colors.
 */
object SnappingStyle {
  /**
   * The position snap indicator line color.
   */
  @JvmField
  var posSnapLineColorAttr = R.attr.imgly_editor_position_snap_indicator_color

  /**
   * The rotation snap indicator line color.
   */
  @JvmField
  var rotationSnapLineColorAttr = R.attr.imgly_editor_rotation_snap_indicator_color

  /**
   * The bounding box snap indicator line color.
   */
  @JvmField
  var boundingBoxSnapLineColorAttr = R.attr.imgly_editor_bounding_snap_indicator_color
}
