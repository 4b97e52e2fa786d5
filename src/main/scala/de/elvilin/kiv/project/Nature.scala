/*
 * Eclipse project nature identified by NATURE_ID; configure and deconfigure do nothing, so it only
 * holds its project.
 */
package de.elvilin.kiv.project

import scala.beans.BeanProperty

import org.eclipse.core.resources.{IProjectNature, IProject}

object Nature {
  val NATURE_ID = "de.elvilin.kiv.resources.nature"
}

class Nature extends IProjectNature {

  // implementation wants setter and getter
  @BeanProperty var project : IProject = _

  def configure() : Unit = {
  }

  def deconfigure() : Unit = {
  }

}
