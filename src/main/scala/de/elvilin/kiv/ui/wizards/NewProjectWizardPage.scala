/*
 * Extends the standard new-project page with KIV checks. The resolved location must not already
 * hold a devgraph file and must be missing, not a directory, or an empty directory.
 */
package de.elvilin.kiv.ui.wizards

import de.elvilin.kiv.resources.ResourceProperties

import java.io.File

import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.core.runtime.IPath
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage

class NewProjectWizardPage() extends WizardNewProjectCreationPage("Create new KIV Project")
{
  setTitle("Create new KIV Project")
  setDescription("Specify the name of the new project.\nEnter a project location if you want the project files to be located outside the workspace.")

  def getProjectLocationPath() : IPath = {
    val name : String = getProjectName()
    var location : IPath = getLocationPath()
    val workspace = ResourcesPlugin.getWorkspace()
    val rootPath = workspace.getRoot().getLocation()
    // Example: with workspace /ws, name foo and the default location /ws, the result is /ws/foo; a
    // custom location /data/foo is kept unchanged.
    if(location == rootPath) {
      // user has not changed the default location => append project name
      location = location.append(name)
    }
    location
  }

  override def validatePage() : Boolean = {
    val ok = super.validatePage()
    if(!ok) return false
    val location : IPath = getProjectLocationPath()
    val devgraph_path : IPath = location.append(ResourceProperties.DEVGRAPH)
    val devgraph_file : File = devgraph_path.toFile()
    if(devgraph_file.exists() && devgraph_file.isFile()) {
      setErrorMessage("The specified directory already contains a KIV project.\nUse the KIV import feature instead.")
      return false
    }
    val file : File = location.toFile()
    // A location that is an existing ordinary file also passes this check.
    if(!location.toFile().exists() || !file.isDirectory() || file.list().length == 0) {
      true
    } else {
      setErrorMessage("The specified directory is not empty.")
      false
    }
  }
}
