/*
 * Marks KIV projects; it only stores the project it is given and does nothing on configure or
 * deconfigure.
 */
package de.elvilin.kiv.resources

import org.eclipse.core.resources.{IProject, IProjectNature}

object Nature {
  val NATURE_ID = "de.elvilin.kiv.resources.nature"
}

class Nature extends IProjectNature {
  var project : IProject = _

  override def setProject(x : IProject) = project = x
  override def configure = ()
  override def deconfigure = ()
  override def getProject = project
}
