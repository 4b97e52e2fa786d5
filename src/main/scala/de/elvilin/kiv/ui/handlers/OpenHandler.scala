/*
 * Opens patterns.utf8 or formulas.utf8, chosen by the command id, from the folder of the first
 * selected resource.
 */
package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.ui.PlatformUI
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.core.resources.IFolder
import org.eclipse.core.resources.IResource
import de.elvilin.kiv.ui.editors.FileEditor

class OpenHandler extends AbstractHandler {
	override def execute(event: ExecutionEvent): Object = {
		
		val command = event.getCommand().getId()
		
		val fileName =
		command match {
			case "de.elvilin.kiv.ui.commands.open_patterns" => Some("patterns.utf8")
			case "de.elvilin.kiv.ui.commands.open_formulas" => Some("formulas.utf8")
			// Any other command id gives None, so the foreach below does nothing.
			case _ => None
		}
		
		fileName.foreach(fileName => {
			val iwPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
			val selection = iwPage.getSelection()
			selection match {
				case selectedFileSelection : IStructuredSelection if !selectedFileSelection.isEmpty =>
					// Only the first element of a non-empty selection is used, and it is cast to
					// IResource.
					val selectedFile = selectedFileSelection.getFirstElement().asInstanceOf[IResource]
					// The file is looked up next to the selected resource; a selection whose
					// parent is no folder, such as the project itself, opens nothing.
					val fileToOpen = selectedFile.getParent() match { case folder: IFolder => folder.getFile(fileName) case _ => null }
					
					// A file that does not exist is skipped quietly, with no message.
					if(fileToOpen != null && fileToOpen.exists()) {
						FileEditor.openFile(fileToOpen)
					}
				case _ =>
			}
		})
		null
	}
}
