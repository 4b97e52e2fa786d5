/*
 * Imports project folders whose locations the page supplies. performFinish runs
 * CreateProjectWithProgress in the wizard container, which calls createProject once per location,
 * naming the project after the location's last segment. An optional preset path, set through
 * setPath before addPages, is handed to the page.
 */
package de.elvilin.kiv.ui.wizards

import java.lang.reflect.InvocationTargetException

import org.eclipse.core.runtime.{CoreException, IPath, IProgressMonitor}
import org.eclipse.jface.operation.IRunnableWithProgress
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.ui.IWorkbench
import de.elvilin.kiv.ui.{Console, MessageWindow}

class ImportProjectWizard extends KIVProjectWizard {
  protected var page : ImportProjectWizardPage = _
  var path: Option[String] = None
  setNeedsProgressMonitor(true)

  override def addPages() : Unit = {
    page = new ImportProjectWizardPage(path)
    addPage(page)
  }

  def setPath(p: String) = path = Some(p)

  override def init(workbench : IWorkbench, selection : IStructuredSelection) : Unit = {
    // There is nothing to do.
  }

  override def performFinish() : Boolean = {
    val locations = page.getProjects
    try {
      // Forked so it runs off the UI thread, and not cancelable; errors thrown inside arrive
      // wrapped in InvocationTargetException.
      getContainer().run(true, false, new CreateProjectWithProgress(locations))
    } catch {
        case e : InvocationTargetException => MessageWindow.showMessage_OK("Import Error", "The import failed: " + e.getCause)
        case e : InterruptedException => {}
    }
    finally {
      // The page is disposed whether the import succeeded or failed.
      page.dispose();
    }
    updatePerspective();
    // True is returned even after a reported failure, so the wizard still closes.
    return true
  }
  
  class CreateProjectWithProgress(private val locations : Array[IPath]) extends IRunnableWithProgress {
    def run(monitor : IProgressMonitor) = {
      // One work unit per location: three locations give a total of three, each advanced by
      // worked(1).
      monitor.beginTask("Importing " + locations.length + " projects.", locations.length)
      for( i <- 0 until locations.length) {
        create(locations(i), monitor)
        monitor.worked(1)
      }
      monitor.done()
    }
    
    def create(location : IPath, monitor : IProgressMonitor) : Unit = { 
      try {
        // For a location "/work/Foo" the project is named "Foo".
        val name = location.lastSegment()
        val comment : String = null
        createProject(name, comment, location, null)
      } catch {
        // A failure on one project goes to the console and does not stop the remaining locations
        // from being imported.
        case e : CoreException => Console.error.println("Could not import " + location + ": " + e.getMessage)
      }
    }
  }
}
