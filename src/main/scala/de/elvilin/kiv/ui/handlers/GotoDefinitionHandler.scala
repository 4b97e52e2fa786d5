/*
 * Command handler that finds the token under the caret in the active text editor and runs the
 * go-to-definition action found for it, if there is one.
 */
package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import de.elvilin.kiv.resources.ResourceLookup
import de.elvilin.kiv.resources.ResourceProperties._
import de.elvilin.kiv.project.Definition

class GotoDefinitionHandler extends AbstractHandler  {
  
	override def execute(event : ExecutionEvent): AnyRef = {
			val editor = ResourceLookup.activeTextEditor()
			if (editor == null) return null
			val cursorOffset = editor.getSelectionProvider.getSelection.asInstanceOf[org.eclipse.jface.text.ITextSelection].getOffset()
      
			val file = ResourceLookup.documentResource()
			if (file == null) return null
      // A missing editor, file resource or token ends the command quietly, because execute returns
      // null on every path.
      val token = file.fileModel.tokenAt(cursorOffset) getOrElse { return null }
      
      // The lookup yields an optional action, and foreach applies it only when one exists.
      Definition.gotoDefinitionAction(file, token).foreach(_.apply)
      
			null
	}

}
