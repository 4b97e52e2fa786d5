/*
 * An LTK document change that inserts the given text at the character offset of the insert
 * location, wrapped in a MultiTextEdit; the location's lines and length are ignored.
 */
package de.elvilin.kiv.refactoring

import kiv.parser.Location
import org.eclipse.ltk.core.refactoring.DocumentChange
import org.eclipse.jface.text.IDocument
import org.eclipse.text.edits.MultiTextEdit
import org.eclipse.text.edits.InsertEdit

class InsertTextChange(document: IDocument, insertMarker : Location, extractName : String, extractedContent : String) extends DocumentChange("Insert: " + extractName, document)  {
  val multiTextEdit = new MultiTextEdit() 
  multiTextEdit.addChild(new InsertEdit(insertMarker.position, extractedContent))
  this.setEdit(multiTextEdit)
}
