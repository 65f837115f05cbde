/*
 * Styled attribute array for ShapedImageView; each index constant gives its attribute's position
 * in that array when reading the typed values.
 */
package app.resources;

import project.iobird.menutium.R;

final public class ShapedImageStyles {
  public static final int ShapedImageView_round_radius = 0;
  public static final int ShapedImageView_shape_mode = 1;
  public static final int ShapedImageView_stroke_color = 2;
  public static final int ShapedImageView_stroke_width = 3;
  public static final int[] ShapedImageView = {
    R.attr.round_radius, R.attr.shape_mode, R.attr.stroke_color, R.attr.stroke_width
  };
}
