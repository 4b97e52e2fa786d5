/*
 * Hands the projects in the current structured selection to the refactoring delete wizard. Other
 * command ids, a null selection and non-structured selections do nothing.
 */
package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.ui.PlatformUI
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.ltk.ui.refactoring.resource.DeleteResourcesWizard
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation
import org.eclipse.swt.widgets.Display
import org.eclipse.core.resources.IResource
import org.eclipse.core.resources.IProject

/**
 * Acts only for the command id "de.elvilin.kiv.ui.commands.delete", opening the refactoring delete
 * wizard for the selected projects.
 */
class DeleteHandler extends AbstractHandler {

    override def execute(event: ExecutionEvent): Object = {

        val id = event.getCommand().getId();

        if (id == "de.elvilin.kiv.ui.commands.delete") {

            val iwPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
            val selection = iwPage.getSelection()

            if (selection != null) {
                selection match {
                    case structured : IStructuredSelection =>
                        // collect keeps only IProject elements and widens them to IResource for
                        // the wizard. Selected files or folders are dropped, so a selection of
                        // files alone gives an empty array.
                        val resources =
                        	structured
                        	.toArray()
                        	.collect({ case element : IProject => element : IResource})

                        val drw = new DeleteResourcesWizard(resources)
                        val op = new RefactoringWizardOpenOperation(drw)
                        try {
                            // run blocks until the wizard closes. An InterruptedException from it
                            // is swallowed, so the command still ends normally.
                            op.run(Display.getCurrent().getActiveShell(), "Delete Resource");
                        } catch {
                            case e : InterruptedException =>
                        }
                    case _ =>
                }
            }

        }

        // The handler's result is always null.
        null
    }
}
