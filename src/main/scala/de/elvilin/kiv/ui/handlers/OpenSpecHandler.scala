/*
 * Opens the specification whose name sits at the caret. The caret offset of the active text editor
 * picks a token from the file model. If the project model lists that token among its spec names,
 * the spec file is opened. If that file is missing, the problem is reported on the error console.
 */
package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import de.elvilin.kiv.resources.ResourceProperties
import de.elvilin.kiv.resources.ResourceLookup
import de.elvilin.kiv.ui.Console
import de.elvilin.kiv.ui.editors.FileEditor

class OpenSpecHandler extends AbstractHandler {

	override def execute(event: ExecutionEvent): Object = {
		{
			val textEditor = ResourceLookup.activeTextEditor
			if(textEditor == null) return null
			val selectionProvider = textEditor.getSelectionProvider()
			if(selectionProvider == null) return null
			val selection = selectionProvider.getSelection().asInstanceOf[org.eclipse.jface.text.ITextSelection]
			// From here on, each lookup returns null at the first missing piece, so nothing
			// happens without an editor, file, model, token or project.
			if(selection == null) return null
			
			val file = ResourceLookup.documentResource
			if (file == null) return null


			val filemodel = ResourceProperties.toResourceProperties(file).fileModel
			if (filemodel == null) return null
			
			// The block passed to getOrElse returns from execute when no token lies at the offset.
			val word = filemodel.tokenAt(selection.getOffset())
					.getOrElse {
				return null
			}.stringPresentation

			val activeProject = ResourceLookup.activeProject
			if (activeProject == null) return null

			val prjMdl = ResourceProperties.toResourceProperties(activeProject).projectModel
			
			if (prjMdl == null) return null
			
			val names = prjMdl.specNames
			
			if (names == null) return null
			
			// Only names the project lists as specifications are opened, and any other word is
			// ignored.
			if (names contains word) {
				val specFile = ResourceLookup.specFile(word)
				if (specFile.exists()) {
					FileEditor.openFile(specFile)
				} else {
					Console.error.println("Can't open file: " + specFile + "\nNo such file")
				}
			}
		}
		null
	}
}
