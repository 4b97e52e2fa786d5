/*
 * Runs a Kodkod check on the theorems picked in a context menu. The active editor's file supplies
 * the specification through its file model. Every Theorem in the menu selection is collected into
 * a list and passed with that specification. Any other editor input or selection does nothing.
 */
package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.ui.handlers.HandlerUtil
import org.eclipse.jface.viewers.IStructuredSelection
import kiv.spec.Theorem
import de.elvilin.kiv.resources.ResourceProperties
import org.eclipse.ui.IFileEditorInput
import de.elvilin.kiv.source.KodkodCheck

class KodkodHandler extends AbstractHandler {

	override def execute(event: ExecutionEvent) = {

		val selection = HandlerUtil.getActiveMenuSelection(event)
		val input = HandlerUtil.getActiveEditorInput(event)
		(input, selection) match {
			case (input: IFileEditorInput, structured: IStructuredSelection) => {
				val file = input.getFile
				val fileModel = ResourceProperties.toResourceProperties(file).fileModel
				// When the file model has no specification, the check receives null rather than
				// being skipped.
				val spec = fileModel.getSpec.orNull
				val theorems =
					structured
						.toArray()
						.collect({case theorem : Theorem => theorem})
						.toList
						
				KodkodCheck.check(spec, theorems)
				null
			}
			case _ => null
		}
	}
}
