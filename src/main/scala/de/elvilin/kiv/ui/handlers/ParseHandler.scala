/*
 * Parses the active editor's current text for its file via KIVParser. It does nothing when no
 * document or file is active.
 */
package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import de.elvilin.kiv.resources.ResourceLookup
import de.elvilin.kiv.source.parser.KIVParser

class ParseHandler extends AbstractHandler {
	override def execute(event: ExecutionEvent): Object = {
		val document = ResourceLookup.document
		if (document == null) return null

		val file = ResourceLookup.documentResource
		if (file == null) return null
		KIVParser.parse(document.get(), file)

		null
	}
}
