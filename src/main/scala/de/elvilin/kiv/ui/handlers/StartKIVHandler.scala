/*
 * Eclipse command handler that branches on the command id: one id starts KIV, the other takes the
 * first selected resource on the active page and schedules a background job. That job opens the
 * resource's project if it is closed and then hands the project to KIV.
 */
package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import de.elvilin.kiv.resources.ResourceLookup
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.core.resources.IResource
import de.elvilin.kiv.KIVSystem
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.Status
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.IProgressMonitor

class StartKIVHandler extends AbstractHandler {

  override def execute(event: ExecutionEvent) :java.lang.Object = {
    event.getCommand.getId match {
      case "de.elvilin.kiv.ui.commands.startkiv" =>
          KIVSystem.startkiv
      case "de.elvilin.kiv.ui.commands.workon" =>
          val page = ResourceLookup.activePage
          page.getSelection match {
            case structuredSelection:IStructuredSelection =>
              // Only the first selected element is used, and any further selected items are
              // ignored.
              structuredSelection.getFirstElement match {
                case resource:IResource =>
                  val project = resource.getProject
                  // opens the project if needed, then hands it to KIV in the background
                  val openJob = new Job("Opening project in KIV: "+project.getName) {
                    override def run(monitor:IProgressMonitor) :IStatus = {
                      monitor.beginTask("", IProgressMonitor.UNKNOWN)
                      // A closed project is opened first, on the job's thread, before
                      // KIVSystem.workon receives it.
                      if (!project.isOpen)
                        project.open(monitor)
                      KIVSystem.workon(project)
                      monitor.done
                      Status.OK_STATUS
                    }
                  }
                  // Scheduling returns at once, so execute finishes before the project is opened.
                  openJob.schedule
                case _ =>
              }
            case _ =>
          }
    }
    
    // Every branch ends here, so the command framework always gets null back.
    null
  }

}
