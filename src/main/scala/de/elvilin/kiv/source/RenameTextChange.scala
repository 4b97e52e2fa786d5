/*
 * Builds a rename refactoring change. In a single multi-edit it replaces, with the edited string,
 * every token in the file model whose terminal id matches and whose text equals the original
 * string.
 */
package de.elvilin.kiv.source

import kiv.parser.Terminal
import org.eclipse.jface.text.IDocument
import org.eclipse.ltk.core.refactoring.DocumentChange
import org.eclipse.text.edits.{MultiTextEdit, ReplaceEdit}
import de.elvilin.kiv.resources.FileModel

class RenameTextChange(document: IDocument, fileModel: FileModel, terminal: Terminal, originalString: String, editedString: String) extends DocumentChange("Rename: " + originalString, document) {

  val multiTextEdit = new MultiTextEdit()
  val tokensToEdit = fileModel.tokens.filter(x => x._1.getId == terminal.getId && x._2.equals(originalString))

  tokensToEdit.foreach(f => {
    // The token ranges come from the tokenizer and serve directly as document offsets.
    multiTextEdit.addChild(new ReplaceEdit(f._3.start, f._3.length, editedString))
  })
  setEdit(multiTextEdit)
}
