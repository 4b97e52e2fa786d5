/*
 * Creates and clears Eclipse error markers of one custom marker type, so problems in a resource
 * show with message, line and character range, and can be removed together.
 */
package de.elvilin.kiv.resources

import org.eclipse.core.resources.IMarker
import org.eclipse.core.resources.IResource
import org.eclipse.core.runtime.CoreException

object ErrorMarker {

  val MARKER_ID = "de.elvilin.kiv.ui.marker"

  def createMarker(resource: IResource, errormsg: String, typ: String, line: Int, start: Int, end: Int) {
    try {
      val location = "line " + line
      val marker: IMarker = resource.createMarker(MARKER_ID)
      marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR)
      marker.setAttribute(IMarker.MESSAGE, errormsg)
      marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH)
      marker.setAttribute(IMarker.LOCATION, location)
      marker.setAttribute(IMarker.PROBLEM, typ)
      marker.setAttribute(IMarker.CHAR_START, start)
      marker.setAttribute(IMarker.CHAR_END, end)
      marker.setAttribute(IMarker.LINE_NUMBER, line)
    } catch {
      // A CoreException is swallowed here, so the caller is never told when no marker was made.
      case _: CoreException =>
    }
  }

  def deleteMarkers(resource: IResource) {
    try {
      // The true flag includes markers of subtypes of this ID, and DEPTH_INFINITE also clears
      // markers on every descendant of the resource.
      resource.deleteMarkers(MARKER_ID, true, IResource.DEPTH_INFINITE)
    } catch {
      case _: CoreException =>
    }
  }
}
