/*
 * Gives any JFace viewer, through an implicit conversion, a method that attaches a new context
 * menu to the viewer's control. When a workbench site is given, the menu is also registered there.
 */
package de.elvilin.kiv.ui.viewers

import org.eclipse.ui.IWorkbenchPartSite
import org.eclipse.jface.viewers.Viewer
import org.eclipse.jface.action.MenuManager

@SuppressWarnings(Array("org.wartremover.warts.Null"))
class ViewerProperties(viewer : Viewer) {

  def createContextMenu(id : String, site : IWorkbenchPartSite) {
    val manager = new MenuManager
    // All items are removed before each showing, so contributors must add their items every time
    // the menu opens.
    manager.setRemoveAllWhenShown(true)
    val control = viewer.getControl
    val menu = manager.createContextMenu(control)
    control.setMenu(menu)
    if (site != null)
      site.registerContextMenu(id, manager, viewer)
  }
}

object ViewerProperties {
  import scala.language.implicitConversions
  implicit def toViewerProperties(viewer : Viewer) = new ViewerProperties(viewer)
}
