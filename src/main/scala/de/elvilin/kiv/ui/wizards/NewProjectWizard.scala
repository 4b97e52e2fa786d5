package de.elvilin.kiv.ui.wizards

import org.eclipse.core.runtime.CoreException
import org.eclipse.core.runtime.IPath
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.ui.IWorkbench

class NewProjectWizard() extends KIVProjectWizard
{
  setNeedsProgressMonitor(true)

  protected var page : NewProjectWizardPage = _

  override def addPages() : Unit = {
    page = new NewProjectWizardPage
    addPage(page)
  }

  override def init(workbench : IWorkbench, selection : IStructuredSelection) : Unit = {}

  override def performFinish() : Boolean = {
    // No progress monitor is passed to the project creation.
    val monitor : IProgressMonitor = null
    val name : String = page.getProjectName()
    val comment = ""
    val location : IPath = page.getProjectLocationPath()
    try {
      createProject(name, comment, location, monitor)
    } catch {
      // Returning false on a CoreException keeps the wizard open, with the reason on the page, and
      // the page is not disposed.
      case e : CoreException => page.setErrorMessage(e.getMessage); return false
    }
    page.dispose()
    updatePerspective()
    true
  }
}
