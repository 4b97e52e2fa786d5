package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.{AbstractHandler, ExecutionEvent}
import org.eclipse.ui.PlatformUI

import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.core.resources.IResource
import de.elvilin.kiv.ui.Console

class CommandHandler extends AbstractHandler {
  override def execute(event: ExecutionEvent): AnyRef = {
    // Only the renew command acts; any other id, or a selection that is empty or not structured,
    // leaves this a no-op that returns null.
    event.getCommand.getId match {
      case "de.elvilin.kiv.kiveditor.commands.renew" => {
        val iwPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        iwPage.getSelection() match {
          case selectedFileSelection: IStructuredSelection if !selectedFileSelection.isEmpty => {
            val selectedFile = selectedFileSelection.getFirstElement().asInstanceOf[IResource];
            Console.out.println("Pass this Path to KIV:", selectedFile.getLocation())
          }
          case _ =>
        }
      }
      case _ =>
    }
    null
  }
}
