/*
 * Creates and removes workspace markers of three kinds on Eclipse resources, identified by the IDs
 * below. Error and warning markers carry a message, problem type, severity, priority, character
 * range and line number, while variable markers carry only a character range. Every method
 * swallows CoreException, so a failed creation or deletion is silent and the caller gets no
 * signal.
 */
package de.elvilin.kiv.resources

import org.eclipse.core.resources.IResource
import org.eclipse.core.runtime.CoreException
import org.eclipse.core.resources.IMarker

object Marker {
  val ERROR_MARKER_ID   = "de.elvilin.kiv.ui.marker"
  val TEXT_MARKER_ID    = "de.elvilin.kiv.ui.textmarker"
  val WARNING_MARKER_ID = "de.elvilin.kiv.ui.warningmarker"
    
  def createErrorMarker(resource : IResource, errormsg : String, typ : String, line : Int, start : Int, end : Int) : Unit = try {
      val marker = resource.createMarker(ERROR_MARKER_ID)
      marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR)
      marker.setAttribute(IMarker.MESSAGE, errormsg)
      marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH)
      marker.setAttribute(IMarker.LOCATION, "line "+(line+1))
      marker.setAttribute(IMarker.PROBLEM, typ)
      marker.setAttribute(IMarker.CHAR_START, start)
      marker.setAttribute(IMarker.CHAR_END, end)
      marker.setAttribute(IMarker.LINE_NUMBER, line+1)
    } catch { case e:CoreException => }
  
  def createWarningMarker(resource : IResource, errormsg : String, typ : String, line : Int, start : Int, end : Int) : Unit = try {
      val marker = resource.createMarker(WARNING_MARKER_ID)
      marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING)
      marker.setAttribute(IMarker.MESSAGE, errormsg)
      marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_NORMAL)
      marker.setAttribute(IMarker.LOCATION, "line "+(line+1))
      marker.setAttribute(IMarker.PROBLEM, typ)
      marker.setAttribute(IMarker.CHAR_START, start)
      marker.setAttribute(IMarker.CHAR_END, end)
      marker.setAttribute(IMarker.LINE_NUMBER, line+1)
    } catch { case e:CoreException => }
  
  /**
   * Marks only the span from range.start to range.end, with no message or severity.
   */
  def createVariableMarker(resource : IResource, range : Range) : Unit = try {
      val marker = resource.createMarker(TEXT_MARKER_ID)
      marker.setAttribute(IMarker.CHAR_START, range.start)
      marker.setAttribute(IMarker.CHAR_END, range.end)
    } catch { case e:CoreException => }

  /**
   * Removes markers of this type and its subtypes from the resource and all its descendants.
   */
  def deleteMarkers(resource : IResource, marker_id : String) =
    try { resource.deleteMarkers(marker_id, true, IResource.DEPTH_INFINITE) }
    catch { case e:CoreException => }
}
