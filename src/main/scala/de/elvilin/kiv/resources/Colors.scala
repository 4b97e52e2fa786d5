/*
 * Shared SWT colours, each built once from an RGB triple when the object is first used.
 */
package de.elvilin.kiv.resources

import org.eclipse.swt.graphics.Color

object Colors {
  val BLACK: Color = new Color(null, 0, 0, 0);
  val RED: Color = new Color(null, 255, 0, 0);
  val BLUE: Color = new Color(null, 0, 0, 255);
  /**
   * Component 192 instead of 255, so this and RED_LIGHT are darker.
   */
  val BLUE_LIGHT: Color = new Color(null, 0, 0, 192);
  val PURPLE_KEYWORD: Color = new Color(null, 127,0,85);
  val RED_LIGHT: Color = new Color(null, 192, 0, 0);

  val GREEN: Color = new Color(null, 0, 255, 0);
  val DARK_GREEN: Color = new Color(null, 0, 128, 0);
}
