/*
 * Switches between sequents.utf8 and specification.utf8 in the same folder. From the active
 * document it picks the sibling file and opens it only if that file exists.
 */
package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.{AbstractHandler, ExecutionEvent}
import org.eclipse.ui.part.FileEditorInput
import de.elvilin.kiv.resources.ResourceLookup

class EditorToggleHandler extends AbstractHandler {
	
	override def execute(event: ExecutionEvent): Object = {
		
		val file = ResourceLookup.documentResource()
		if (file == null) {
			return null
		}
		val toOpen = 
		file.getName() match {
		  	case "sequents.utf8" => file.getParent().getFile(new org.eclipse.core.runtime.Path("specification.utf8"))
		  	case "specification.utf8" => file.getParent().getFile(new org.eclipse.core.runtime.Path("sequents.utf8"))
		  	// Any other file name, or no active document, ends the handler without action.
		  	case _ => return null
		}
		
		if (toOpen.exists()) {
			// The editor is chosen by the current file's name, not the target's, so the sibling
			// opens in the same kind of editor.
			val desc = org.eclipse.ui.PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(file.getName())

			val page = ResourceLookup.activePage()
			page.openEditor(new FileEditorInput((toOpen)), desc.getId())
		}
		null
	}
}
