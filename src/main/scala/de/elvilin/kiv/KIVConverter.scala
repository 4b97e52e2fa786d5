/*
 * Detects whether an Eclipse project was saved by an older KIV version and, if so, attaches a
 * high-priority error marker telling the user to run the converter. isV6Project reads the devgraph
 * file's header through KIVReader and caches the answer in the project model's isOldProject, so
 * later calls skip the file read. createV6Marker relies on it and returns the same Boolean.
 */
package de.elvilin.kiv;

import org.eclipse.core.resources.IProject;
import de.elvilin.kiv.resources.{ResourceProperties, Marker}
import de.elvilin.kiv.ui.Console
import scala.collection.JavaConversions._
import ResourceProperties._
import kiv.fileio.KIVReader

object KIVConverter {

  def createV6Marker(project : IProject) = {
    val isV6 = isV6Project(project)
    if (isV6){
      Console.debug.println("project " + project.getName + " has old version")
      Marker.deleteMarkers(project, Marker.ERROR_MARKER_ID)
      val marker = project.createMarker(Marker.ERROR_MARKER_ID)
      val errmsg = "The project " + project.getName + " is a KIV project of an older KIV version. Please use the converter first."
      marker.setAttribute(org.eclipse.core.resources.IMarker.SEVERITY, org.eclipse.core.resources.IMarker.SEVERITY_ERROR)
      marker.setAttribute(org.eclipse.core.resources.IMarker.MESSAGE, errmsg)
      marker.setAttribute(org.eclipse.core.resources.IMarker.PRIORITY, org.eclipse.core.resources.IMarker.PRIORITY_HIGH)
      marker.setAttribute("org.eclipse.core.resources.problemmarker", errmsg)
    }
    isV6
  }

  def isV6Project(project : IProject) : Boolean = {
    try {
      if (!project.isOpen) return false
      val devgraph = project.devgraphFile
      if (devgraph  == null) {
        return false
      }
      val projectModel = project.projectModel
      val isOldProject = projectModel.isOldProject
      // None means not yet checked; storing Some(isOld) makes later calls return the cached answer
      // without reopening the devgraph.
      if (isOldProject == None){
          Console.debug.println("checking version of project " + project.getName)
          val isOld = checkDevgraphV6Version(devgraph)
          projectModel.isOldProject = Some(isOld)
          isOld
      }
      else isOldProject.get
    }
    catch {
      // Any failure, such as an unreadable devgraph, counts as not old, so createV6Marker adds no
      // marker.
      case e:Throwable => return false
    }
  }

  // a devgraph saved with version number 21 or lower belongs to an older KIV version
  private def checkDevgraphV6Version(devgraph : org.eclipse.core.resources.IFile) : Boolean = {
    val devgraphPath = devgraph.getRawLocation.makeAbsolute.toOSString
    val input = new KIVReader(devgraphPath)
    try {
      // Skips the first entry; the header must then read "PPL-SAVED-OBJECT" followed by a version
      // line.
      input.next
      val kiv_saved_object = input.readLine
      if (kiv_saved_object == "PPL-SAVED-OBJECT") {
        val version_str = input.readLine
        // The digits-only test guards parseInt: "20" gives true, "22" false, "v20" false.
        if (version_str.forall("0123456789".contains(_))) {
          val versionno = Integer.parseInt(version_str);
          versionno <= 21
        }
        else
          false
      }
      else false
    } finally input.close
  }
}
