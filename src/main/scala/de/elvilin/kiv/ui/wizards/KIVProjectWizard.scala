/*
 * Base for the plugin's project wizards. It keeps the configuration element Eclipse supplies when
 * it creates the wizard as an extension, so a subclass can switch perspective after finishing. It
 * also builds projects through Import.
 */
package de.elvilin.kiv.ui.wizards

import de.elvilin.kiv.resources.Import

import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.IConfigurationElement
import org.eclipse.core.runtime.IExecutableExtension
import org.eclipse.core.runtime.IPath
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.jface.wizard.Wizard
import org.eclipse.ui.INewWizard
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard

abstract class KIVProjectWizard() extends Wizard with INewWizard with IExecutableExtension
{
  private var configElement : IConfigurationElement = _

  override def setInitializationData(config : IConfigurationElement, propertyName : String, data : AnyRef) : Unit =  {
    configElement = config
  }

  protected def updatePerspective() {
    // No configuration element was supplied, so the perspective is left unchanged.
    if(configElement != null)
      BasicNewProjectResourceWizard.updatePerspective(configElement)
  }

  /**
   * Exceptions from Import reach the caller; NewProjectWizard catches CoreException to keep its
   * page open.
   */
  protected def createProject(name : String, comment : String, location : IPath, monitor : IProgressMonitor) : IProject = {
    val projectBuilder : Import = new Import(name, comment, location, monitor)
    projectBuilder.createProject()
    projectBuilder.project()
  }

}
